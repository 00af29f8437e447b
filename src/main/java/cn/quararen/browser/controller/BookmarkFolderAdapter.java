/*
 * Lists the bookmark entries of one folder view as list rows. In the root view (a negative folder
 * id) it shows folder rows first and then bookmarks that have no folder; inside a folder it shows
 * only that folder's bookmarks. initializeListFavoriteItems queries the content provider, rebuilds
 * lstFavoriteItems and counts the leading folder rows; the constructor, changeSortOrder and the
 * content observer each call it and then refresh the view. Dragging reorders the in-memory list
 * through notifyDragItemPosition, and updateModifiedItemToDatabase writes the new order back. The
 * observer registered in the constructor stays registered until unRegisterContentObserver is
 * called.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.model.BrowserDatabaseHelper;
import cn.quararen.browser.model.BrowserHistoryDataProvider;

import java.util.ArrayList;
import java.util.List;

public class BookmarkFolderAdapter extends BaseAdapter
{
    private static final String LOGTAG = "cn.quararen.browser.controller.BookmarkFolderAdapter";

    private Activity mContext;

    /**
     * Number of folder rows at the head of lstFavoriteItems, set on each reload; it is 0 inside a
     * folder because no folders are queried there. updateModifiedItemToDatabase starts writing at
     * this index, so folder rows are never given new positions.
     */
    private int mFolderNumber = 0;

    /**
     * A negative value selects the root view; any other value is bound as folder_id in the
     * bookmark query.
     */
    private long mFolderId;
    /** * website type */
    public static final int WEBSITE_TYPE = 1;
    /** * folder type */
    public static final int FOLDER_TYPE = 0;
    public float mMovePosition = -1;

    /**
     * Replaced by a new list on every successful reload. Indices 0 to mFolderNumber-1 hold folders
     * and the rest hold bookmarks, and every position-based getter below indexes into it.
     */
    private List<FavoriteItem> lstFavoriteItems;
    private MyContentObserver mContentObserver;
    public static final String PREF_KEY_BOOKMARK_SORT_ORDER = "pref_bookmark_sort_order";

    public static final int SORT_BY_A_TO_Z = 1;

    /** Newest items on top */
    public static final int SORT_BY_CREATION_TIME = 2;

    /**
     * Must be SORT_BY_A_TO_Z or SORT_BY_CREATION_TIME by the time a reload runs, because the two
     * sort helpers throw IllegalArgumentException for any other value; the -1 here is overwritten
     * by the constructor.
     */
    private int mSortOrder = -1;

    /**
     * Reloads the whole list and redraws on any change reported for the observed URIs. Its
     * callbacks are posted to the Handler made in the constructor, so they run on the looper of
     * the thread that built the adapter.
     */
    class MyContentObserver extends ContentObserver
    {
        public MyContentObserver(Handler handler)
        {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange)
        {
            super.onChange(selfChange);
            initializeListFavoriteItems();
            notifyDataSetChanged();
        }
    }

    public void changeSortOrder(int sortOrder)
    {
        // Passing the current order again skips both the query and the redraw.
        if (sortOrder != mSortOrder)
        {
            mSortOrder = sortOrder;
            initializeListFavoriteItems();
            notifyDataSetChanged();
        }
    }

    public MyContentObserver getContentObserver()
    {
        return mContentObserver;
    }

    public BookmarkFolderAdapter(Activity context, long activedFolderId,
            int sortOrder)
    {
        mFolderId = activedFolderId;
        mContext = context;
        mSortOrder = sortOrder;
        // The list is built before the observer exists, so a bad sortOrder throws here before any
        // observer is registered.
        initializeListFavoriteItems();
        mContentObserver = new MyContentObserver(new Handler());
        // The root view shows both folders and loose bookmarks, so it watches both URIs; a folder
        // view shows only bookmarks, so it watches the history URI alone.
        if (activedFolderId < 0)
        {
            mContext.getContentResolver().registerContentObserver(
                    BrowserHistoryDataProvider.HISTORY_URI, true,
                    mContentObserver);
            mContext.getContentResolver().registerContentObserver(
                    BrowserHistoryDataProvider.FOLDER_URI, true,
                    mContentObserver);
        }
        else
        {
            mContext.getContentResolver().registerContentObserver(
                    BrowserHistoryDataProvider.HISTORY_URI, true,
                    mContentObserver);
        }
    }

    /**
     * Writes the item positions after a drag to the database.
     */
    public synchronized void updateModifiedItemToDatabase()
    {
        SQLiteDatabase db = null;
        ContentResolver cr = mContext.getContentResolver();
        BrowserDatabaseHelper mDatabaseHelper = new BrowserDatabaseHelper(
                mContext);
        // Each bookmark row gets position 100 minus its list index. With two folders and three
        // bookmarks, indices 2, 3 and 4 receive 98, 97 and 96. The top row thus gets the largest
        // value, which matches the "position DESC" order used for bookmarks under creation-time
        // sorting.
        float modifyValue = 100;
        int folderId = mFolderNumber;
        try
        {
            // batch update in a single transaction
            db = mDatabaseHelper.getWritableDatabase();
            // The updates run inside one transaction. If a SQLiteException interrupts the loop,
            // setTransactionSuccessful is never reached and endTransaction in the finally block
            // rolls the batch back.
            db.beginTransaction(); 
            for (int i = folderId; i < getCount(); i++)
            {
                Bookmarks.updatePositionById(db, lstFavoriteItems.get(i)._id, cr,
                        modifyValue - i); 
            }
            db.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            Log.e(LOGTAG, "error", e);
        }
        finally
        {
            if (null != db)
            {
                if (db.inTransaction())
                {
                    db.endTransaction();
                }
                db.close();
            }
        }
    }

    public int getFolderNumber()
    {
        return mFolderNumber;
    }

    public List<FavoriteItem> getListFavoriteItems()
    {
        return lstFavoriteItems;
    }

    private void initializeListFavoriteItems()
    {
        Cursor cFolder = null;
        Cursor cWebsite = null;
        try
        {
            // The root view takes folders whose created value is above zero and bookmarks whose
            // folder_id is NULL. A folder view takes only bookmarks whose folder_id equals
            // mFolderId.
            if (mFolderId < 0)
            { // in the root view
                // from the folder database
                String orderby = getFolderSortOrderSql();
                cFolder = mContext.getContentResolver().query(
                        BrowserHistoryDataProvider.FOLDER_URI,
                        BrowserInternal.HISTORY_FOLDER_PROJECTION,
                        "created> 0", null, orderby);
                // from website database
                String orderbyWebsite = getWebSiteSortOrderSql();
                cWebsite = mContext.getContentResolver().query(
                        BrowserHistoryDataProvider.HISTORY_URI,
                        BrowserInternal.HISTORY_PROJECTION,
                        "bookmark = 1 AND folder_id IS NULL ",
                        null,
                        orderbyWebsite);
            }
            else
            { // in non-root directory view
                String orderbyWebsite = getWebSiteSortOrderSql();
                cWebsite = mContext.getContentResolver().query(
                        BrowserHistoryDataProvider.HISTORY_URI,
                        BrowserInternal.HISTORY_PROJECTION,
                        "bookmark = 1 AND folder_id = ? ",
                        new String[] { String.valueOf(mFolderId) },
                        orderbyWebsite);
            }
            // This assignment happens only after the queries return. A SQLiteException thrown by a
            // query therefore leaves the previous list in place.
            lstFavoriteItems = new ArrayList<FavoriteItem>();

            float position;
            String title;
            int id;
            Bitmap touchicon = null;
            Bitmap favicon = null;
            String url = null;
            int folderId;
            int mode;
            int folderFlag;

            FavoriteItem favItem;

            // folders first
            if (null != cFolder)
            {
                // On an empty cursor moveToFirst fails and isAfterLast is already true, so the
                // loop body never runs.
                cFolder.moveToFirst();
                while (!cFolder.isAfterLast())
                { // navigation folder
                    // Columns are read by fixed index from HISTORY_FOLDER_PROJECTION. Folder rows
                    // are built with folder id -1, mode 0, no icons and no url.
                    position = cFolder.getFloat(5);
                    title = cFolder.getString(1);
                    id = cFolder.getInt(0);
                    folderFlag = cFolder.getInt(2);
                    favItem = new FavoriteItem(id,
                            -1,
                            0,
                            folderFlag,
                            position,
                            true,
                            null,
                            null,
                            title,
                            null);
                    lstFavoriteItems.add(favItem);
                    cFolder.moveToNext();
                }
            }
            // This is taken between the two loops so that it counts folders only.
            mFolderNumber = lstFavoriteItems.size();

            // then the websites
            if (null != cWebsite)
            {
                cWebsite.moveToFirst();
                while (!cWebsite.isAfterLast())
                {
                    touchicon = null;
                    favicon = null;
                    // Bookmark columns are read by fixed index from HISTORY_PROJECTION, except the
                    // touch icon, which is looked up by column name. A null or empty blob leaves
                    // the matching icon null instead of being decoded.
                    position = cWebsite.getFloat(10);
                    id = cWebsite.getInt(0);
                    folderId = cWebsite.getInt(13);
                    mode = cWebsite.getInt(12);
                    title = cWebsite.getString(5);
                    url = cWebsite.getString(1);
                    byte[] data = cWebsite.getBlob(6);
                    byte[] data2 = cWebsite
                            .getBlob(cWebsite.getColumnIndex("touch_icon"));
                    if (null != data2 && data2.length != 0)
                    {
                        touchicon = BitmapFactory.decodeByteArray(data2, 0,
                                data2.length);
                    }
                    if (null != data && data.length != 0)
                    {
                        favicon = BitmapFactory.decodeByteArray(data, 0,
                                data.length);
                    }
                    favItem = new FavoriteItem(id,
                            folderId,
                            mode,
                            0,
                            position,
                            false,
                            favicon,
                            touchicon,
                            title,
                            url);
                    lstFavoriteItems.add(favItem);
                    cWebsite.moveToNext();
                }
            }
        }
        catch (SQLiteException e)
        {
            Log.e(LOGTAG, "error", e);
        }
        finally
        {
            if (null != cFolder)
            {
                cFolder.close();
            }
            if (null != cWebsite)
            {
                cWebsite.close();
            }
        }
    }

    /**
     * Folders sort by title with LOCALIZED collation, or by ascending position under creation-time
     * sorting.
     */
    private String getFolderSortOrderSql()
    {
        String result;

        switch (mSortOrder)
        {
            case SORT_BY_A_TO_Z:
                result = "title COLLATE LOCALIZED";
                break;
            case SORT_BY_CREATION_TIME:
                result = "position";
                break;
            default:
                throw new IllegalArgumentException("Invalid sort order: "
                        + mSortOrder);
        }

        return result;
    }

    /**
     * Bookmarks use the same title order, but under creation-time sorting they sort by descending
     * position. This puts the largest positions, the values updateModifiedItemToDatabase assigns
     * to top rows, first.
     */
    private String getWebSiteSortOrderSql()
    {
        String result;

        switch (mSortOrder)
        {
            case SORT_BY_A_TO_Z:
                result = "title COLLATE LOCALIZED";
                break;
            case SORT_BY_CREATION_TIME:
                result = "position DESC";
                break;
            default:
                throw new IllegalArgumentException("Invalid sort order: "
                        + mSortOrder);
        }

        return result;
    }

    public void unRegisterContentObserver()
    {
        mContext.getContentResolver().unregisterContentObserver(
                mContentObserver);
    }

    @Override
    public int getCount()
    {
        return lstFavoriteItems.size();
    }

    @Override
    public Object getItem(int position)
    { // not used
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // An out-of-range position throws instead of returning a sentinel, and the same applies to
        // the other getters except getWebsiteFolderId and getItemViewType.
        if (position < 0 || position >= getCount())
        {
            throw new IllegalArgumentException("BookmarkFoderAdapter tried to get a id out of range");
        }
        return lstFavoriteItems.get(position)._id;
    }

    public String getUrl(int position)
    {
        if (position < 0 || position >= getCount())
        {
            throw new IllegalArgumentException("BookmarkFoderAdapter tried to get a url out of range");
        }
        // Folder rows have no url, so null is returned for them.
        return lstFavoriteItems.get(position)._isFolder ? null
                : lstFavoriteItems.get(position)._url;
    }

    public String getTitle(int position)
    {
        if (position < 0 || position >= getCount())
        {
            throw new IllegalArgumentException("BookmarkFoderAdapter tried to get a title out of range");
        }
        return lstFavoriteItems.get(position)._title;
    }

    public Bitmap getTouchIcon(int position)
    {
        if (position < 0 || position >= getCount())
        {
            throw new IllegalArgumentException("BookmarkFoderAdapter tried to get a title out of range");
        }
        return lstFavoriteItems.get(position)._touchicon;
    }

    public Bitmap getFavIcon(int position)
    {
        if (position < 0 || position >= getCount())
        {
            throw new IllegalArgumentException("BookmarkFoderAdapter tried to get a title out of range");
        }
        return lstFavoriteItems.get(position)._favicon;
    }

    public int getWebsiteFolderId(int position)
    {
        // Returns -1 both for a folder row and for an out-of-range position instead of throwing.
        return ((position > -1 && position < getCount()) ? (lstFavoriteItems
                .get(position)._isFolder ? -1
                : lstFavoriteItems.get(position)._folderId) : -1);
    }

    public int getMode(int position)
    {
        if (position < 0 || position >= getCount())
        {
            throw new IllegalArgumentException("BookmarkFoderAdapter tried to get a mode out of range");
        }
        return lstFavoriteItems.get(position)._mode;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Folders map to FOLDER_TYPE (0) and bookmarks to WEBSITE_TYPE (1), which stays within the
        // two types declared by getViewTypeCount. This separation ensures that a recycled
        // convertView in getView always has the layout that its branch expects.
        return (position > -1 && position < getCount()) ? (lstFavoriteItems
                .get(position)._isFolder ? FOLDER_TYPE : WEBSITE_TYPE) : -1;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    /**
     * Returns the raw folder flag. getView treats a value of 1 as the one-click launcher folder
     * and shows a localized name for it instead of the stored title.
     */
    public int isOneClickLuncherFolder(int position)
    {
        if (position < 0 || position >= getCount())
        {
            throw new IllegalArgumentException("BookmarkFoderAdapter tried to get folder flag out of range");
        }
        return lstFavoriteItems.get(position)._folderFlag;
    }

    /**
     * StartPosition must be a valid index, or the first get throws. A release position outside the
     * list only marks the item as modified. Dropping on a bookmark moves the item in memory: with
     * start 3 and release 5, the item leaves index 3, the rows after it shift up, and it is
     * inserted at 5. Such a plain move reaches the database only when updateModifiedItemToDatabase
     * next runs.
     */
    public void notifyDragItemPosition(int StartPosition, int ReleasePosition)
    { // a dragged item is either moved in the list or dropped into a folder
        FavoriteItem item = lstFavoriteItems.get(StartPosition);
        item._isModified = true;
        if (ReleasePosition >= 0 && ReleasePosition < lstFavoriteItems.size())
        {
            if (!lstFavoriteItems.get(ReleasePosition)._isFolder)
            { // move the item to the release position
                lstFavoriteItems.remove(StartPosition);
                lstFavoriteItems.add(ReleasePosition, item);
            }
            else
            {  // update the items in the database folder identity
                // The order dragged so far is saved first, as the reload that follows reads it.
                updateModifiedItemToDatabase();
                ContentResolver cr = mContext.getContentResolver();
                // Sets the dragged bookmark's folder to the target folder row's id. The item is
                // then removed from this view's list because it now belongs to another folder.
                Bookmarks.updateFolderIdById(mContext,
                        lstFavoriteItems.get(StartPosition)._id, cr,
                        lstFavoriteItems.get(ReleasePosition)._id);
                lstFavoriteItems.remove(StartPosition);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (position < 0 || position >= lstFavoriteItems.size())
        {
            throw new IllegalArgumentException("BookmarkFloderAdapter tried to get a view out of range");
        }
        if (lstFavoriteItems.get(position)._isFolder)
        {
            if (null == convertView)
            {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.bookmark_favorite_item, null);
            }
            String folderName;
            // A flag of 1 shows the localized system name instead of the stored title.
            if (isOneClickLuncherFolder(position) == 1)
            {
                folderName = mContext.getResources()
                        .getText(R.string.system_folder_one_click_launcher)
                        .toString();
            }
            else
            {
                folderName = lstFavoriteItems.get(position)._title;
            }
            TextView tv = (TextView) convertView
                    .findViewById(R.id.bookmark_folder_name);
            tv.setText(folderName);
        }
        else
        { // is not a folder
            String strTitle = lstFavoriteItems.get(position)._title;
            String url = lstFavoriteItems.get(position)._url;
            if (null == convertView)
            {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.bookmark_most_visited_itemview, null);
            }
            ((TextView) convertView.findViewById(R.id.TextViewFolderItem))
                    .setText(strTitle);
            ((TextView) convertView.findViewById(R.id.TextViewFolderItemUrl))
                    .setText(url);
            // The label icon is hidden under A-to-Z sorting and shown under any other sort order.
            if (mSortOrder == SORT_BY_A_TO_Z)
            {
                convertView.findViewById(R.id.ImageViewFolderItem2)
                        .setVisibility(View.GONE);
            }
            else
            {
                convertView.findViewById(R.id.ImageViewFolderItem2)
                        .setVisibility(View.VISIBLE);
                ((ImageView) convertView
                        .findViewById(R.id.ImageViewFolderItem2))
                        .setImageResource(R.drawable.browser_label_icon_la);
            }
            // The touch icon takes precedence over the favicon, and the default web icon is used
            // when neither was decoded.
            if (lstFavoriteItems.get(position)._touchicon != null)
            {
                ((ImageView) convertView.findViewById(R.id.ImageViewFolderItem))
                        .setImageBitmap(lstFavoriteItems.get(position)._touchicon);
            }
            else if (lstFavoriteItems.get(position)._favicon != null)
            {
                ((ImageView) convertView.findViewById(R.id.ImageViewFolderItem))
                        .setImageBitmap(lstFavoriteItems.get(position)._favicon);
            }
            else
            {
                ((ImageView) convertView.findViewById(R.id.ImageViewFolderItem))
                        .setImageResource(R.drawable.reader_web_icon);
            }
        }
        return convertView;
    }
}
