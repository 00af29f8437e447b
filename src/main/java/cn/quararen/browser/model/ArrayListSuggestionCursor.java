/*
 * Exposes an in-memory list of SuggestionEntry rows through the Cursor interface, so
 * search-suggestion UI can read them by the SearchManager column names in COLUMNS. AbstractCursor
 * tracks the current row in mPos, and getString maps each column index to the matching getter of
 * the entry at that row. The _id column is not stored; it is synthesized from the row position.
 * SuggestionEntry is a chainable value holder whose equals and hashCode key on intent data,
 * falling back to query, and mergeToList uses that equality to skip duplicates when combining
 * lists.
 */
package cn.quararen.browser.model;

import android.app.SearchManager;
import android.database.AbstractCursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 *
 * 用于为搜索提示框提供数据源
 */
public class ArrayListSuggestionCursor extends AbstractCursor {
    private final String LOG_TAG = "ArrayListSuggestionCursor";
    /**
     * Held by reference, not copied, so later changes the caller makes to this list show through
     * getCount and getString.
     */
    private final ArrayList<SuggestionEntry> mSuggestions;

    /**
     * Each index must equal the position of the matching name in COLUMNS, because callers look
     * columns up by name while getString switches on the index.
     */
    public static final int COL_ID           = 0;
    public static final int COL_TEXT_1       = 1;
    public static final int COL_TEXT_2       = 2;
    public static final int COL_TEXT_2_URL   = 3;
    public static final int COL_ICON_1       = 4;
    public static final int COL_ICON_2       = 5;
    public static final int COL_QUERY        = 6;
    public static final int COL_INTENT_DATA  = 7;
    public static final int COL_INTENT_EXTRA = 8;
    public static final int COL_INTENT_ACTION = 9;

    /**
     * Index i in this array is the column served by the getString case whose constant equals i;
     * reordering one side without the other returns the wrong field.
     */
    public static final String[] COLUMNS = {
            BaseColumns._ID,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_TEXT_2_URL,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_ICON_2,
            SearchManager.SUGGEST_COLUMN_QUERY,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION
    };

    /**
     * A null list is rejected here so no other method needs a null check; an empty list is
     * accepted and gives a cursor with zero rows.
     */
    public ArrayListSuggestionCursor(ArrayList<SuggestionEntry> entries) {
        if(null == entries){
            throw new IllegalArgumentException("entries");
        }

        mSuggestions = entries;
    }

    @Override
    public int getCount() {
        return mSuggestions.size();
    }

    @Override
    public String[] getColumnNames() {
        return COLUMNS;
    }

    @Override
    public String getString(int column) {
        String value = null;

        // AbstractCursor starts mPos at -1, before the first row; reading there returns null for
        // every column instead of indexing the list with -1.
        if(mPos == -1){ return value; }

        switch (column) {
            case COL_ID:
                // The id is the row position, so the third entry reads as "2", and it changes if
                // the list is reordered.
                value = String.valueOf(mPos);
                break;
            case COL_TEXT_1:
                value = mSuggestions.get(mPos).getText1();
                break;
            case COL_TEXT_2:
                value = mSuggestions.get(mPos).getText2();
                break;
            case COL_TEXT_2_URL:
                value = mSuggestions.get(mPos).getText2Url();
                break;
            case COL_ICON_1:
                value = mSuggestions.get(mPos).getIcon1();
                break;
            case COL_ICON_2:
                value = mSuggestions.get(mPos).getIcon2();
                break;
            case COL_QUERY:
                value = mSuggestions.get(mPos).getQuery();
                break;
            case COL_INTENT_ACTION:
                value = mSuggestions.get(mPos).getIntentAction();
                break;
            case COL_INTENT_DATA:
                value = mSuggestions.get(mPos).getIntentData();
                break;
            case COL_INTENT_EXTRA:
                value = mSuggestions.get(mPos).getIntentExtra();
                break;

            default:
                // An index outside 0..9 is only logged and yields null rather than throwing.
                Log.v(LOG_TAG, "Not supported column: " + column);
                break;
        }
        return value;
    }

    @Override
    public double getDouble(int column) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getFloat(int column) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getInt(int column) {
        // Only column 0 (_id) is numeric; it returns the same row position that getString(COL_ID)
        // gives as text, and any other column throws.
        if (column != 0) throw new UnsupportedOperationException();
        return mPos;
    }

    @Override
    public long getLong(int column) {
        // Same rule as getInt, widened to long.
        if (column != 0) throw new UnsupportedOperationException();
        return mPos;
    }

    @Override
    public short getShort(int column) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNull(int column) {
        // isNull always throws, so a null from getString is the only way a caller can see a
        // missing value.
        throw new UnsupportedOperationException();
    }


    /**
     *
     * 表示一个搜索提示框中的一行
     */
    public static class SuggestionEntry {
        /**
         * Every field is a string that may stay null; the setters return this, so an entry can be
         * built in one chained expression such as new SuggestionEntry().setText1(t).setQuery(q).
         */
        private String mText1;
        private String mText2;
        private String mText2Url;
        private String mIcon1;
        private String mIcon2;
        private String mQuery;
        private String mIntentData;
        private String mIntentExtra;
        private String mIntentAction;

        public String getText1() {
            return mText1;
        }

        public String getText2() {
            return mText2;
        }

        public String getText2Url() {
            return mText2Url;
        }

        public String getIcon1() {
            return mIcon1;
        }

        public String getIcon2() {
            return mIcon2;
        }

        public String getQuery() {
            return mQuery;
        }

        public String getIntentData() {
            return mIntentData;
        }

        public String getIntentAction() {
            return mIntentAction;
        }

        public String getIntentExtra() {
            return mIntentExtra;
        }

        public SuggestionEntry setText1(String value) {
            mText1 = value;
            return this;
        }

        public SuggestionEntry setText2(String value) {
            mText2 = value;
            return this;
        }

        public SuggestionEntry setText2Url(String value) {
            mText2Url = value;
            return this;
        }

        public SuggestionEntry setIcon1(String value) {
            mIcon1 = value;
            return this;
        }

        public SuggestionEntry setIcon2(String value) {
            mIcon2 = value;
            return this;
        }

        public SuggestionEntry setQuery(String value) {
            mQuery = value;
            return this;
        }

        public SuggestionEntry setIntentData(String value) {
            mIntentData = value;
            return this;
        }

        public SuggestionEntry setIntentAction(String value) {
            mIntentAction = value;
            return this;
        }

        public SuggestionEntry setIntentExtra(String value) {
            mIntentExtra = value;
            return this;
        }

        /**
         *
         * 将一个SuggestionEntry列表合并到另一个SuggestionEntry列表.
         * @param target 源数据
         * @param from 要合并的数据
         * @return 合并后的target
         */
        public static ArrayList<SuggestionEntry> mergeToList(ArrayList<SuggestionEntry> target, ArrayList<SuggestionEntry> from){
            // target itself is modified and returned, not a copy.
            if(null == target){
                throw new IllegalArgumentException("target");
            }

            // A null or empty from leaves target unchanged.
            if(null == from || from.size() == 0){
                return target;
            }

            // contains relies on SuggestionEntry.equals, so an entry is appended only if no entry
            // already in target has the same intent data (or, lacking that, the same query),
            // ignoring case; entries already in target keep their place. Duplicates inside from
            // are dropped too, since each appended entry is in target for the next check.
            for(SuggestionEntry entry : from){
                if(!target.contains(entry)){
                    target.add(entry);
                }
            }

            return target;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;

            if(null == o){
                return isEqual;
            }

            if(!SuggestionEntry.class.isInstance(o)){
                return isEqual;
            }

            SuggestionEntry entry = (SuggestionEntry)o;

            // Intent data decides the result whenever this side has it, so "X" matches "x". If
            // only the other side has intent data, the two differ. If neither has it, a non-empty
            // query is compared ignoring case. If this side has neither, the result stays false.
            if(!TextUtils.isEmpty(this.mIntentData)){
                isEqual = this.mIntentData.equalsIgnoreCase(entry.mIntentData);
            }else if(!TextUtils.isEmpty(entry.mIntentData)){
                isEqual = false;
            }else if (!TextUtils.isEmpty(this.mQuery)){
                isEqual = this.mQuery.equalsIgnoreCase(entry.mQuery);
            }

            return isEqual;
        }

        @Override
        public int hashCode() {
            int hash = super.hashCode();

            // Uses the same key that equals compares, intent data first and then query; with
            // neither set, the hash from super is kept.
            if(!TextUtils.isEmpty(this.mIntentData)){
                hash = this.mIntentData.hashCode();
            }else if (!TextUtils.isEmpty(this.mQuery)){
                hash = this.mQuery.hashCode();
            }

            return hash;
        }
    }
}
