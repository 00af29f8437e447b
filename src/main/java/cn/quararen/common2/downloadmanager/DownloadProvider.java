/*
 * Stores download tasks in one SQLite table and serves them through the ContentProvider calls,
 * where a URL with a second path segment addresses one row by its id. Every insert and every
 * successful update notifies observers of the changed URL, and every delete does too; the download
 * service relies on this to learn of new, changed or paused tasks. onCreate also fills AppSettings
 * with the authority and class names before anything reads them.
 */
package cn.quararen.common2.downloadmanager;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import cn.quararen.common.ContentProviderUtil;

/**
 * Download tasks at content://quararen_browser_download/download[/#]. Created at application
 * start, it also gives AppSettings its values.
 */
public class DownloadProvider extends ContentProvider {

    private static final String AUTHORITY = "quararen_browser_download";
    private static final String DB_TABLE = "downloads";

    private SQLiteOpenHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        AppSettings.setDownloadProviderAuthorities(AUTHORITY);
        AppSettings.setDownloadServiceClassName(DownloadService.class.getName());
        AppSettings.setDownloadReceiverClassName(DownloadReceiver.class.getName());
        AppSettings.setAppPackageName(context.getPackageName());
        AppSettings.initializeDownloadConfigurations(context);

        // The database stays at version 1 with an empty onUpgrade, so a higher version number
        // would leave the old table as it is.
        mOpenHelper = new SQLiteOpenHelper(context, "downloads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // New rows start at status 190 (pending), control 0 and total_bytes -1, which
                // means the size is not known yet.
                db.execSQL("CREATE TABLE " + DB_TABLE + " (_id INTEGER PRIMARY KEY, uri TEXT, useragent TEXT,"
                        + " notificationpackage TEXT, notificationclass TEXT, visibility INTEGER, mimetype TEXT,"
                        + " hint TEXT, title TEXT, description TEXT, status INTEGER DEFAULT 190,"
                        + " control INTEGER DEFAULT 0, current_bytes INTEGER DEFAULT 0,"
                        + " total_bytes INTEGER DEFAULT -1, current_elapsed_time INTEGER DEFAULT 0,"
                        + " entity TEXT, _data TEXT, lastmod INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public String getType(Uri url) {
        return isRowUrl(url) ? "vnd.android.cursor.item/download" : "vnd.android.cursor.dir/download";
    }

    /**
     * Keeps an _id given in values, as the music retry re-inserts its row under the same _id.
     */
    @Override
    public Uri insert(Uri url, ContentValues values) {
        // lastmod is overwritten on every insert, even when the caller set it.
        values.put("lastmod", System.currentTimeMillis());
        long rowID = mOpenHelper.getWritableDatabase().insert(DB_TABLE, null, values);
        // SQLiteDatabase.insert returns -1 when the insert fails, for example on a duplicate _id;
        // the caller then gets null and no change is notified.
        if (rowID < 0) {
            return null;
        }
        // The result is built from AppSettings' content URI rather than from url, so it names the
        // row the same way the service does.
        Uri result = ContentUris.withAppendedId(AppSettings.getDownloadProviderContentUri(), rowID);
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    /**
     * The sort order may end with a LIMIT clause.
     */
    @Override
    public Cursor query(Uri url, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // where() narrows a row URL to that row; the cursor watches url, so it learns of the
        // changes notified below.
        Cursor c = mOpenHelper.getReadableDatabase().query(DB_TABLE, projection, where(url, selection),
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), url);
        return c;
    }

    @Override
    public int update(Uri url, ContentValues values, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().update(DB_TABLE, values, where(url, selection), selectionArgs);
        // Observers are told only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(url, null);
        }
        return count;
    }

    @Override
    public int delete(Uri url, String selection, String[] selectionArgs) {
        int count = mOpenHelper.getWritableDatabase().delete(DB_TABLE, where(url, selection), selectionArgs);
        // Unlike update, delete notifies even when no row was removed.
        getContext().getContentResolver().notifyChange(url, null);
        return count;
    }

    private static boolean isRowUrl(Uri url) {
        // "download" has one segment and "download/5" has two, so any second segment makes it a
        // row URL.
        return url.getPathSegments().size() > 1;
    }

    private static String where(Uri url, String selection) {
        return isRowUrl(url) ? ContentProviderUtil.fixIdQueryUri(url, selection) : selection;
    }
}
