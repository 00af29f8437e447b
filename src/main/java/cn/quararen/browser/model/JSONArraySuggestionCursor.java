/*
 * Presents a JSON array of suggestion strings as a read-only cursor with the search-suggestion
 * columns, using the cursor position mPos as the array index. The second text column comes either
 * from a parallel popularity array or from a fixed prefix joined to the suggestion. The intent
 * data is a search URL prefix followed by the URL-encoded suggestion. Only getString, and getLong
 * for the id column, return values.
 */
package cn.quararen.browser.model;

import android.app.SearchManager;
import android.database.AbstractCursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONArraySuggestionCursor extends AbstractCursor {
    private final String LOG_TAG = "JSONArraySuggestionCursor";

    /**
     * Positions in this array match the COL_ constants below.
     */
    public static final String[] COLUMNS = new String [] { "_id",
        SearchManager.SUGGEST_COLUMN_TEXT_1,
        SearchManager.SUGGEST_COLUMN_TEXT_2,
        SearchManager.SUGGEST_COLUMN_ICON_1,
        SearchManager.SUGGEST_COLUMN_ICON_2,
        SearchManager.SUGGEST_COLUMN_QUERY,
        SearchManager.SUGGEST_COLUMN_INTENT_DATA
    };
    public static final int COL_ID = 0;
    public static final int COL_TEXT_1 = 1;
    public static final int COL_TEXT_2 = 2;
    public static final int COL_ICON_1 = 3;
    public static final int COL_ICON_2 = 4;
    public static final int COL_QUERY = 5;
    public static final int COL_INTENT_DATA = 6;

    final JSONArray mSuggestions;
    final JSONArray mPopularity;
    final CharSequence mPopularityStringPrefix;
    final int mIconResId;
    final String mSearchUrlPrefix;
    final String mCharset;

    /**
     * mPopularity is left null, which makes getString build the second text from the prefix.
     */
    public JSONArraySuggestionCursor(JSONArray suggestions, CharSequence popularityStringPrefix, int iconResId, String searchUrlPrefix, String charset) {
        mSuggestions = suggestions;
        mPopularityStringPrefix = popularityStringPrefix;
        mPopularity = null;
        mIconResId = iconResId;
        mSearchUrlPrefix = searchUrlPrefix;
        mCharset = charset;
    }

    /**
     * The popularity array is read at the same position as the suggestion, so it needs at least as
     * many entries; a shorter array makes getString log a JSONException and return null.
     */
    public JSONArraySuggestionCursor(JSONArray suggestions, JSONArray popularity, int iconResId, String searchUrlPrefix, String charset) {
        mSuggestions = suggestions;
        mPopularity = popularity;
        mPopularityStringPrefix = null;
        mIconResId = iconResId;
        mSearchUrlPrefix = searchUrlPrefix;
        mCharset = charset;
    }

    public int getIconResourceId() {
        return mIconResId;
    }

    @Override
    public int getCount() {
        return mSuggestions.length();
    }

    @Override
    public String[] getColumnNames() {
        return COLUMNS;
    }

    @Override
    public String getString(int column) {
        // The position is -1 before the cursor is first moved, and no column has a value there.
        if (mPos == -1) {
            return null;
        }
        try {
            switch (column) {
                case COL_ID:
                    return String.valueOf(mPos);

                case COL_TEXT_1:
                // The display text and the query submitted are the same suggestion string.
                case COL_QUERY:
                    return mSuggestions.getString(mPos);

                case COL_TEXT_2:
                    // With prefix "Search: " and suggestion "cats", the prefix branch gives
                    // "Search: cats".
                    return (mPopularity != null)
                            ? mPopularity.getString(mPos)
                            : mPopularityStringPrefix + mSuggestions.getString(mPos);

                case COL_ICON_1:
                    return String.valueOf(mIconResId);

                case COL_ICON_2:
                    return "0";

                case COL_INTENT_DATA:
                    // With charset UTF-8, the suggestion "a b" is encoded as "a+b" and appended to
                    // the prefix. A null or empty prefix gives null, and an unknown charset throws
                    // UnsupportedEncodingException, which is caught and also gives null.
                    return !TextUtils.isEmpty(mSearchUrlPrefix)
                        ? mSearchUrlPrefix + URLEncoder.encode(mSuggestions.getString(mPos), mCharset)
                        : null;

                default:
                    Log.v(LOG_TAG, "Not supported column: " + column);
                    break;
            }
        } catch (JSONException ex) {
            Log.w(LOG_TAG, "Error", ex);
        } catch (UnsupportedEncodingException ex) {
            Log.w(LOG_TAG, "Error", ex);
        }
        return null;
    }

    @Override
    public int getInt(int column) {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getLong(int column) {
        // The row id equals the position, so getLong(COL_ID) matches getString(COL_ID) as a
        // number.
        if (column == COL_ID) {
            return mPos;
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public short getShort(int column) {
        throw new UnsupportedOperationException();
    }

    @Override
    public float getFloat(int column) {
        throw new UnsupportedOperationException();
    }

    @Override
    public double getDouble(int column) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isNull(int column) {
        throw new UnsupportedOperationException();
    }
}
