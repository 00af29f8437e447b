/*
 * Keeps one process-wide list of the most visited history entries for the browser widget, and
 * fills it once when getInstance first creates it. Later refreshes must call loadMostVisitedSites
 * explicitly. Each history row becomes a WebSiteItemData holding a display title, a URL, an
 * optional icon bitmap and a flag that picks between two default icons. The read accessors are
 * synchronized on the instance.
 */
package cn.quararen.browser.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.model.BrowserDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class WebSitesCache {
    private static final String TAG = "cn.quararen.browser.widget.WebSiteView";
    /**
     * Created only inside getInstance, using double-checked locking on the class object.
     */
    private static WebSitesCache instance;
    /**
     * Holds at most MAX_WEBSITES_ITEM_COUNT entries, ordered by visit count with the most visited
     * first. Rows with a null title or URL are dropped, so it can hold fewer.
     */
    private List<WebSiteItemData> cachedWebSites = new ArrayList<WebSiteItemData>();

    /**
     * The context is used only on the first call, to load the data; later calls return the
     * existing instance whatever context they pass. The first load runs inside the class lock, so
     * other callers arriving at the same time wait for it.
     */
    public static WebSitesCache getInstance(Context context) {
        if (instance == null) {
            synchronized (WebSitesCache.class) {
                if (instance == null) {
                    instance = new WebSitesCache();
                    instance.loadMostVisitedSites(context);
                }
            }
        }
        
        return instance;
    }
    
    public synchronized void clear() {
        cachedWebSites.clear();
    }
    
    public synchronized int size() {
        return cachedWebSites.size();
    }
    
    /**
     * Returns null instead of throwing when the list is empty or the index is past its end;
     * callers treat null as an empty slot.
     */
    public synchronized WebSiteItemData get(int itemIndex) {
        if (cachedWebSites.isEmpty() || itemIndex >= cachedWebSites.size()) {
            Log.d(TAG, "is Empty or out of index");
            return null;
        } else {
            return cachedWebSites.get(itemIndex);
        }
    }
    
    /**
     * Queries history for entries visited at least once and dated after the last history-clear
     * time in the default shared preferences. That time reads as 0 when it was never stored, which
     * admits every date. Results are sorted by visits descending and limited to
     * MAX_WEBSITES_ITEM_COUNT rows. If the query throws SQLiteException, loadDataByCursor is never
     * reached, so the previous list stays as it was.
     */
    public void loadMostVisitedSites(Context context) {
        BrowserDatabaseHelper dbHelper = new BrowserDatabaseHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        
        try {
            db = dbHelper.getReadableDatabase();
            SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(context);
            long lastClearTime = pre.getLong("clear_history_date", 0);
            cursor = db.query("history", BrowserInternal.HISTORY_PROJECTION,
                    "visits != 0 AND date > ?", new String[] { String.valueOf(lastClearTime) }, null, null, "visits DESC", String.valueOf(WidgetConstants.MAX_WEBSITES_ITEM_COUNT));
            
            loadDataByCursor(cursor);
      
        } catch (SQLiteException ex) {
            Log.e(TAG, "error", ex);
        } finally {
            // Closing in finally releases the cursor and the database on both the success path and
            // the exception path.
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
    }
    
    /**
     * Rebuilds the list from scratch. For each row it prefers the touch icon over the favicon and
     * decodes whichever non-empty blob it finds first.
     */
    private void loadDataByCursor(Cursor cursor) {
        cachedWebSites.clear();
        // Toggles only on rows that have no icon blob, so icon-less sites alternate between the
        // two default images. The first gets true, the second false, the third true again,
        // whatever rows with icons lie between them.
        boolean useFirstDefault = false;
        
        // With an empty cursor getCount is 0, so the loop body never runs.
        cursor.moveToFirst();
        for(int i = 0; i < cursor.getCount(); i++) {
            // Column positions within BrowserInternal.HISTORY_PROJECTION
            String title = cursor.getString(5);
            String url = cursor.getString(1);
            byte[] dataFavicon = cursor.getBlob(6);
            byte[] dataTouchIcon = cursor.getBlob(cursor.getColumnIndex("touch_icon"));
            Bitmap thumb = null;
            
            // If decoding fails, decodeByteArray returns null, so thumb stays null and the flag is
            // not toggled for that row.
            if (dataTouchIcon != null && dataTouchIcon.length != 0) {
                thumb = BitmapFactory.decodeByteArray(dataTouchIcon, 0, dataTouchIcon.length);
            } else if (dataFavicon != null && dataFavicon.length != 0){
                thumb = BitmapFactory.decodeByteArray(dataFavicon, 0, dataFavicon.length);
            } else {
                if (useFirstDefault == false){
                    useFirstDefault = true;
                } else {
                    useFirstDefault = false;
                }
            }
            
            // Rows without a title or URL are skipped, but they still toggle the flag above and
            // still advance the cursor.
            if (title != null && url != null) {
                cachedWebSites.add(new WebSiteItemData(title, url, thumb, useFirstDefault));
            }
            
            cursor.moveToNext();
        }
    }
    
    public static class WebSiteItemData {
        public Bitmap Thumb;
        public String Url;
        public String Title;
        public boolean UseFirstDefaultIfNoThumb;
        
        public WebSiteItemData(String title, String url, Bitmap thumb, boolean useFirstDefault) {
            Thumb = thumb;
            Url = url;
            Title = title.replaceAll("^\\w+://", "").replaceAll("www.", "");
            UseFirstDefaultIfNoThumb = useFirstDefault;
        }
    }
}
