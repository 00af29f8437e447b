/*
 * Turns a URL into a download request row and inserts it into the app's download content provider,
 * and can re-queue an existing download. Both startDownload overloads end in the ContentValues
 * one. That overload takes the URI, MIME type and file name from FileNameUtils.guessFileName and
 * fills the request columns, keeping the useragent, mimetype and description a caller already
 * supplied. AppSettings must already hold the receiver class name and the provider authority, or
 * its getters throw IllegalArgumentException before anything is inserted. retryDownload reads the
 * old row, deletes it and its local file, then inserts a copy of its request columns.
 */
package cn.quararen.common2.downloadmanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.common.FileNameUtils;

import java.io.File;

// 下载内容参数帮助类
public final class DownloadProviderHelper {

    /**
     * Download document through the download provider.
     * 
     * @param url the full url to the content that should be downloaded
     * @param hintFileName the file name hint
     * @param title the download title
     * @param waitingInQueue whether the task is queued with status -100
     */
    public static void startDownload(Context ctx, String url, String hintFileName, String title, Boolean waitingInQueue)
            throws FileNameUtils.WebAddressParserException {

        ContentValues contentValues = new ContentValues();

        // waitingInQueue is a boxed Boolean, so passing null throws NullPointerException on
        // unboxing.
        if (waitingInQueue) {
            // This is the only column set here; every other column is added by the overload below.
            contentValues.put("status", -100);
        }

        startDownload(ctx, url, hintFileName, title, contentValues);
    }

    /**
     * Download document through the download provider.
     * 
     * @param url the full url to the content that should be downloaded
     * @param hintFileName the file name hint
     * @param title the download title
     * @param contentValues initial values of the download request
     */
    public static void startDownload(Context ctx, String url, String hintFileName, String title, ContentValues contentValues)
            throws FileNameUtils.WebAddressParserException {
 
        // Both arguments are checked before any parsing or provider access.
        if (ctx == null) {
            throw new IllegalArgumentException("ctx");
        }

        if (url == null || url.length() == 0) {
            throw new IllegalArgumentException("url");
        }

        Log.v("common2/downloadmanager", "Starting download: " + url);

        // A URL that cannot be parsed raises WebAddressParserException, which propagates to the
        // caller and inserts nothing.
        FileNameUtils.UriAndFileName uriAndFileName = FileNameUtils.guessFileName(url);

        // No copy is made, so the caller's ContentValues object itself receives every column added
        // below.
        ContentValues values = contentValues;
        // The uri column is always replaced by the parsed URI, even if the caller supplied one.
        values.put("uri", uriAndFileName.Uri.toString());

        if (!values.containsKey("useragent")) {
            values.put("useragent", "Mozilla/5.0 (Linux; U; Android 1.5; en-us; sdk Build/CUPCAKE) AppleWebKit/528.5+ (KHTML, like Gecko) Version/3.1.2 Mobile Safari/525.20.1");
        }

        // These three columns are always overwritten. The receiver class lookup throws if
        // AppSettings has no receiver set.
        values.put("notificationpackage", ctx.getPackageName());
        values.put("notificationclass", AppSettings.getDownloadReceiverClassName());
        values.put("visibility", 1);

        if (!values.containsKey("mimetype")) {
            values.put("mimetype", uriAndFileName.Mimetype);
        }

        // A non-empty hint or title argument wins. Null or empty falls back to the guessed file
        // name, so an empty title shows that file name.
        if (!TextUtils.isEmpty(hintFileName)) {
            values.put("hint", hintFileName);
        } else {
            values.put("hint", uriAndFileName.Filename);
        }

        if (!TextUtils.isEmpty(title)) {
            values.put("title", title);
        } else {
            values.put("title", uriAndFileName.Filename);
        }

        if (!values.containsKey("description")) {
            values.put("description", uriAndFileName.Uri.getHost());
        }

        ContentResolver mResolver = ctx.getContentResolver();
        // The insert result is not checked.
        mResolver.insert(Uri.parse("content://" + AppSettings.getDownloadProviderAuthorities() + "/download"), values);
    }

    /**
     * Add request of retry download.
     * 
     * @return true if retry success. 
     */
    public static boolean retryDownload(Context ctx, int id)
            throws FileNameUtils.WebAddressParserException {

        if (ctx == null) {
            throw new IllegalArgumentException("ctx");
        }

        // Id 0 is accepted; only negative ids are rejected.
        if (id < 0) {
            throw new IllegalArgumentException("id");
        }

        Log.v("common2/downloadmanager", "Retrying download: " + id);

        // For id 42, the row URI is the provider content URI followed by "/42".
        Uri oldTaskUri = Uri.withAppendedPath(AppSettings.getDownloadProviderContentUri(), String.valueOf(id));

        ContentResolver resolver = ctx.getContentResolver();
        Cursor cursor = resolver.query(oldTaskUri, null, null, null, null);
        try {

            // When no row matches, this returns false and nothing is deleted or inserted.
            if (!cursor.moveToFirst()) {
                return false;
            }

            // delete the old Task request directly
            resolver.delete(oldTaskUri, null, null);

            // delete file!
            String fileName = cursor.getString(cursor.getColumnIndex("_data"));

            // The _data column holds the local file path. Only an existing regular file is
            // removed, and a SecurityException is logged so the retry still goes on.
            if (!TextUtils.isEmpty(fileName)) {

                try {
                    File deleteFile = new File(fileName);
                    if (deleteFile.exists() && !deleteFile.isDirectory()) {
                        deleteFile.delete();
                    }
                } catch (SecurityException e) {
                    Log.e("common2/downloadmanager", "error", e);
                    // ignore this exception
                }
            }

            // insert new task request!
            ContentValues values = new ContentValues();
            // Only these nine request columns carry over; status, _data and any other columns of
            // the old row are not copied.
            values.put("uri", cursor.getString(cursor.getColumnIndex("uri")));
            values.put("useragent", cursor.getString(cursor.getColumnIndex("useragent")));
            values.put("notificationpackage", cursor.getString(cursor.getColumnIndex("notificationpackage")));
            values.put("notificationclass", cursor.getString(cursor.getColumnIndex("notificationclass")));
            values.put("visibility", cursor.getInt(cursor.getColumnIndex("visibility")));
            values.put("mimetype", cursor.getString(cursor.getColumnIndex("mimetype")));
            values.put("hint", cursor.getString(cursor.getColumnIndex("hint")));
            values.put("title", cursor.getString(cursor.getColumnIndex("title")));
            values.put("description", cursor.getString(cursor.getColumnIndex("description")));

            // True is returned once the insert call returns, without checking its result.
            resolver.insert(AppSettings.getDownloadProviderContentUri(), values);

            return true;
        } finally {
            // The cursor is closed on every path, including the early false return.
            cursor.close();
        }
    }

    /**
     * All members are static, so instances are never created.
     */
    private DownloadProviderHelper() {
    }
}
