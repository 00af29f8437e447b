/*
 * Adds, imports, removes, queries and edits bookmark rows in the browser's history table. It works
 * through a ContentResolver on BrowserHistoryDataProvider.HISTORY_URI, or directly on a
 * SQLiteDatabase for imports and position writes. Both addBookmark overloads and importBookmark
 * build their columns with bookmarkValues, which passes the folder through putFolderId, so any
 * negative folder id is stored as NULL. Each remove method funnels into removeWhere, which keeps
 * visited rows as plain history and deletes the rest. The UI overload of addBookmark hands the new
 * row id to RefreshThumbnailTask, which rebuilds the thumbnail file off the calling thread.
 */
package cn.quararen.browser.api_v8;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Browser;
import android.webkit.WebIconDatabase;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.model.BrowserDatabaseHelper;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.QuaraRenUrlDataProvider;
import cn.quararen.browser.model.ThumbnailStorageManager;

import java.io.ByteArrayOutputStream;

/**
 * Bookmark operations on the history table; a bookmark is a history row with bookmark=1, and
 * folder_id NULL puts it in the root folder.
 */
public class Bookmarks {

    /** Bookmarks the page from the UI, with a toast, and refreshes its thumbnail file. */
    public static long addBookmark(Context context, ContentResolver cr, String url, String title,
            Bitmap thumbnail, Bitmap favicon, boolean retainIcon, int mode) {
        // One timestamp serves as both position and date, so a new row's ordering value equals its
        // date. Folder -1 puts the row at the root, visits start at 0 and the toast is shown.
        long now = System.currentTimeMillis();
        long id = addBookmark(context, cr, url, title, -1, thumbnail, favicon, 0, now, now,
                retainIcon, mode, true);
        // Only a non-negative id means a row was found or inserted. The thumbnail task receives
        // the id narrowed to int.
        if (id >= 0) {
            new RefreshThumbnailTask(context, (int) id).execute();
        }
        return id;
    }

    /**
     * Turns the row of a similar url into a bookmark, or inserts one; visits and date only go
     * into a new row. Returns the row id, or -1.
     */
    public static long addBookmark(Context context, ContentResolver cr, String url, String title,
            int folderId, Bitmap thumbnail, Bitmap favicon, int visits, double position, long date,
            boolean retainIcon, int mode, boolean showToast) {
        long id = -1;
        // Column 0 of the cursor is read as the row id and column 4 as the bookmark flag. Only the
        // first matching row is used.
        Cursor c = BrowserInternal.getVisitedLike(cr, url);
        try {
            if (c.moveToFirst()) {
                id = c.getLong(0);
                // The row is already a bookmark, so its id comes back at once and title, folder
                // and icons stay untouched. The finally block still closes the cursor, but the
                // icon retain and the toast are skipped.
                if (c.getInt(4) == 1) {
                    return id;
                }
            }
            // Built once for both branches. url, visits, date and user_entered are added only for
            // an insert, so an updated row keeps its own url and visit history.
            ContentValues map = bookmarkValues(title, folderId, thumbnail, favicon, position, mode);
            if (id >= 0) {
                cr.update(ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI, id), map, null, null);
            } else {
                map.put("url", url);
                map.put("visits", visits);
                map.put("date", date);
                map.put("user_entered", 0);
                Uri uri = cr.insert(BrowserHistoryDataProvider.HISTORY_URI, map);
                // A null insert result leaves id at -1. That suppresses the toast and tells the
                // caller nothing was written.
                if (uri != null) {
                    id = ContentUris.parseId(uri);
                }
            }
        } finally {
            c.close();
        }
        // Runs after the cursor is closed and even when the insert returned null, so the icon is
        // retained whenever retainIcon is set and no early return happened.
        if (retainIcon) {
            WebIconDatabase.getInstance().retainIconForPageUrl(url);
        }
        if (showToast && id >= 0) {
            Toast.makeText(context, R.string.added_to_bookmarks, Toast.LENGTH_SHORT).show();
        }
        return id;
    }

    /**
     * created is always the current time, whatever date the caller passes. The thumbnail and
     * favicon columns are written only for non-null bitmaps, so an update without images leaves
     * the stored ones in place.
     */
    private static ContentValues bookmarkValues(String title, long folderId, Bitmap thumbnail,
            Bitmap favicon, double position, int mode) {
        ContentValues map = new ContentValues();
        map.put("title", title);
        map.put("bookmark", 1);
        map.put("created", System.currentTimeMillis());
        map.put("position", position);
        putFolderId(map, folderId);
        map.put("mode", mode);
        if (thumbnail != null) {
            map.put("thumbnail", bitmapToBytes(thumbnail));
        }
        if (favicon != null) {
            map.put("favicon", bitmapToBytes(favicon));
        }
        return map;
    }

    /** -1 is the root folder, stored as NULL. */
    private static void putFolderId(ContentValues map, long folderId) {
        // Any negative value maps to NULL, not just -1; for example, -5 also lands in the root
        // folder.
        if (folderId < 0) {
            map.putNull("folder_id");
        } else {
            map.put("folder_id", folderId);
        }
    }

    /**
     * Imports a bookmark from a backup into db, merging it with the row of a similar url; visits
     * and date only go into a new row, so a merged row keeps its own history.
     */
    public static void importBookmark(SQLiteDatabase db, String url, String title, Bitmap thumbnail,
            Bitmap favicon, int visits, long date, double position, boolean retainIcon, int folderId) {
        // Mode is fixed at 0 for imports. Unlike addBookmark, url and the two searchable columns
        // go into both branches, so a merged row takes the imported spelling of the url.
        ContentValues map = bookmarkValues(title, folderId, thumbnail, favicon, position, 0);
        map.put("url", url);
        map.put("searchable_url", BrowserHistoryDataProvider.getSearchable(url));
        map.put("searchable_keywords", QuaraRenUrlDataProvider.getSearchableKeywords(url, title));
        Cursor c = BrowserInternal.getVisitedLike(db, url);
        try {
            if (c.moveToFirst()) {
                // The matched row is updated whether or not it is already a bookmark, so a second
                // import refreshes title, position and folder.
                db.update("history", map, "_id = ?", new String[] { c.getString(0) });
            } else {
                map.put("visits", visits);
                map.put("date", date);
                // "url" is the null-column hack argument of SQLiteDatabase.insert.
                db.insert("history", "url", map);
            }
        } finally {
            c.close();
        }
        if (retainIcon) {
            WebIconDatabase.getInstance().retainIconForPageUrl(url);
        }
    }

    /** Imports the system browser's bookmarks; visited ones come with the history import. */
    public static void importSystemDatabase(ContentResolver cr, Context context, boolean retainIcon) {
        // Only bookmarks with zero visits are selected. Below, the code reads index 1 as the url,
        // 3 as the date, 5 as the title and 6 as the favicon blob.
        Cursor c = cr.query(Browser.BOOKMARKS_URI, Browser.HISTORY_PROJECTION,
                "bookmark = 1 AND visits = 0", null, null);
        if (c == null) {
            return;
        }
        // One writable database and one transaction cover the whole loop, so an exception commits
        // none of the rows.
        SQLiteDatabase db = new BrowserDatabaseHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            while (c.moveToNext()) {
                String url = c.getString(1);
                // Rows whose url isHistoryIllegal rejects are skipped without a trace.
                if (BrowserHistoryDataProvider.isIllegalHistoryUrl(url)) {
                    continue;
                }
                byte[] data = c.getBlob(6);
                // A null or empty blob gives no favicon without trying to decode. A blob
                // BitmapFactory cannot decode also yields null.
                Bitmap favicon = data == null || data.length == 0 ? null
                        : BitmapFactory.decodeByteArray(data, 0, data.length);
                // Position is the current wall-clock millisecond, and folder -1 puts each imported
                // bookmark at the root.
                importBookmark(db, url, c.getString(5), null, favicon, 0, c.getLong(3),
                        System.currentTimeMillis(), retainIcon, -1);
            }
            db.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached. The cursor and
            // the database are closed either way.
            db.endTransaction();
            c.close();
            db.close();
        }
    }

    /**
     * Matches on the id alone, without a bookmark=1 filter, so a plain history row with this id
     * goes through the same keep-or-delete rule.
     */
    public static void removeFromBookmarks(Context context, ContentResolver cr, int id) {
        removeWhere(context, cr, "_id = ?", new String[] { String.valueOf(id) });
    }

    public static void removeFromBookmarkByUrl(Context context, ContentResolver cr, String url) {
        removeWhere(context, cr, "url = ? AND bookmark = 1", new String[] { url });
    }

    public static void removeFromBookmarkBySimilarUrl(Context context, ContentResolver cr, String url) {
        // The same array supplies both the clause built by similarWhere and its bound arguments,
        // which keeps the placeholder count in step.
        String[] args = BrowserInternal.similarUrls(url);
        removeWhere(context, cr, BrowserInternal.similarWhere(args) + " AND bookmark = 1", args);
    }

    /** A visited row stays as history, any other row is deleted. */
    private static void removeWhere(Context context, ContentResolver cr, String where, String[] args) {
        // Each matched row's page icon is released before the row is demoted or deleted.
        Cursor c = cr.query(BrowserHistoryDataProvider.HISTORY_URI,
                new String[] { "_id", "url", "visits" }, where, args, null);
        if (c == null) {
            return;
        }
        boolean removed = false;
        try {
            while (c.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI, c.getLong(0));
                WebIconDatabase.getInstance().releaseIconForPageUrl(c.getString(1));
                // A visited row loses only its bookmark flag and folder, keeping title and date as
                // history. For example, visits 3 leads to an update and visits 0 to a delete.
                if (c.getInt(2) > 0) {
                    ContentValues map = new ContentValues();
                    map.put("bookmark", 0);
                    map.putNull("folder_id");
                    cr.update(uri, map, null, null);
                } else {
                    cr.delete(uri, null, null);
                }
                removed = true;
            }
        } finally {
            c.close();
        }
        // At most one toast per call. It needs at least one matched row and a non-null context, so
        // a null context removes without a message.
        if (removed && context != null) {
            Toast.makeText(context, R.string.removed_from_bookmarks, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isBookmarkByUrl(Context context, ContentResolver cr, String url) {
        // Delegates entirely to BrowserBookmarksAdapter.isBookmark; cr is not used.
        return BrowserBookmarksAdapter.isBookmark(url, context);
    }

    /** Returns the id of the bookmark with this url, or -1. */
    public static int getBookmarkIdFromUrl(Context context, ContentResolver cr, String url) {
        // When several bookmarks share the url, the first row returned decides the id.
        Cursor c = cr.query(BrowserHistoryDataProvider.HISTORY_URI, new String[] { "_id" },
                "url = ? AND bookmark = 1", new String[] { url }, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    public static String getTitle(Context context, ContentResolver cr, int id) {
        Cursor c = cr.query(ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI, id),
                new String[] { "title" }, null, null, null);
        try {
            // null when no row has this id.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** An id of -1 (no bookmark) changes nothing. */
    public static void updateUrlAndTitleById(Context context, long id, ContentResolver cr,
            String url, String title) {
        // Any negative id returns without touching the provider.
        if (id < 0) {
            return;
        }
        ContentValues map = new ContentValues();
        map.put("url", url);
        map.put("title", title);
        cr.update(ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI, id), map, null, null);
    }

    /**
     * Title, url and folder change together; a negative folderId moves the row to the root.
     */
    public static void updateBookmarkById(Context context, int id, ContentResolver cr, int folderId,
            String title, String url) {
        ContentValues map = new ContentValues();
        map.put("title", title);
        map.put("url", url);
        putFolderId(map, folderId);
        cr.update(ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI, id), map, null, null);
    }

    public static void updateFolderIdById(Context context, long id, ContentResolver cr, long folderId) {
        ContentValues map = new ContentValues();
        putFolderId(map, folderId);
        cr.update(ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI, id), map, null, null);
    }

    /** Writes into the caller's transaction on db and notifies the row's observers through cr. */
    public static void updatePositionById(SQLiteDatabase db, int id, ContentResolver cr, float position) {
        ContentValues map = new ContentValues();
        map.put("position", position);
        // Written straight to the table, bypassing the provider, so the notifyChange on the row
        // URI is what makes observers see the new order.
        db.update("history", map, "_id = ?", new String[] { String.valueOf(id) });
        cr.notifyChange(ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI, id), null);
    }

    /** PNG bytes of bm, or null for null. */
    public static byte[] bitmapToBytes(Bitmap bm) {
        if (bm == null) {
            return null;
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect.
        bm.compress(Bitmap.CompressFormat.PNG, 100, os);
        return os.toByteArray();
    }

    /**
     * Background task that rebuilds the thumbnail file for one item, keeping file work off the calling
     * thread.
     */
    private static final class RefreshThumbnailTask extends AsyncTask<Void,
    Void, Void> {
        /**
         * Only this context's application context is used on the background thread.
         */
        final Context context;
        final int newItemId;
        RefreshThumbnailTask(Context context, int newItemId)
        {
            this.context = context;
            this.newItemId = newItemId;
        }
        
        @Override
        protected Void doInBackground(Void... unused)
        {

            // The application context is used so the task does not hold on to a shorter-lived context.
            ThumbnailStorageManager.refreshOneThumbnailFile(context.getApplicationContext(), newItemId);

            // Nothing is posted back to the UI thread when the refresh ends.
            return null;
        }
        
    }
}
