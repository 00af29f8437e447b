/*
 * Static helpers that read and write the browser's history and bookmark rows, either through a
 * ContentResolver on BrowserHistoryDataProvider.HISTORY_URI or directly on an SQLiteDatabase. The
 * visit-recording methods skip URLs that QuaraRenProtocolUrlMapper maps to an internal URL. They
 * look up an existing row with BrowserInternal.getVisitedLike and either update it or insert a new
 * one. Titles that are missing or equal to the URL are replaced by getSpecialUrlTitle. Favicon
 * updates run on an AsyncTask and reuse the same query-insensitive bookmark lookup.
 */
package cn.quararen.browser.api_v8;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.QuaraRenProtocolUrlMapper;
import cn.quararen.browser.util.QuaraRenWebViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;

public class BrowserBookmarksAdapter {
	
	private static final String LOGTAG = "browser/api_v8/BrowserBookmarksAdapter";
	
	public static Cursor queryBookmarksForUrl(ContentResolver cr, String originalUrl, String url, boolean onlyRealBookmarks) {
		Cursor query = null;
        if (cr != null && url != null) {
            if (originalUrl == null) {
                originalUrl = url;
            }
            // The stripped form must be taken before originalUrl is overwritten with its
            // "?"-suffixed pattern.
            String originalUrlNoQuery = removeQuery(originalUrl);
            url = removeQuery(url);
            originalUrl = originalUrlNoQuery + "?";
            String whereClause = "url == ? OR url == ? OR url LIKE ? || '%' OR url LIKE ? || '%'";
            String[] selectionArgs = { originalUrlNoQuery, url, originalUrl, url + "?" };
            if (onlyRealBookmarks) {
                // The parentheses keep all four OR alternatives inside the bookmark filter.
                whereClause = "(" + whereClause + ") AND bookmark == 1";
            }
            String[] projection = { "_id" };
            query = cr.query(BrowserHistoryDataProvider.HISTORY_URI, projection, whereClause,
                    selectionArgs, null);
        }
        return query;
	}
	
	public static void updateBookmarkFavicon(ContentResolver cr, String originalUrl, String url, final Bitmap favicon) {
		updateBookmarkFavicon(cr, originalUrl, url, favicon, true);
	}
	
	/**
	 * Does the lookup and writes on a background thread and returns at once. If any row matches,
	 * favicon must be non-null, because it is compressed before the update loop.
	 */
	public static void updateBookmarkFavicon(final ContentResolver cr, final String originalUrl, final String url, final Bitmap favicon, final boolean onlyRealBookmarks) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... arg0) {
				Log.d(LOGTAG, "updateBookmarkFavicon: " + url);
	        	Cursor c = queryBookmarksForUrl(cr, originalUrl, url, onlyRealBookmarks);
	            if (c != null) {
	                if (c.moveToFirst()) {
	                    ContentValues values = new ContentValues();
	                    ByteArrayOutputStream os = new ByteArrayOutputStream();
	                    // The PNG bytes are produced once and written to every matching row.
	                    favicon.compress(Bitmap.CompressFormat.PNG, 100, os);
	                    values.put("favicon", os.toByteArray());
	                    do {
	                    	// Column 0 is _id, since the query projects only that column.
	                    	cr.update(ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI, c.getInt(0)), values, null, null);
	                    } while (c.moveToNext());
	                }
	                c.close();
	            }
	            
	            return null;
			}

        	
        }.execute();
	}
	
	 /**
     * @param url A url to remove the query part of
     * @return url without the query part
     */
    private static String removeQuery(String url) {
        if (url == null) {
            return null;
        }

        // Only the first '?' counts, so "a?b?c" becomes "a"; a null URL comes back as null.
        int index = url.indexOf('?');
        if (index != -1) {
            return url.substring(0, index);
        }

        return url;
    }
    
    private static String getSpecialUrlTitle(String url) {
    	if (TextUtils.isEmpty(url)) {
    		return url;
    	}
    	
    	final String googleSearch = "http://www.google.com/m?q=";
    	
    	if (url.startsWith(googleSearch)) {
    		String encodedTitle = url.substring(googleSearch.length());
    		try {
				return URLDecoder.decode(encodedTitle, "UTF-8") + " - Google";
			} catch (UnsupportedEncodingException e) {
				Log.e(LOGTAG, "error", e);
			}
    	}
    	
    	return url;
    }
    
    /**
     * Same visit logic as updateVisitedHistory, but written straight to the "history" table of db.
     * It does not truncate history, validate titles or return a row id.
     */
    public static final void importVisitedHistory(SQLiteDatabase db, String urlStr, String title, boolean real, int type) {
    	if (!TextUtils.isEmpty(QuaraRenProtocolUrlMapper.getMappedQuaraRenUrl(urlStr))) {
            //don't store internal URLs in the history.
            return;
        }
    	
    	if (TextUtils.isEmpty(title) || urlStr.equals(title)) {
    		title = getSpecialUrlTitle(urlStr);
    	}
    	
    	Log.d(LOGTAG, "updateVisitedHistory: " + urlStr);
    	long now = new Date().getTime();
    	Cursor c = null;
    	try {
    		c = BrowserInternal.getVisitedLike(db, urlStr);

    		// A null cursor means no lookup happened, so nothing is recorded.
    		if (c == null) {
    			return;
    		}

    		if (c.moveToFirst()) {
///visited 
    			ContentValues map = new ContentValues();
    			if (!TextUtils.isEmpty(title)) {
    				map.put("title", title);
    			}
    			// A real visit increments the stored count. Any other visit leaves the count alone
    			// and marks the row user_entered; the date and mode are refreshed either way.
    			if (real) {
    				map.put("visits", 
    						c.getInt(c.getColumnIndex("visits")) + 1);
    			} else {
    				map.put("user_entered", 1);
    			}
    			map.put("date", now);
    			map.put("mode", type);
    			String[] params = new String[] { Integer.valueOf(c.getInt(0))
    					.toString() };

    			db.update("history", map, "_id = ?", new String[]{String.valueOf(c.getInt(0))});

    		} else {
///notvisited
    			ContentValues map = new ContentValues();
    			// A new row starts with 1 visit for a real visit, or with 0 visits and
    			// user_entered set otherwise. The bookmark flag is 0, and an empty title falls
    			// back to the URL.
    			int visits = real ? 1 : 0;
    			boolean userEntereced = !real;
    			map.put("url", urlStr);
    			map.put("visits", visits);
    			map.put("date", now);
    			map.put("bookmark", 0);
    			if (!TextUtils.isEmpty(title)) {
    				map.put("title", title);
    			} else {
    				map.put("title", urlStr);
    			}
    			map.put("created", 0);
    			map.put("user_entered", userEntereced ? 1 : 0);
    			map.put("mode", type);
    			// "url" is the null-column hack, so insert still has a column to name if map were
    			// empty.
    			db.insert("history", "url", map);
    		}
    		
    	} catch (IllegalStateException e) {
    		// The failure is only logged; the finally block still closes the cursor.
    		Log.e(LOGTAG, "updateVisitedHistory", e);
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    	
    	
    }
    
    /**
     * Looks only at rows whose url equals uri exactly, and reads the bookmark flag of the first
     * such row. Returns false when there is no row or the cursor is null; context must be
     * non-null.
     */
    public static boolean isBookmark(String uri, final Context context) {
        final String[] columns = new String[] {
            "_id",
            "bookmark"
        };
        final String selection = "url=?";
		Cursor cr = null;
		boolean bookmark = false;
		try {
			cr = (context.getContentResolver()).query(BrowserHistoryDataProvider.HISTORY_URI, columns, selection, new String[] { uri }, null);
			if (cr != null && cr.moveToFirst()) {
	            final int bmkIdx = cr.getInt(cr.getColumnIndexOrThrow("bookmark"));
	            if (bmkIdx == 1) {
	            	bookmark = true;
	            }
			}
		} finally {
			if (cr != null) {
				cr.close();
			}
		}
       		
        
		return bookmark;
    }
    /**
     * Updates the history database.
     * @param cr ContentResolver used to update the history table.
     * @param url URL being visited.
     * @param title Title of the page being visited.
     * @param real If true, this is an actual visit, and we should increment
     *             the number of visits.
     */
    public static final long updateVisitedHistory(Context context, ContentResolver cr, String urlStr, final String realTitle, boolean real, int type) {
    	if (!TextUtils.isEmpty(QuaraRenProtocolUrlMapper.getMappedQuaraRenUrl(urlStr))) {
            //don't store internal URLs in the history.
            return -1;
        }
    	
    	String title;
    	if (TextUtils.isEmpty(realTitle) || urlStr.equals(realTitle)) {
    		title = getSpecialUrlTitle(urlStr);
    	} else {
    		title = realTitle;
    	}
    	Log.d(LOGTAG, "updateVisitedHistory: " + urlStr);
    	long now = new Date().getTime();
    	Cursor c = null;
    	long lastInsertRowId = -1;
    	try {
    		c = BrowserInternal.getVisitedLike(cr, urlStr);

    		if (c == null) {
    			return lastInsertRowId;
    		}

    		if (c.moveToFirst()) {
///visited 
    			ContentValues map = new ContentValues();
    			// On an existing row the title is only overwritten when QuaraRenWebViewUtils
    			// accepts it, so a stored title is kept over a rejected one.
    			if (!TextUtils.isEmpty(title) && QuaraRenWebViewUtils.isValidTitle(context, title)) {
    				map.put("title", title);
    			}
    			if (real) {
    				map.put("visits", 
    						c.getInt(c.getColumnIndex("visits")) + 1);
    			} else {
    				map.put("user_entered", 1);
    			}
    			map.put("date", now);
    			map.put("mode", type);
    			String[] params = new String[] { Integer.valueOf(c.getInt(0))
    					.toString() };
    			cr.update(BrowserHistoryDataProvider.HISTORY_URI, map, "_id = ?", params);
    			// For an existing row the "last insert" id is the id of the updated row.
    			lastInsertRowId = c.getInt(0);

    		} else {
///notvisited
    			
    			//truncate history
    			BrowserHistoryDataProvider.truncateHistory(cr);
    					
    			ContentValues map = new ContentValues();
    			int visits = real ? 1 : 0;
    			boolean userEntereced = !real;
    			map.put("url", urlStr);
    			map.put("visits", visits);
    			map.put("date", now);
    			map.put("bookmark", 0);
    			if (!TextUtils.isEmpty(title)) {
    				map.put("title", title);
    			} else {
    				map.put("title", urlStr);
    			}
    			map.put("created", 0);
    			map.put("user_entered", userEntereced ? 1 : 0);
    			map.put("mode", type);
    			// The insert yields a row URI rather than an id, so that row is re-queried and its
    			// first projected column is read as the id.
    			Uri uri = cr.insert(BrowserHistoryDataProvider.HISTORY_URI, map);
    			if (uri != null) {
    				Cursor newCursor = cr.query(uri, BrowserInternal.HISTORY_PROJECTION,
    						null, null, null);
    				if (newCursor != null && newCursor.moveToFirst()) {
    					lastInsertRowId = newCursor.getInt(0);
    				}
    				// The cursor is closed here because the outer finally only closes c.
    				if (newCursor != null && !newCursor.isClosed()) {
    					newCursor.close();
    				}
    			}

    		}

    		
    	} catch (IllegalStateException e) {
    		Log.e(LOGTAG, "updateVisitedHistory", e);
    	} catch (SQLiteException e) {
    		Log.e(LOGTAG, "updateVisitedHistoryTitle", e);
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    	
    	return lastInsertRowId;
    }
    
    /**
     * Sets the given title on visited history entries matching the url whose title is empty or equal to their url.
     * @param cr The ContentResolver used to update the database
     * @param urlStr The url to lookup in the visited history database.
     * @param title The title to store for the url.
     */
    public static void updateVisitedHistoryTitle(ContentResolver cr, String urlStr,
            String title) {
    	if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(urlStr)) {

    		//don't store internal URLs in the history.
    		if (!TextUtils.isEmpty(QuaraRenProtocolUrlMapper.getMappedQuaraRenUrl(urlStr)))
    			return;

    		// The outer check already guarantees a non-empty title, so only a title equal to the
    		// URL is replaced by the special title.
    		if (TextUtils.isEmpty(title) || urlStr.equals(title)) {
    			title = getSpecialUrlTitle(urlStr);
    		} 
    		
    		Cursor c = null;
    		try {
    			c = BrowserInternal.getVisitedLike(cr, urlStr);

    			if (c == null) {
    				return;
    			}

    			Log.d(LOGTAG, String.format("updateVisitedHistoryTitle: %s. Title: %s. Hit: %d", urlStr, title, c.getCount()));
    			// Starting from the cursor's initial position, moveToNext visits every matched
    			// row. Rows whose title is empty or equals their URL, ignoring case, get the new
    			// title; rows with any other title are left as they are.
    			while (c.moveToNext()) {
    				final String oldtitle = c.getString(c.getColumnIndex("title"));
    				final String oldurl = c.getString(c.getColumnIndex("url"));
    				if (TextUtils.isEmpty(oldtitle) || oldtitle.equalsIgnoreCase(oldurl)) {
						ContentValues map = new ContentValues();
						map.put("title", title);
						String[] params = new String[] { Integer.valueOf(c.getInt(0))
								.toString() };
						cr.update(BrowserHistoryDataProvider.HISTORY_URI, map, "_id = ?", params);
    				}
    			}
    			
    		} catch (IllegalStateException e) {
    			Log.e(LOGTAG, "updateVisitedHistoryTitle", e);
    		} catch (SQLiteException e) {
    			Log.e(LOGTAG, "updateVisitedHistoryTitle", e);
    		} finally {
    			if (c != null) {
    				c.close();
    			}
    		}                                                               
    	}
    }
    
    /**
     * Removes the first "client=ms-" parameter from URLs containing ".google.", provided it is not
     * at index 0. "...?q=x&client=ms-a&hl=en" becomes "...?q=x&hl=en", dropping the parameter and
     * its trailing '&'. When it is last, "...?q=x&client=ms-a" becomes "...?q=x", cutting from the
     * separator before it. Null or empty input is returned as is.
     */
    public static String fixHistoryUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            //strip the "client=ms-..." parameter from Google urls
            if (url.indexOf("client=ms-") > 0 && url.contains(".google.")) {
                int startIdx = url.indexOf("client=ms-");
                int endIdx = url.indexOf('&', startIdx);
                if (endIdx > 0) {
                    url = url.substring(0, startIdx) + url.substring(endIdx + 1);
                } else {
                    url = url.substring(0, startIdx - 1);
                }
            }
        }
        return url;
    }
    
	
}
