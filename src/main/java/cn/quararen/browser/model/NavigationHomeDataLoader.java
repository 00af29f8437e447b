/*
 * Builds the tiles for the navigation home page from bookmarks in the one-click system folder, up
 * to a maximum count. initialize turns each bookmark row into a ThumbnailData with a title, target
 * URL and image source. It then adds up to two built-in tiles while there is room. The list is
 * cached: getThumbnailList rebuilds it only after forceReload clears the flag, and it reuses the
 * count and activity kept from the last successful initialize.
 */
package cn.quararen.browser.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.PatternsInternal;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.util.LanguageUtil;

import java.io.File;
import java.util.ArrayList;

public final class NavigationHomeDataLoader {

	/**
	 * One home-page tile. thumbnailPath holds an asset URL or an absolute file path. It stays null
	 * when no image file exists yet, and then loadingInProgress is true.
	 */
	public static class ThumbnailData {
		public String url;
		public String title;
		public String thumbnailPath;
		public boolean loadingInProgress;
	}
	
	private static final String LOG_TAG = "browser/NavigationHomeDataLoader";

    /**
     * Rebuilds through initialize only when the flag is clear, so an initialize that failed is
     * tried again here. Otherwise it returns the cached list itself, not a copy.
     */
    public ArrayList<ThumbnailData> getThumbnailList() {
    	if (!_initialized) {
    		initialize(_maxCount, _context);
    	}
        return _thumbnailInfo;
    }
    
    public void log(String msg) {
    	Log.v(LOG_TAG, "javascript: " + msg);
    }
    
    public void forceReload() {
    	_initialized = false;
    }

    /**
     * Returns true at once if the list is already built. Returns false on a query or column error
     * and leaves the flag clear, so a later call tries again.
     */
    public boolean initialize(int maxcount, QuaraRenBrowserActivity context) {
    	if (_initialized) {
    		return true;
    	}
    	int counter = 0;
    	_context = context;
        String bookmarkSortOrder = "position DESC";
        int folderId = BrowserHistoryDataProvider.getOneClickSystemFolderId(_context.getContentResolver());
        // Selects only the bookmark rows of that folder, with the highest position first because
        // of the sort order above.
        String selectionStr = String.format("%s='%d' AND %s='1'",
	        "folder_id", folderId, "bookmark");
        Cursor cursor = null;
        try {
            cursor = _context.managedQuery(BrowserHistoryDataProvider.HISTORY_URI, sColumns, selectionStr,
                    null, bookmarkSortOrder);
            // A fresh list replaces the old one before reading, so a null cursor gives an empty
            // list rather than stale tiles.
            _thumbnailInfo = new ArrayList<ThumbnailData>();
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    int bookmarkId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                    // A title that is empty or only whitespace falls back to the URL. In either
                    // case the text goes through stripUrl.
                    if (TextUtils.isEmpty(title) || 0 == TextUtils.getTrimmedLength(title)) {
                    	title = PatternsInternal.stripUrl(url);
                    } else {
                    	title = PatternsInternal.stripUrl(title);
                    }
                    
                    ThumbnailData aItem = new ThumbnailData();
                    aItem.url = url;
                    aItem.title = title;
                    aItem.loadingInProgress = false;
                    
                    // first, try to load it from preloaded first.
                    boolean isPreloaded = false;
                    BrowserDatabaseHelper.PreloadPicInfoList preloaded = BrowserDatabaseHelper.getPreloadPic(url);
                    // A preloaded entry wins over the bookmark row: its asset image, title and
                    // first URL replace the stored values.
                    if (preloaded != null) {
                    	// load from preloaded
                        aItem.thumbnailPath = "file:///android_asset/images/" + preloaded.PicFileName;
                        aItem.title = preloaded.Title;
                        aItem.url = preloaded.Urls[0];
                        isPreloaded = true;
                    }
                    
                    if (!isPreloaded) {
                    	File thumbnailFileName = ThumbnailStorageManager.getStorageFile(
                                _context.getApplicationContext(), bookmarkId);
                        // The stored thumbnail file is keyed by bookmark id. When the file is
                        // missing, the tile is flagged as loading and thumbnailPath stays null.
                        if (thumbnailFileName.exists()) {
                            aItem.thumbnailPath = thumbnailFileName.getAbsoluteFile().toString();
                        } else {
                        	aItem.loadingInProgress = true;
                        }
                    }
                    _thumbnailInfo.add(aItem);
                    
                    counter++;
                    // Stops once maxcount rows are taken, so with maxcount 8 the ninth row is
                    // never read.
                    if (counter >= maxcount) {
                    	break;
                    }
                }
	        _context.stopManagingCursor(cursor);
	        cursor.close();
            }
        } catch(IllegalArgumentException e) {
            Log.e(LOG_TAG, "Found error from bookmark accesses: " + e);
            return false;
        } catch(SQLiteException e) {
            Log.e(LOG_TAG, "Found error from bookmark accesses: " + e);
            return false;
        }
        
        // add the music download thumbnail
        if (_thumbnailInfo.size() <= (maxcount - 1)
        		&& !LanguageUtil.isInternationalVersion()) {
        	ThumbnailData musicItem = new ThumbnailData();
        	musicItem.url = "quararen:launchMusic";
        	musicItem.title = _context.getString(R.string.homepage_music_download);
        	musicItem.thumbnailPath = "file:///android_asset/images/music-r.gif";
        	_thumbnailInfo.add(musicItem);
        }
        
        // add the reader thumbnail.
        if (_thumbnailInfo.size() <= (maxcount - 1)
        		&& !LanguageUtil.isInternationalVersion()) {
        	ThumbnailData readerItem = new ThumbnailData();
        	readerItem.url = "quararen:launchReader";
        	readerItem.title = _context.getString(R.string.menu_rss);
        	readerItem.thumbnailPath = "file:///android_asset/images/reader.png";
        	_thumbnailInfo.add(readerItem);
        }
        _initialized = true;
        // Stored only on success, so forceReload rebuilds with the last count that worked.
        _maxCount = maxcount;

        return true;
    }
    
    private ArrayList<ThumbnailData> _thumbnailInfo = new ArrayList<ThumbnailData>();
    private static final String[] sColumns = new String[] {
        "_id", // 0
        "url", // 1
        "title" // 2
    };
	private QuaraRenBrowserActivity _context;
	private boolean _initialized = false;
	private int _maxCount;
}
