/*
 * Serves two SQLite tables, rssfeed and rssitem, through a content provider under the
 * quararen_browser_rss authority. Each call matches the URI against four patterns, a whole table
 * or one numeric row, and picks the table from that match. For single-row URIs the caller's where
 * clause is replaced by the result of ContentProviderUtil.fixIdQueryUri before it runs. onCreate
 * must run first, because it builds the shared helper that query, insert, update and delete open
 * their database from, while bulkInsert opens its own helper inside one transaction.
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

import cn.quararen.common.ContentProviderUtil;

public class RssFeedsContentProvider extends ContentProvider {
	public static final Uri RSS_FEED_URI = Uri.parse("content://quararen_browser_rss/rssfeed");
	public static final Uri RSS_ITEM_URI = Uri.parse("content://quararen_browser_rss/rssitem");
	
	/**
	 * Match codes: feeds use 0 and 1 and items use 10 and 11, so each table's whole-table code and
	 * single-row code stay distinct.
	 */
	private static final int URI_MATCH_RSS_FEED = 0;
	private static final int URI_MATCH_RSS_FEED_ID = URI_MATCH_RSS_FEED + 1;
	private static final int URI_MATCH_RSS_ITEM = URI_MATCH_RSS_FEED + 10;
	private static final int URI_MATCH_RSS_ITEM_ID = URI_MATCH_RSS_ITEM + 1;
	private static final UriMatcher URI_MATCHER = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		URI_MATCHER.addURI("quararen_browser_rss",
				"rssfeed", URI_MATCH_RSS_FEED);
		URI_MATCHER.addURI("quararen_browser_rss",
				"rssfeed/#", URI_MATCH_RSS_FEED_ID);
		URI_MATCHER.addURI("quararen_browser_rss",
				"rssitem", URI_MATCH_RSS_ITEM);
		URI_MATCHER.addURI("quararen_browser_rss",
				"rssitem/#", URI_MATCH_RSS_ITEM_ID);
	}
	/**
	 * Set in onCreate and null before it, so every method except bulkInsert depends on onCreate
	 * having run.
	 */
	private RSSDatabaseHelper.DbHelper mOpenHelper;
	
	/**
	 * Returns the number of rows deleted. A SQLiteException is logged and 0 is returned, but the
	 * IllegalArgumentException for an unknown URI is not caught and reaches the caller.
	 */
	@Override
	public int delete(Uri url, String where, String[] whereArgs) {
		int count = 0;
		try{
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			int match = URI_MATCHER.match(url);
			if (match == UriMatcher.NO_MATCH)
				throw new IllegalArgumentException("Unknown URL");
			boolean containID = false;
			if (match == URI_MATCH_RSS_FEED_ID || match == URI_MATCH_RSS_ITEM_ID) {
				containID = true;
			}
			if (containID) {
				where = ContentProviderUtil.fixIdQueryUri(url,where);
			}
			ContentResolver cr = getContext().getContentResolver();
			switch (match) {
			case URI_MATCH_RSS_FEED:
			case URI_MATCH_RSS_FEED_ID:
				count = db.delete("rssfeed", where, whereArgs);
				break;
			case URI_MATCH_RSS_ITEM:
			case URI_MATCH_RSS_ITEM_ID:
				count = db.delete("rssitem", where, whereArgs);
				break;
			default:
				break;
			}
			// Observers of the requested URI are notified even when no row was deleted.
			cr.notifyChange(url, null);
		}catch(SQLiteException e){
			Log.e("RssFeedsContentProvider delete","error",e);
		}
		return count;
	}

	/**
	 * Whole-table URIs report a cursor.dir type and single-row URIs a cursor.item type; any other
	 * URI throws.
	 */
	@Override
	public String getType(Uri uri) {
		String result = "";
		int m = URI_MATCHER.match(uri);
		switch (m) {
		case URI_MATCH_RSS_FEED:
			result = "vnd.android.cursor.dir/rssfeed";
			break;
		case URI_MATCH_RSS_FEED_ID:
			result = "vnd.android.cursor.item/rssfeed";
			break;
		case URI_MATCH_RSS_ITEM:
			result = "vnd.android.cursor.dir/rssitem";
			break;
		case URI_MATCH_RSS_ITEM_ID:
			result = "vnd.android.cursor.item/rssitem";
			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
		return result;
	}

	/**
	 * Only whole-table URIs are accepted, so a URI ending in an id throws. The second insert
	 * argument lets an empty ContentValues still create a row. A failed insert returns -1, which
	 * leaves result null and skips the notification.
	 */
	@Override
	public Uri insert(Uri url, ContentValues initialValues) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int match = URI_MATCHER.match(url);
		Uri result = null;
		long rowID = 0;
		switch (match) {
		case URI_MATCH_RSS_FEED:
			rowID = db.insert("rssfeed",
					"url", initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(RSS_FEED_URI, rowID);
			}
			break;
		case URI_MATCH_RSS_ITEM:
			rowID = db.insert("rssitem",
					"title", initialValues);
			if (rowID > 0) {
				result = ContentUris.withAppendedId(RSS_ITEM_URI, rowID);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URL");
		}
		if (result != null) {
			getContext().getContentResolver().notifyChange(result, null);
		}
		return result;
	}

	/**
	 * All inserts share one transaction on a separately opened helper. ret counts only rows given
	 * a positive id, so three values with one failing insert return 2. Observers are notified
	 * once, on the collection URI.
	 */
	@Override
	public int bulkInsert(Uri url, ContentValues[] values){
		RSSDatabaseHelper.DbHelper bulkActionOpenHelper = new RSSDatabaseHelper.DbHelper(getContext());        
		SQLiteDatabase db = bulkActionOpenHelper.getWritableDatabase();
		db.beginTransaction();
		int ret = 0;
		try{
			int match = URI_MATCHER.match(url);
			long rowID = 0;
			switch(match) {
	        case URI_MATCH_RSS_FEED:
	            for(int i = 0; i < values.length; i++){
	                rowID = db.insert("rssfeed", "url", values[i]);
	                if(rowID > 0)ret++;
	            }
	            break;
	        case URI_MATCH_RSS_ITEM:
	            for(int i = 0; i < values.length; i++){
	                rowID = db.insert("rssitem", "title", values[i]);
	                if(rowID > 0)ret++;
	            }
	            break;
	        default:
	            throw new IllegalArgumentException("Unknown URL");
			}
			getContext().getContentResolver().notifyChange(url, null);	
		}finally{
			// The transaction is marked successful here in the finally block, so rows inserted
			// before an exception are committed.
			db.setTransactionSuccessful();
			db.endTransaction();
			// Only the bulk helper and its database are closed; mOpenHelper stays open for the
			// other methods.
			db.close();
			bulkActionOpenHelper.close();
		}
		return ret;
	}
	@Override
	public boolean onCreate() {
		mOpenHelper = new RSSDatabaseHelper.DbHelper(getContext());
		return true;
	}

	/**
	 * Unlike the write methods, an unknown URI returns null instead of throwing.
	 */
	@Override
	public Cursor query(Uri url, String[] projectionIn, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor c = null;
		int match = URI_MATCHER.match(url);
		if (match == UriMatcher.NO_MATCH)
			return null;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		String[] projection = null;
		// A given projection gets an _id column appended, so ["title","url"] becomes
		// ["title","url","_id AS _id"]. A null or empty projection stays null, which selects every
		// column.
		if (projectionIn != null && projectionIn.length > 0) {
			projection = new String[projectionIn.length + 1];
			System.arraycopy(projectionIn, 0, projection, 0, projectionIn.length);
			projection[projectionIn.length] = "_id AS _id";
		}
		boolean containID = false;
		if (match == URI_MATCH_RSS_FEED_ID || match == URI_MATCH_RSS_ITEM_ID) {
			containID = true;
		}
		if (containID) {
			selection = ContentProviderUtil.fixIdQueryUri(url, selection);
		}
		switch (match) {
		case URI_MATCH_RSS_FEED_ID:
		case URI_MATCH_RSS_FEED:
			c = db.query("rssfeed", projection, selection,
					selectionArgs, null, null, sortOrder, null);
			break;
		case URI_MATCH_RSS_ITEM_ID:
		case URI_MATCH_RSS_ITEM:
			c = db.query("rssitem", projection, selection,
					selectionArgs, null, null, sortOrder, null);
			break;
		}
		if (c != null) {
			// Tell the cursor to listen for changes to the query so
			// it can notify us if anything changes in our result set.
			c.setNotificationUri(getContext().getContentResolver(),url);
		}
		return c;
	}
	/**
	 * Returns the number of rows changed, or -1 if a SQLiteException was logged.
	 */
	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		int ret = -1;
		try{
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			int match = URI_MATCHER.match(url);
			if (match == UriMatcher.NO_MATCH)
				throw new IllegalArgumentException("Unknown URL");
			boolean containID = false;
			if (match == URI_MATCH_RSS_FEED_ID || match == URI_MATCH_RSS_ITEM_ID) {
				containID = true;
			}
			if (containID) {
				where = ContentProviderUtil.fixIdQueryUri(url,where);
			}
			ContentResolver cr = getContext().getContentResolver();
			switch (match) {
			case URI_MATCH_RSS_FEED:
			case URI_MATCH_RSS_FEED_ID:
				ret = db.update("rssfeed", values, where, whereArgs);
				break;
			case URI_MATCH_RSS_ITEM:
			case URI_MATCH_RSS_ITEM_ID:
				ret = db.update("rssitem", values, where, whereArgs);
				break;
			}
			// Observers are notified on the given URI, whether or not any row changed.
			cr.notifyChange(url, null);
		}catch(SQLiteException e){
			Log.e("RssFeedsContentProvider delete","error",e);
		}
		return ret;
	};
}
