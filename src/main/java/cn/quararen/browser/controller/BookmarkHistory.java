/*
 * Static helpers that maintain the history table, in which bookmark rows are also stored.
 * addBookmarkHistory inserts one row through a database handle supplied by the caller.
 * clearHistory deletes visited rows that are not bookmarks through the content resolver and stores
 * the time of clearing in the default shared preferences. importSystemDatabaseHistory reads
 * visited entries from the platform browser provider and calls addBookmarkHistory for each one
 * inside a single transaction on this app's database, returning the set of urls it handled.
 */
package cn.quararen.browser.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.util.Log;
import android.webkit.WebIconDatabase;

import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.model.BrowserDatabaseHelper;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.QuaraRenUrlDataProvider;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Data operations on bookmarks and history
 */
public class BookmarkHistory
{
    /**
     * Preference key storing the time the history was last cleared
     */
    public static final String CLEAR_HISTORY_DATE = "clear_history_date";

    private static final String LOGTAG = "cn.quararen.browser.controller.BookmarkHistory";

    /**
     * <p>
     * static method to add a history record
     * </p>
     *
     * @param db
     * @param url
     * @param title
     * @param favicon
     * @param visits
     * @param bookmark
     * @param date
     * @param retainIcon
     * @param mode
     */
    public static void addBookmarkHistory(SQLiteDatabase db,
            String url, 
            String title, 
            Bitmap favicon, 
            int visits, 
            int bookmark, 
            long date, 
            boolean retainIcon, 
            int mode)
    {
        // The same timestamp fills both created and position, so a newly inserted row has the
        // largest position and appears first where rows are sorted by "position DESC".
        final long creationTime = new Date().getTime();
        final ContentValues map = new ContentValues();
        try
        {
            map.put("title", title);
            map.put("url", url);
            map.put("created", creationTime);
            map.put("position", creationTime);
            map.put("bookmark", bookmark);
            map.put("favicon", Bookmarks.bitmapToBytes(favicon));
            map.put("date", date);
            map.put("mode", mode);
            map.put("visits", visits);
            map.put("searchable_url", BrowserHistoryDataProvider.getSearchable(url));
            map.put("searchable_keywords",
                    QuaraRenUrlDataProvider.getSearchableKeywords(url, title));
            // "url" is passed as the null-column hack for insert. SQLiteDatabase.insert reports
            // SQL errors by returning -1 rather than throwing, so only an IllegalStateException
            // reaches the catch block.
            db.insert("history",
                    "url",
                    map);
        }
        catch (IllegalStateException e)
        {
            Log.e(LOGTAG, "addBookmarkHistory", e);
        }

        // This call runs whether or not the insert succeeded.
        if (retainIcon)
        {
            WebIconDatabase.getInstance().retainIconForPageUrl(url);
        }
    }

    /**
     * <p>
     * clear the history
     * </p>
     *
     * @param context 
     * @param cr 
     */
    public static void clearHistory(Context context, ContentResolver cr)
    {
        // Only rows with at least one visit that are not bookmarks are deleted, so bookmarks
        // survive even if they have been visited.
        cr.delete(BrowserHistoryDataProvider.HISTORY_URI,
                "visits > 0 AND bookmark = 0",
                null);
        // Set date
        SharedPreferences p = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = p.edit();
        edit.putLong(CLEAR_HISTORY_DATE,
                new Date().getTime());
        edit.commit();
    }

    /**
     * Imports the visited websites from the system browser database into this database
     * @param context
     * @param cr
     * @param retainIcon
     * @return
     */
    public static Set<String> importSystemDatabaseHistory(Context context,
            ContentResolver cr,
            boolean retainIcon)
    {
        // Reads entries with at least one visit, most visited first. Columns are later read by
        // fixed index from Browser.HISTORY_PROJECTION.
        Cursor c = cr.query(Browser.BOOKMARKS_URI,
                Browser.HISTORY_PROJECTION,
                "visits > 0",
                null,
                "visits DESC");
        // Returns null when there is no cursor or no rows. A non-null but empty set instead means
        // that rows existed but every url was skipped.
        if (c == null)
        {
            return null;
        }
        if (c.getCount() == 0)
        {
            c.close();
            return null;
        }
        Set<String> visitedUrls = new HashSet<String>();
        // Grab some temporary variables to be used in the loop
        String title;
        long date;
        int visits;
        int bookmark;
        String url;
        byte[] data;
        Bitmap favicon;
        BrowserDatabaseHelper databaseHelper = new BrowserDatabaseHelper(context);
        SQLiteDatabase db = null;
        try
        {
            // batch insert in a single transaction
            db = databaseHelper.getWritableDatabase();
            db.beginTransaction();
            c.moveToFirst();
            while (!c.isAfterLast())
            {
                url = c.getString(1);
                // Skipped urls are neither inserted nor included in the returned set.
                if (BrowserHistoryDataProvider.isIllegalHistoryUrl(url))
                { // skip urls that are not allowed in the history
                    c.moveToNext();
                    continue;
                }
                title = c.getString(5);
                date = c.getLong(3);
                visits = c.getInt(2);
                bookmark = c.getInt(4);
                data = c.getBlob(6);
                if (null == data || data.length <= 0)
                {
                    favicon = null;
                }
                else
                { // convert a byte array
                    favicon = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                // collect the imported urls
                visitedUrls.add(url);
                addBookmarkHistory(db,
                        url,
                        title,
                        favicon,
                        visits,
                        bookmark,
                        date,
                        retainIcon,
                        0);
                c.moveToNext();
            }
            db.setTransactionSuccessful();
        }
        catch (SQLiteException e)
        {
            Log.e(LOGTAG, "error", e);
        }
        finally
        {
            // If a SQLiteException ended the loop, endTransaction rolls back every insert, but the
            // urls gathered before the error are still returned.
            if (null != db && db.inTransaction())
            {
                db.endTransaction();
            }
            if (c != null)
            {
                c.close();
            }
            if (db != null)
            {
                db.close();
            }
        }
        return visitedUrls;
    }
}
