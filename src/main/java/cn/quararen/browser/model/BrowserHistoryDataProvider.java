/*
 * Exposes three SQLite tables, history, folder and topsite, through a content provider. A bare
 * path addresses a whole table and a path ending in a number addresses one row by _id. Each of
 * query, insert, update and delete maps the URI to a match code, narrows the selection for id
 * URIs, and runs the operation on the database opened in onCreate. Write methods then notify
 * observers of the URI. Inserts and updates of history and topsite rows also fill searchable_url
 * and searchable_keywords, derived from url and title. Static helpers trim old history, reduce a
 * URL to a searchable host, and look up a cached system folder id.
 */
package cn.quararen.browser.model;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import cn.quararen.browser.api_v8.PatternsInternal;
import cn.quararen.common.ContentProviderUtil;

import java.util.regex.PatternSyntaxException;

public class BrowserHistoryDataProvider extends ContentProvider {
	
	private static final String LOGTAG = "browser/BrowserHistoryDataProvider";
	
	private static final int URI_MATCH_HISTORY = 0;
	private static final int URI_MATCH_HISTORY_ID = 1;
	private static final int URI_MATCH_FOLDER = 10;
	private static final int URI_MATCH_FOLDER_ID = 11;
	private static final int URI_MATCH_TOPSITE = 100;
	private static final int URI_MATCH_TOPSITE_ID = 101;
	public static final Uri HISTORY_URI = Uri.parse("content://quararen_browser_history/history");
	public static final Uri FOLDER_URI = Uri.parse("content://quararen_browser_history/folder");
	public static final Uri TOPSITE_URI = Uri.parse("content://quararen_browser_history/topsite");
	/**
	 * -1 is the code match returns for a URI that fits none of the patterns below, and delete,
	 * query and update reject it with IllegalArgumentException.
	 */
	private static final UriMatcher URI_MATCHER = new UriMatcher(-1);

	public BrowserHistoryDataProvider() {
		super();
	}

	static {
		URI_MATCHER.addURI("quararen_browser_history", "history", URI_MATCH_HISTORY);
		// # matches only a numeric segment, so history/12 gives the id code while history/abc
		// matches nothing.
		URI_MATCHER.addURI("quararen_browser_history", "history/#", URI_MATCH_HISTORY_ID);
		URI_MATCHER.addURI("quararen_browser_history", "folder", URI_MATCH_FOLDER);
		URI_MATCHER.addURI("quararen_browser_history", "folder/#", URI_MATCH_FOLDER_ID);
		URI_MATCHER.addURI("quararen_browser_history", "topsite", URI_MATCH_TOPSITE);
		URI_MATCHER.addURI("quararen_browser_history", "topsite/#", URI_MATCH_TOPSITE_ID);
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		int count = 0;
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			int match = URI_MATCHER.match(url);
			if (match == -1) {
				throw new IllegalArgumentException("Unknown URL");
			}

			// For id URIs the where clause is passed through fixIdQueryUri together with the URI,
			// so the delete is limited by the row id the URI carries. The table code and the id
			// code of each table then share one case.
			boolean isIdQuery = match == URI_MATCH_HISTORY_ID
					|| match == URI_MATCH_FOLDER_ID
					|| match == URI_MATCH_TOPSITE_ID;
			if (isIdQuery) {
				where = ContentProviderUtil.fixIdQueryUri(url, where);
			}

			ContentResolver cr = getContext().getContentResolver();
			
			switch (match) {
			case URI_MATCH_HISTORY_ID:
			case URI_MATCH_HISTORY:
				count = db.delete("history", where, whereArgs);
				break;
			case URI_MATCH_FOLDER_ID:
			case URI_MATCH_FOLDER:
				count = db.delete("folder", where, whereArgs);
				break;
			case URI_MATCH_TOPSITE_ID:
			case URI_MATCH_TOPSITE:
				count = db.delete("topsite", where, whereArgs);
				break;
			}
			// Observers of the given URI are notified even when no row was deleted.
			cr.notifyChange(url, null);
		} catch (SQLiteException sq) {
			Log.e(LOGTAG, "error", sq);
			// A database error is logged and reported as zero rows deleted instead of being thrown
			// to the caller.
			count = 0;
		}
		return count;
	}

	@Override
	public String getType(Uri url) {
		int match = URI_MATCHER.match(url);
		String result = null;
		// Table URIs get a vnd.android.cursor.dir type and id URIs a vnd.android.cursor.item type,
		// following the Android cursor MIME convention.
		switch (match) {
		case URI_MATCH_HISTORY:
			result = "vnd.android.cursor.dir/bookmark";
			break;
		case URI_MATCH_HISTORY_ID:
			result = "vnd.android.cursor.item/bookmark";
			break;
		case URI_MATCH_FOLDER:
			result = "vnd.android.cursor.dir/bookmark_folder";
			break;
		case URI_MATCH_FOLDER_ID:
			result = "vnd.android.cursor.item/bookmark_folder";
			break;
		case URI_MATCH_TOPSITE:
			result = "vnd.android.cursor.dir/topsite";
			break;
		case URI_MATCH_TOPSITE_ID:
			result = "vnd.android.cursor.item/topsite";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
		return result;
	}

	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		Uri result = null;
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			int match = URI_MATCHER.match(url);
			// Only table URIs can be inserted into; an id URI falls through to default and throws.
			switch (match) {
			case URI_MATCH_HISTORY: {
				// The derived searchable columns are added to initialValues before the insert, so
				// the stored row always carries them alongside url and title.
				initialValues.put("searchable_url", getSearchable(initialValues.getAsString("url")));
				initialValues.put("searchable_keywords", QuaraRenUrlDataProvider.getSearchableKeywords(
	                    (String)initialValues.get("url"), (String)initialValues.get("title")));
				// If initialValues were otherwise empty, url is the column SQLite inserts as NULL.
				// insert returns -1 on failure, so only a positive row id produces a URI; for
				// example, row 7 gives HISTORY_URI with /7 appended.
				long rowID = db.insert("history", "url", initialValues);
				if (rowID > 0) {
					result = ContentUris.withAppendedId(HISTORY_URI, rowID);
				}
				break;
			}
			
			case URI_MATCH_FOLDER: {
				long rowID = db.insert("folder", "title", initialValues);
				if (rowID > 0) {
					result = ContentUris.withAppendedId(FOLDER_URI, rowID);
				}
				break;
			}
			case URI_MATCH_TOPSITE: {
				initialValues.put("searchable_url", getSearchable(initialValues.getAsString("url")));
				initialValues.put("searchable_keywords", QuaraRenUrlDataProvider.getSearchableKeywords(
	                    (String)initialValues.get("url"), (String)initialValues.get("title")));
				long rowID = db.insert("topsite", "url", initialValues);
				if (rowID > 0) {
					result = ContentUris.withAppendedId(TOPSITE_URI, rowID);
				}
				break;
			}
			default:
				throw new IllegalArgumentException("Unknown URL");
			}

			// Observers are notified with the new row's URI, and only when a row was actually
			// added.
			if (result != null)
				getContext().getContentResolver().notifyChange(result, null);
		} catch (SQLiteException sq) {
			Log.e(LOGTAG, "error", sq);
			result = null;
		}
		return result;
	}

	@Override
	public boolean onCreate() {
		// Every operation opens its database through this helper; the provider reports success
		// here without touching the database.
		mOpenHelper = new BrowserDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		try {
			int match = URI_MATCHER.match(url);
			if (match == -1) {
				throw new IllegalArgumentException("Unknown URL");
			}
			SQLiteDatabase db = mOpenHelper.getReadableDatabase();

			// When a projection is given, _id is appended so the cursor always has the id column;
			// for example, {url, title} becomes {url, title, _id AS _id}. A null or empty
			// projection stays null, which selects all columns.
			String[] projection = null;
			if (projectionIn != null && projectionIn.length > 0) {
				projection = new String[projectionIn.length + 1];
				System.arraycopy(projectionIn, 0, projection, 0,
						projectionIn.length);
				// add the _id here
				projection[projectionIn.length] = "_id AS _id";
			}

			boolean isIdQuery = match == URI_MATCH_HISTORY_ID
					|| match == URI_MATCH_FOLDER_ID
					|| match == URI_MATCH_TOPSITE_ID;
			if (isIdQuery) {
				selection = ContentProviderUtil.fixIdQueryUri(url, selection);
			}

			switch (match) {
			case URI_MATCH_HISTORY_ID:
			case URI_MATCH_HISTORY:
				c = db.query("history", projection, selection, selectionArgs, null,
						null, sortOrder, null);
				break;
			case URI_MATCH_FOLDER_ID:
			case URI_MATCH_FOLDER:
				c = db.query("folder", projection, selection, selectionArgs, null,
						null, sortOrder, null);
				break;
			case URI_MATCH_TOPSITE_ID:
			case URI_MATCH_TOPSITE:
				c = db.query("topsite", projection, selection, selectionArgs, null,
						null, sortOrder, null);
				break;
			}

			// Registering the request URI lets observers of this cursor hear the notifyChange
			// calls made by the write methods on that URI.
			c.setNotificationUri(getContext().getContentResolver(), url);
		} catch (SQLiteException sq) {
			Log.e(LOGTAG, "error", sq);
			c = null;
		}
		return c;
	}

	@Override
	public int update(Uri url, ContentValues values, String where,
			String[] whereArgs) {
		int ret = -1;
		try {
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();

			int match = URI_MATCHER.match(url);

			if (match == -1) {
				throw new IllegalArgumentException("Unknown URL");
			}

			boolean isIdQuery = match == URI_MATCH_HISTORY_ID
					|| match == URI_MATCH_FOLDER_ID || match == URI_MATCH_TOPSITE_ID;
			if (isIdQuery) {
				where = ContentProviderUtil.fixIdQueryUri(url, where);
			}

			ContentResolver cr = getContext().getContentResolver();

			switch (match) {
			case URI_MATCH_HISTORY_ID:
			case URI_MATCH_HISTORY:
			// When a url is updated we have to make sure the
			// searchable field is updated as well
				if(values.containsKey("url") || values.containsKey("title")) {
					String newurl = values.getAsString("url");
					String newtitle = values.getAsString("title");
					if(!values.containsKey("url") || !values.containsKey("title")) {
						Cursor cOld = query(url, new String[] {"url", "title"}, 
								where, whereArgs, null);
						if(cOld.moveToFirst()) {
							newurl = values.containsKey("url") ? newurl : cOld.getString(0);
							newtitle = values.containsKey("title") ? newtitle : cOld.getString(1);
						}
						cOld.close();
					}
					values.put("searchable_url", getSearchable(newurl));
					values.put("searchable_keywords", 
							QuaraRenUrlDataProvider.getSearchableKeywords(newurl, newtitle));
				}
				ret = db.update("history", values, where, whereArgs);
				break;
			case URI_MATCH_FOLDER_ID:
			case URI_MATCH_FOLDER:
				ret = db.update("folder", values, where, whereArgs);
				break;
			case URI_MATCH_TOPSITE_ID:
			case URI_MATCH_TOPSITE:
				// When a url is updated we have to make sure the
				// searchable field is updated as well
				if (match == URI_MATCH_TOPSITE_ID) {
					String newurl = values.getAsString("url");
					String newtitle = values.getAsString("title");
					if (!values.containsKey("url") || !values.containsKey("title")) {
						Cursor cOld = query(url, new String[] { "url", "title" },
								null, null, null);
						if (cOld.moveToFirst()) {
							newurl = values.containsKey("url") ? newurl : cOld
									.getString(0);
							newtitle = values.containsKey("title") ? newtitle
									: cOld.getString(1);
						}
						cOld.close();
					}
					values.put("searchable_url", getSearchable(newurl));
					values.put("searchable_keywords",
							QuaraRenUrlDataProvider.getSearchableKeywords(
									newurl, newtitle));
				}
				ret = db.update("topsite", values, where, whereArgs);
				break;
			}
			cr.notifyChange(url, null);
		} catch (SQLiteException sq) {
			Log.e(LOGTAG, "error", sq);
			// On a database error the result becomes 0 rows rather than the initial -1.
			ret = 0;
		}
		return ret;
	}

	private BrowserDatabaseHelper mOpenHelper;
	/**
	 * When at least this many non-bookmark history rows exist, truncateHistory deletes up to
	 * TRUNCATE_N_OLDEST of them.
	 */
	private static final int MAX_HISTORY_COUNT = 250; 
	private static final int TRUNCATE_N_OLDEST = 5;
	private static final int TRUNCATE_HISTORY_PROJECTION_ID_INDEX = 0;
	private static final String[] TRUNCATE_HISTORY_PROJECTION = new String[] {
			"_id", "date" };

	/**
	 * Non-bookmark rows are read sorted by date ascending, so the first cursor rows are the
	 * oldest, and each is deleted by its _id through the provider. With 250 rows, five are deleted
	 * leaving 245; with 249 rows nothing is removed. The loop stops early if the cursor runs out.
	 */
	public static final void truncateHistory(ContentResolver cr) {
		Cursor cursor = null;
		try {
			cursor = cr.query(HISTORY_URI, TRUNCATE_HISTORY_PROJECTION,
					"bookmark = 0", null, "date");
			if (cursor.moveToFirst() && cursor.getCount() >= MAX_HISTORY_COUNT) {
                for (int i = 0; i < TRUNCATE_N_OLDEST; i++) {
                    cr.delete(HISTORY_URI,
                    		"_id = " + cursor.getInt(TRUNCATE_HISTORY_PROJECTION_ID_INDEX), null);
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
			}
		} catch (IllegalStateException e) {
			Log.e(LOGTAG, "truncateHistory", e);
		} finally {
			if (cursor != null) cursor.close();
		}
	}
	
	public static String getSearchable(String full_url) {
		String searchable_url = "";
		if (full_url != null && !full_url.equals("") && 
				(full_url.regionMatches(true, 0, "http", 0, "http".length()) || 
						full_url.regionMatches(true, 0, "https", 0, "https".length()))) {
			try {
				// The host is the text after the first // up to the next /. A URL with no //
				// leaves pices one element long, so pices[1] throws IndexOutOfBoundsException; it
				// is caught below and the result stays empty.
				String[] pices = full_url.split("//");
				if (pices[1].contains("/")) {
					searchable_url = pices[1].split("/")[0];
				} else {
					searchable_url = pices[1];
				}
				
				if (PatternsInternal.IP_ADDRESS.matcher(searchable_url).matches()) return searchable_url;
				
				String[] elements = searchable_url.split("\\.");
				searchable_url = "";
				StringBuilder sb = new StringBuilder();

				int index = elements.length - 1;
				while (index >= 0 && 
						PatternsInternal.TOP_LEVEL_DOMAIN.matcher(elements[index]).matches()) {
					index--;
				}

				for (int i = 0; i <= index; i++) {
					sb.append(elements[i] + ".");
				}
				if (index >= 0) {
					searchable_url = sb.substring(0, sb.lastIndexOf("."));
				}
				
			} catch (PatternSyntaxException pse) {
				Log.d(LOGTAG, "splited string contains no '/' or '.'");
			} catch (IndexOutOfBoundsException iob) {
				Log.e(LOGTAG, "index out of bounds", iob);
			}
		}
		return searchable_url;
	}
	/**
	 * Holds the id of the first folder whose flags equal 1 for the life of the process. -1 means
	 * none has been found yet, so the query repeats on each call until such a folder exists.
	 */
	private static int sCachedOneClickSystemFolderId = -1;
	
	public static int getOneClickSystemFolderId(ContentResolver cr) {
		if (sCachedOneClickSystemFolderId >= 0) return sCachedOneClickSystemFolderId;
		final String sFlagsEquals = "flags=?";
		
		/* Search for system folder for OneClick: limit any duplication by only
		 * returning the _id of the first one
		 */
		Cursor c = cr.query(FOLDER_URI, new String[] { "_id" },
				sFlagsEquals, new String[] { String.valueOf(1) }, "_id");
		if (c != null && c.moveToFirst()) {
			sCachedOneClickSystemFolderId = c.getInt(0);
		}
		if (c != null) c.close();
		return sCachedOneClickSystemFolderId;
	}

	public static boolean isIllegalHistoryUrl(String url) {
        return url == null || url.length() == 0
                || url.startsWith("content://browser");
    }

}
