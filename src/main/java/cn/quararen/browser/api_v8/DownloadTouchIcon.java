/*
 * Downloads one icon image in the background and writes it as PNG bytes into every bookmark row of
 * the page url given at construction. The icon's own url comes as the first execute argument. A
 * failed connection, a reply other than 200 or a body that will not decode leaves the database
 * untouched.
 */
package cn.quararen.browser.api_v8;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import cn.quararen.browser.model.BrowserHistoryDataProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the touch icon of a page (execute(iconUrl)) and stores it in touch_icon of the page's
 * bookmarks.
 */
public class DownloadTouchIcon extends AsyncTask<String, Void, Void> {

    private static final String LOGTAG = "browser/api_v8/DownloadTouchIcon";

    private final ContentResolver mContentResolver;
    /**
     * This is the page whose bookmark rows receive the icon, not the icon's address.
     */
    private final String mUrl;

    public DownloadTouchIcon(ContentResolver cr, String url) {
        mContentResolver = cr;
        mUrl = url;
    }

    @Override
    protected Void doInBackground(String... iconUrl) {
        Bitmap icon = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(iconUrl[0]).openConnection();
            // Both the connect and the read phase give up after 8000 ms.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            try {
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream in = conn.getInputStream();
                    // decodeStream gives null for data that is not an image, which ends the task
                    // below without writing anything.
                    icon = BitmapFactory.decodeStream(in);
                    in.close();
                }
            } finally {
                // The disconnect runs on every path, including a response code other than 200.
                conn.disconnect();
            }
        } catch (IOException e) {
            // The failure is only logged, and icon stays null.
            Log.e(LOGTAG, "download " + iconUrl[0], e);
        }
        if (icon == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("touch_icon", Bookmarks.bitmapToBytes(icon));
        // The page url is passed as both url arguments. Column 0 of each returned row is used as
        // its _id.
        Cursor c = BrowserBookmarksAdapter.queryBookmarksForUrl(mContentResolver, mUrl, mUrl, true);
        if (c != null) {
            while (c.moveToNext()) {
                // Each matching row is updated through the resolver by its own id.
                mContentResolver.update(ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI,
                        c.getLong(0)), values, null, null);
            }
            c.close();
        }
        return null;
    }
}
