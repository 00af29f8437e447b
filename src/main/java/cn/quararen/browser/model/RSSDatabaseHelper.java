/*
 * Stores RSS feeds and their items through a content provider, and refreshes them by downloading
 * XML either from the feed's own address or from a reader server. A refresh builds a request URL
 * in getFeedUrl and fills an RSSFeed in downloadFeed using the parser and RSSFeedHandler. addFeed
 * or updateFeed then writes the feed row and passes the parsed items to insertFeedItems, which
 * inserts only items that hasItem cannot find. Reads go through getItem(Cursor) and queryItems,
 * which map item rows back into RSSItem objects. The nested DbHelper owns the table and column
 * names and the schema. updateFeed and deleteOldItems are static synchronized, so they share the
 * class lock; the other writers take no lock.
 */
package cn.quararen.browser.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.controller.QuaraRenMonitoringAgent;
import cn.quararen.browser.util.RSSUtil;
import cn.quararen.rssparser.util.DateTimeHelper;
import cn.quararen.common.Network;
import cn.quararen.common.UserInfo;
import cn.quararen.rssparser.BasicRssFeed;
import cn.quararen.rssparser.BasicRssFeedHandler;
import cn.quararen.rssparser.BasicRssItem;
import cn.quararen.rssparser.ParserWrapper;
import cn.quararen.common.SaxXmlParserWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSDatabaseHelper {
	private static final String LOG_TAG = "cn.quararen.browser.model";
	/**
	 * Filled by getFeedUrl in order: user id, mode ("simple" or "verbose"), URL-encoded feed
	 * address, since timestamp, DEFAULT_COUNT and before timestamp.
	 */
	private static final String SERVER_URL_GETFEED = "http://reader.example/clientaccess/v1/apis/reader/getfeed.php?uuid=%s&flag=%s&url=%s&since=%s&count=%s&before=%s";
	
	/**
	 * Only the user id is filled in by refreshHotItems; the interval parameter is fixed in the
	 * string.
	 */
	private static final String SERVER_URL_GETHOT = "http://reader.example/clientaccess/v1/apis/reader/gethotitems.php?uuid=%s&interval=43200";
	
	/**
	 * Filled by voteItem with the flag "on", the item's server id and the user id.
	 */
	private static final String SERVER_URL_VOTE = "http://reader.example/clientaccess/v1/apis/reader/voteitem.php?flag=%s&id=%s&uuid=%s";
	/**
	 * Upper bound on stored items that deleteOldItems keeps after its age-based pass.
	 */
	private static final int MAX_RESERVED_COUNT = 300;
	private static final Pattern URL_PROTOCOL_PATTERN = Pattern
			.compile("^\\w+://");
	/**
	 * Filled by refreshItem with the user id and the item's server id, for items of feeds not
	 * flagged as custom.
	 */
	private static final String SERVER_URL_GETITEM = "http://reader.example/clientaccess/v1/apis/reader/getitem.php?uuid=%s&id=%s";
	/**
	 * Sent as the count parameter of every getfeed request.
	 */
	private static int DEFAULT_COUNT = 25;

	/**
	 * Returns the enabled feeds (enable = "1") in _id order. When needUnreadItemAccount is set, it
	 * runs one extra count query per feed. A SQLException is logged and rethrown, and the cursor
	 * is closed in every case.
	 */
	public static List<RSSFeed> getFeedsWithoutItemDetails(Context context,
			boolean needUnreadItemAccount) throws SQLException {
		List<RSSFeed> feeds = new ArrayList<RSSFeed>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					RssFeedsContentProvider.RSS_FEED_URI, null,
					DbHelper.COLUMN_RSSFEED_ENABLE + "=?",
					new String[] { "1" }, "_id ASC");
			// On an empty cursor, isAfterLast is already true, so the loop is skipped and an empty
			// list is returned.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				RSSFeed feed = getFeedWithoutItemDetails(context, cursor, needUnreadItemAccount);
				if (feed != null){
					feeds.add(feed);
				}
				cursor.moveToNext();
			}

		} catch (SQLException ex) {
			Log.e(LOG_TAG, "couldn't get feeds from database", ex);
			throw ex;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return feeds;
	}

	/**
	 * Looks the feed up by primary key and returns null when no row matches; the cursor overload
	 * does the mapping while the cursor is still open.
	 */
	public static RSSFeed getFeedWithoutItemDetails(Context context, long feedId,
			boolean needUnreadItemAccount) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					RssFeedsContentProvider.RSS_FEED_URI, null,
					"_id=?",
					new String[] { Long.toString(feedId) }, null);
			if (!cursor.moveToFirst()) {
				return null;
			}
			
			return getFeedWithoutItemDetails(context, cursor, needUnreadItemAccount);

		} catch (SQLException ex) {
			Log.e(LOG_TAG, "couldn't get feed from database");
			throw ex;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Maps the row the cursor currently points at, so the caller must position the cursor first.
	 * Only a null cursor yields null.
	 */
	public static RSSFeed getFeedWithoutItemDetails(Context context, Cursor cursor,
			boolean needUnreadItemAccount) {
		if (cursor == null) {
			return null;
		}
		RSSFeed feed = new RSSFeed(cursor);
		
		if (needUnreadItemAccount){
			int unreadCount = getUnreadItemCount(context, feed.getId());
			feed.setUnreadItemCount(unreadCount);
		}
		return feed;
	}
	
	/**
	 * Counts the feed's items whose read value is 0 or less, the complement of getReadItems' read
	 * > 0. Only _id is projected because just the row count is used.
	 */
	public static int getUnreadItemCount(Context context, long feedid){
		Cursor cursor = null;
		try{
			cursor = context.getContentResolver().query(
					RssFeedsContentProvider.RSS_ITEM_URI,
					new String[]{"_id"},
					String.format("(%s=?) AND (%s<=0)", DbHelper.COLUMN_RSSITEM_FEED_ID,
							DbHelper.COLUMN_RSSITEM_READ),
					new String[]{String.valueOf(feedid)},
					null);
			return cursor.getCount();
		}finally{
			if (cursor != null){
				cursor.close();
			}
		}
	}

	/**
	 * Loads the feed row, then every item of that feed; maxItems -1 makes queryItems add no LIMIT.
	 */
	public static RSSFeed getFeed(Context context, long id) {
		RSSFeed feed = getFeedWithoutItemDetails(context, id, false);
		if (feed == null) {
			return null;
		}

		// get all items for the feed
		feed.setRSSItems(getItems(context, id, -1));
		return feed;

	}

	/**
	 * Finds a feed by its exact url. A SQLiteException is logged, not rethrown, so the caller gets
	 * null or a feed without items.
	 */
	public static RSSFeed getFeed(Context context, String url,
			boolean needItemDetails) {
		RSSFeed feed = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					RssFeedsContentProvider.RSS_FEED_URI, null,
					DbHelper.COLUMN_RSSFEED_URL + "=?", new String[] { url },
					null);
			if (!cursor.moveToFirst()) {
				return null;
			}

			feed = new RSSFeed(cursor);
			if (!needItemDetails) {
				return feed;
			}

			// The items are loaded by the _id of the matched row.
			long id = cursor.getLong(cursor
					.getColumnIndex("_id"));
			feed.setRSSItems(getItems(context, id, -1));
		} catch (SQLiteException ex) {
			Log.e(LOG_TAG, "couldn't get feed from database");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return feed;
	}

	/**
	 * Maps a feed onto feed-table columns. Missing title and refresh values are written as
	 * explicit NULLs so an update clears them.
	 */
	public static ContentValues getContentValues(RSSFeed feed) {
		ContentValues values = new ContentValues();
		values.put(DbHelper.COLUMN_RSSFEED_URL, feed.getUrl().toString());
		if (feed.getTitle() == null) {
			values.putNull(DbHelper.COLUMN_RSSFEED_TITLE);
		} else {
			values.put(DbHelper.COLUMN_RSSFEED_TITLE, feed.getTitle());
		}
		// Type 0 is stored as "rss" and any other value as "atom"; for example, type 1 gives
		// "atom".
		values.put(DbHelper.COLUMN_RSSFEED_TYPE, feed.getType() == 0 ? "rss" : "atom");
		if (feed.getRefresh() == null) {
			values.putNull(DbHelper.COLUMN_RSSFEED_REFRESH);
		} else {
			values.put(DbHelper.COLUMN_RSSFEED_REFRESH, feed.getRefresh());
		}
		values.put(DbHelper.COLUMN_RSSFEED_ENABLE,
				feed.isEnabled() ? DbHelper.ENABLE_ON : DbHelper.ENABLE_OFF);
		values.put(DbHelper.COLUMN_RSSFEED_IMAGE, feed.getImage());
		values.put(DbHelper.COLUMN_RSSFEED_QUARAREN_LASTITEM_TIMESTAMP,
				feed.getQuaraRenLastItemTimeStamp());
		values.put(DbHelper.COLUMN_RSSFEED_QUARAREN_FIRSTITEM_TIMESTAMP,
				feed.getQuaraRenFirstItemTimeStamp());
		values.put(DbHelper.COLUMN_RSSFEED_CHARSET, feed.getCharset());
		values.put(DbHelper.COLUMN_RSSFEED_FLAG, feed.getFlag());
		return values;
	}

	/**
	 * Inserts the feed row, then its items under the new row's id. When the insert returns no URI,
	 * the failure is logged and the items are not stored.
	 */
	public static void addFeed(Context context, RSSFeed feed) {
		ContentValues values = getContentValues(feed);
		List<BasicRssItem> items = feed.getItems();
		Uri uri = context.getContentResolver().insert(
				RssFeedsContentProvider.RSS_FEED_URI, values);
		if (uri == null) {
			Log.e(LOG_TAG, "Feed '"
					+ values.getAsString(DbHelper.COLUMN_RSSFEED_TITLE)
					+ "' could not be inserted into the database. Feed values: "
					+ values.toString());
		}
		if (items != null && uri != null) {
			// The new feed id is parsed from the last path segment of the returned URI;
			// Long.valueOf throws NumberFormatException if that segment is not a number.
			String id = uri.getLastPathSegment();
			insertFeedItems(context, Long.valueOf(id), items);
		}
	}

	/**
	 * Updates the feed row by _id and returns whether any row changed. Items are inserted only
	 * after a successful update, so the items for an unknown id are dropped.
	 */
	public static synchronized boolean updateFeed(Context context, long feedId,
			ContentValues values, List<BasicRssItem> items) {
		boolean success = false;
		int count = context.getContentResolver().update(
				RssFeedsContentProvider.RSS_FEED_URI,
				values,
				"_id=?",
				new String[] { Long.toString(feedId) });
		success = (count > 0);
		if (success && items != null) {
			insertFeedItems(context, feedId, items);
		}
		return success;

	}

	/**
	 * Checks each item against the stored rows, collects the new ones and writes them in a single
	 * bulkInsert. Every element is cast to RSSItem. Two equal items in the same list are both
	 * inserted, because hasItem only sees rows that were stored before this call.
	 */
	private static void insertFeedItems(Context context, long feedId,
			List<BasicRssItem> items) {
		Iterator<BasicRssItem> iter = items.listIterator();
		ArrayList<ContentValues> allInserts = new ArrayList<ContentValues>();
		while (iter.hasNext()) {
			RSSItem item = (RSSItem) iter.next();
			// As a side effect of a match, hasItem copies the stored row's _id and feed_id into
			// the item, which the branch below reads.
			if (!hasItem(context, feedId, item)) {
				allInserts.add(getContentValues(feedId, item));
			}else{
				long orgFeedId = item.getFeedId();
				// An item already stored under a negative feed id, such as a hot item inserted
				// with -1, is moved onto the real feed when that feed later delivers the same
				// item; it stays read and liked.
				if (feedId >=0 && orgFeedId <0){
					ContentValues values = getContentValues(feedId, item);
					values.remove(DbHelper.COLUMN_RSSITEM_FAVORITE);
					values.remove(DbHelper.COLUMN_RSSITEM_READ);
					// The row is addressed by the stored _id that hasItem placed on the item.
					updateItem(context, item.getId(), values);
				}
			}
		}

		// The batch call is skipped when every item was already stored.
		if (allInserts.size() > 0) {
			ContentValues[] insertsArray = new ContentValues[allInserts.size()];
			allInserts.toArray(insertsArray);
			context.getContentResolver().bulkInsert(
					RssFeedsContentProvider.RSS_ITEM_URI, insertsArray);
		}
	}

	/**
	 * Carries only the refresh column, so other feed columns are left as they are.
	 */
	public static ContentValues getUpdateContentValues(RSSFeed feed) {
		ContentValues values = new ContentValues();
		if (feed.getRefresh() == null) {
			values.putNull(DbHelper.COLUMN_RSSFEED_REFRESH);
		} else {
			values.put(DbHelper.COLUMN_RSSFEED_REFRESH, feed.getRefresh()
					.longValue());
		}
		return values;
	}

	/**
	 * Writes the refresh time and inserts whatever items the feed object currently holds.
	 */
	public static boolean updateFeedRefreshTime(Context context, RSSFeed feed) {
		return updateFeed(context, feed.getId(),
				getUpdateContentValues(feed), feed.getItems());
	}

	/**
	 * Matching depends on whether the item has a server id. Without one, a row of the same feed
	 * matches on link, guid or title; alternate lets a missing link compare against the guid and
	 * the reverse, and uses "" when both are missing. With a server id, the match is on
	 * quararen_id across all feeds, which is how a hot item stored under -1 is found again.
	 */
	private static boolean hasItem(Context context, long feedId, RSSItem item) {
		Cursor cursor = null;
		try {
			// An item with an empty title is reported as not stored and so goes into the insert
			// batch.
			if (TextUtils.isEmpty(item.getTitle())) {
				// ignore all items with empty titles
				return false;
			}
			if (TextUtils.isEmpty(item.getQuaraRenId())) {
				cursor = context
						.getContentResolver()
						.query(RssFeedsContentProvider.RSS_ITEM_URI,
								null,
								DbHelper.COLUMN_RSSITEM_FEED_ID
										+ "=? AND ("
										+ DbHelper.COLUMN_RSSITEM_LINK
										+ "=? OR "
										+ DbHelper.COLUMN_RSSITEM_GUID
										+ "=? OR "
										+ DbHelper.COLUMN_RSSITEM_TITLE
										+ "=?)",
								new String[] {
										Long.toString(feedId),
										alternate(item.getLink(),
												item.getGuid()),
										alternate(item.getGuid(),
												item.getLink()),
										item.getTitle() }, "_id LIMIT 1");
			}
			else{
				cursor = context
						.getContentResolver()
						.query(RssFeedsContentProvider.RSS_ITEM_URI,
								null,
								DbHelper.COLUMN_RSSITEM_QUARAREN_ID
										+ "=?",
								new String[] {
										item.getQuaraRenId()},
										"_id LIMIT 1");
			}
			// The "_id LIMIT 1" sort order returns at most one row, the one with the lowest _id.
			if (cursor.moveToFirst()) {
				item.setId(cursor.getLong(cursor
						.getColumnIndex("_id")));
				item.setFeedId(cursor.getLong(cursor
						.getColumnIndex(DbHelper.COLUMN_RSSITEM_FEED_ID)));
				return true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * For example, alternate("a", "b") gives "a", alternate(null, "b") gives "b", and
	 * alternate(null, null) gives "".
	 */
	private static String alternate(String src, String alt) {
		return (src != null) ? src : ((alt == null) ? "" : alt);
	}

	public static boolean removeFeed(Context context, RSSFeed feed) {
		return removeFeed(context, feed.getId());
	}

	/**
	 * The feed's items are deleted before its row; the result reflects only the feed-row delete.
	 */
	public static boolean removeFeed(Context context, long feedId) {
		int rowsDeleted = 0;
		removeItems(context, feedId);
		rowsDeleted = context.getContentResolver().delete(
				RssFeedsContentProvider.RSS_FEED_URI,
				"_id=?",
				new String[] { Long.toString(feedId) });
		return (rowsDeleted > 0);
	}

	/**
	 * Returns -1 when no item has this _id or when the query throws a SQLException. Because _id is
	 * the primary key, the loop reads at most one row.
	 */
	public static long getItemFeedId(Context context, long itemId) {
		long feedId = -1;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					RssFeedsContentProvider.RSS_ITEM_URI, null,
					"_id=?",
					new String[] { Long.toString(itemId) }, null);
			if (cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					feedId = cursor.getLong(cursor
							.getColumnIndex(DbHelper.COLUMN_RSSITEM_FEED_ID));
					cursor.moveToNext();
				}
			}
		} catch (SQLException se) {
			Log.e(LOG_TAG, "error", se);
		}
		if (cursor != null) {
			cursor.close();
		}
		return feedId;
	}

	/**
	 * Finds an item by local primary key; null when absent.
	 */
	public static RSSItem getItem(Context context, long id) {
		return getItem(context, "_id", Long.toString(id),
				null);
	}

	/**
	 * Finds an item by server id; if several rows share it, the provider's default order decides
	 * which one is returned.
	 */
	public static RSSItem getItem(Context context, String quararen_id){
		RSSItem item = getItem(context, DbHelper.COLUMN_RSSITEM_QUARAREN_ID, quararen_id,
				null);
		return item;
	}
	
	/**
	 * Maps the cursor's current row. Description and image are left unset when the column is NULL.
	 * A NULL pubdate reads back as 0, which is the value getContentValues turns into NULL.
	 */
	public static RSSItem getItem(Cursor cursor) {
		RSSItem item = new RSSItem();
		item.setId(cursor.getLong(cursor
				.getColumnIndex("_id")));
		item.setFeedId(cursor.getLong(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_FEED_ID)));
		item.setLink(cursor.getString(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_LINK)));
		item.setGuid(cursor.getString(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_GUID)));
		item.setTitle(cursor.getString(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_TITLE)));
		if (!cursor.isNull(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_DESCRIPTION))) {
			item.setDescription(cursor.getString(cursor
					.getColumnIndex(DbHelper.COLUMN_RSSITEM_DESCRIPTION)));
		}

		if (!cursor.isNull(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_IMAGE))) {
			item.setImage(cursor.getString(cursor
					.getColumnIndex(DbHelper.COLUMN_RSSITEM_IMAGE)));
		}

		item.setQuaraRenReader(cursor.getString(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_QUARAREN_READER)));

		item.setPubdate(cursor.getLong(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_PUBDATE)));
		item.setFavorite(cursor.getInt(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_FAVORITE)));
		item.setRead(cursor.getLong(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_READ)));
		item.setQuaraRenTimestamp(cursor.getLong(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_QUARAREN_TIMESTAMP)));
		
		item.setQuaraRenReaderTimestamp(cursor.getLong(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_QUARAREN_READER_TIMESTAMP)));
		item.setQuaraRenVoted(cursor.getInt(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_QUARAREN_VOTED)));
		
		item.setQuaraRenId(cursor.getString(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSITEM_QUARAREN_ID)));
		
		return item;
	}

	/**
	 * The first item by _id, which means the earliest inserted item, not the one with the oldest
	 * timestamp.
	 */
	public static RSSItem getFirstItem(Context context, long feedId) {
		return getItem(context, DbHelper.COLUMN_RSSITEM_FEED_ID,
				Long.toString(feedId), "_id ASC LIMIT 1");
	}

	/**
	 * The last inserted item by _id.
	 */
	public static RSSItem getLastItem(Context context, long feedId) {
		return getItem(context, DbHelper.COLUMN_RSSITEM_FEED_ID,
				Long.toString(feedId), "_id DESC LIMIT 1");
	}

	/**
	 * The where argument is a column name that gets "=?" appended; orderBy may carry a LIMIT
	 * clause. A SQLException is logged and yields null.
	 */
	private static RSSItem getItem(Context context, String where, String arg, String orderBy) {
		RSSItem item = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					RssFeedsContentProvider.RSS_ITEM_URI, null, where + "=?",
					new String[] { arg }, orderBy);
			if (!cursor.moveToFirst()) {
				return null;
			}
			item = getItem(cursor);
		} catch (SQLException se) {
			Log.e(LOG_TAG, "", se);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return item;
	}


	/**
	 * A negative feed id returns an empty list without querying, so items stored under -1 are not
	 * reachable here. Results are newest first by server timestamp.
	 */
	public static List<RSSItem> getItems(Context context, long feedId,
			int maxItems) {
		if (feedId < 0) {
			return new ArrayList<RSSItem>();
		}

		return queryItems(context, DbHelper.COLUMN_RSSITEM_FEED_ID
				+ "=?", new String[] { Long.toString(feedId) },
				DbHelper.COLUMN_RSSITEM_QUARAREN_TIMESTAMP + " DESC", maxItems);

	}

	/**
	 * Maps an item onto item-table columns under the given feed id. The link falls back to the
	 * guid, and then to "", because the link column is NOT NULL. A pubdate of 0 is stored as NULL,
	 * and the favorite flag is stored as ENABLE_ON or ENABLE_OFF.
	 */
	private static ContentValues getContentValues(long feedId, RSSItem item) {
		ContentValues values = new ContentValues();
		values.put(DbHelper.COLUMN_RSSITEM_FEED_ID, feedId);
		values.put(DbHelper.COLUMN_RSSITEM_LINK,
				alternate(item.getLink(), item.getGuid()));
		if (item.getGuid() == null) {
			values.putNull(DbHelper.COLUMN_RSSITEM_GUID);
		} else {
			values.put(DbHelper.COLUMN_RSSITEM_GUID, item.getGuid());
		}
		values.put(DbHelper.COLUMN_RSSITEM_TITLE, item.getTitle());
		if (item.getDescription() == null) {
			values.putNull(DbHelper.COLUMN_RSSITEM_DESCRIPTION);
		} else {
			values.put(DbHelper.COLUMN_RSSITEM_DESCRIPTION,
					item.getDescription());
		}
		
		if (item.getQuaraRenReader() == null){
			values.putNull(DbHelper.COLUMN_RSSITEM_QUARAREN_READER);
		}
		else{
			values.put(DbHelper.COLUMN_RSSITEM_QUARAREN_READER,
					item.getQuaraRenReader());
		}
		if (item.getImage() == null) {
			values.putNull(DbHelper.COLUMN_RSSITEM_IMAGE);
		} else {
			values.put(DbHelper.COLUMN_RSSITEM_IMAGE, item.getImage());
		}
		if (item.getPubdate() == 0) {
			values.putNull(DbHelper.COLUMN_RSSITEM_PUBDATE);
		} else {
			values.put(DbHelper.COLUMN_RSSITEM_PUBDATE, item.getPubdate());
		}
		values.put(DbHelper.COLUMN_RSSITEM_FAVORITE,
				item.isFavorite() ? DbHelper.ENABLE_ON : DbHelper.ENABLE_OFF);
		values.put(DbHelper.COLUMN_RSSITEM_READ, item.getRead());
		values.put(DbHelper.COLUMN_RSSITEM_ENABLE, item.isEnabled());
		values.put(DbHelper.COLUMN_RSSITEM_QUARAREN_TIMESTAMP,
				item.getQuaraRenTimestamp());
		values.put(DbHelper.COLUMN_RSSITEM_QUARAREN_READER_TIMESTAMP,
				item.getQuaraRenReaderTimestamp());
		values.put(DbHelper.COLUMN_RSSITEM_QUARAREN_VOTED,
				item.getQuaraRenVoted());
		values.put(DbHelper.COLUMN_RSSITEM_QUARAREN_ID,
				item.getQuaraRenId());
		return values;
	}

	/**
	 * Rewrites every mapped column of the row with the item's _id, including feed_id, which
	 * becomes the passed feedId.
	 */
	public static boolean updateItem(Context context, long feedId, RSSItem item) {
		ContentValues values = getContentValues(feedId, item);
		return updateItem(context, item.getId(), values);
	}

	public static boolean updateItem(Context context, long itemId,
			ContentValues values) {
		int count = context.getContentResolver().update(
				RssFeedsContentProvider.RSS_ITEM_URI,
				values,
				"_id=?",
				new String[] { Long.toString(itemId) });
		return (count > 0);
	}

	/**
	 * Deletes every item of the feed; returns true if at least one row was removed.
	 */
	public static boolean removeItems(Context context, long feedId) {
		int rowsDeleted = context.getContentResolver().delete(
				RssFeedsContentProvider.RSS_ITEM_URI,
				DbHelper.COLUMN_RSSITEM_FEED_ID + "=?",
				new String[] { Long.toString(feedId) });
		return (rowsDeleted > 0);
	}

	public static boolean removeItem(Context context, long itemId) {
		int rowsDeleted = context.getContentResolver().delete(
				RssFeedsContentProvider.RSS_ITEM_URI,
				"_id=?",
				new String[] { Long.toString(itemId) });
		return (rowsDeleted > 0);
	}

	public static List<RSSItem> getRecentItems(Context context, int maxItems) {
		return getRecentItems(context, maxItems, false);
	}

	/**
	 * When skipRead is true, the selection becomes "enable=? AND read<=?" with arguments {"1",
	 * "0"}; otherwise it is "enable=?" with {"1"}. Items of every feed, including -1, are
	 * included.
	 */
	public static List<RSSItem> getRecentItems(Context context, int maxItems, boolean skipRead) {
		String selectSkipRead = skipRead ? " AND "+DbHelper.COLUMN_RSSITEM_READ + "<=?" : "";
		return queryItems(
				context,
				DbHelper.COLUMN_RSSITEM_ENABLE + "=?" + selectSkipRead,
				skipRead ? new String[] { "1", "0" } : new String[] { "1" },
				DbHelper.COLUMN_RSSITEM_QUARAREN_TIMESTAMP + " DESC", maxItems);
	}

	/**
	 * Read items are sorted by their read value, largest first.
	 */
	public static List<RSSItem> getReadItems(Context context, int maxItems) {
		return queryItems(context, DbHelper.COLUMN_RSSITEM_READ + ">?",
				new String[] { "0" }, DbHelper.COLUMN_RSSITEM_READ + " DESC",
				maxItems);
	}

	public static List<RSSItem> getFavItems(Context context, int maxItems) {
		return queryItems(context,
				DbHelper.COLUMN_RSSITEM_FAVORITE + "=?",
				new String[] { "1" },
				DbHelper.COLUMN_RSSITEM_QUARAREN_TIMESTAMP + " DESC", maxItems);
	}

	/**
	 * Only items with a positive voted value are returned, largest value first.
	 */
	public static List<RSSItem> getVotedItems(Context context, int maxItems) {
		return queryItems(context,
				DbHelper.COLUMN_RSSITEM_QUARAREN_VOTED + ">?",
				new String[] { "0" },
				DbHelper.COLUMN_RSSITEM_QUARAREN_VOTED + " DESC", maxItems);
	}

	/**
	 * Selects items whose reader column holds a non-empty value.
	 */
	public static List<RSSItem> getOfflineItems(Context context, int maxItems) {
		return queryItems(context,
				DbHelper.COLUMN_RSSITEM_QUARAREN_READER + " IS NOT NULL AND "
						+ DbHelper.COLUMN_RSSITEM_QUARAREN_READER + "!= ?",
				new String[] { "" },
				DbHelper.COLUMN_RSSITEM_QUARAREN_TIMESTAMP + " DESC", maxItems);
	}

	/**
	 * A positive maxItems is appended as a LIMIT to the sort order; for example,
	 * "quararen_timestamp DESC" with 25 becomes "quararen_timestamp DESC LIMIT 25". A SQLException
	 * is logged, and the items read so far are returned.
	 */
	private static List<RSSItem> queryItems(Context context, String selection,
			String[] selectionArgs, String sortOrder, int maxItems) {
		List<RSSItem> items = new ArrayList<RSSItem>();
		Cursor cursor = null;
		try {
			if (maxItems > 0) {
				sortOrder = sortOrder + " LIMIT " + maxItems;
			}
			cursor = context.getContentResolver().query(
					RssFeedsContentProvider.RSS_ITEM_URI, null, selection,
					selectionArgs, sortOrder);
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				RSSItem item = getItem(cursor);
				if (item != null) {
					items.add(item);
				}
				cursor.moveToNext();
			}
		}catch (SQLException se) {
			Log.e(LOG_TAG, "", se);
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return items;
	}

	// 获取RSS源列表
	public static List<HashMap<String, String>> getFeedList(Context context) throws SQLException {
		// Lists every feed row, enabled or not, as maps with the keys _id, xmlUrl and title, plus
		// encoding fixed to "UTF-8". A SQLException is logged and rethrown.
		List<HashMap<String, String>> feeds = new ArrayList<HashMap<String, String>>();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					RssFeedsContentProvider.RSS_FEED_URI,
					 new String [] {"_id", "title", "url"},
					null,
					null, "_id ASC");
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("_id", cursor.getString(cursor.getColumnIndex("_id")));
				map.put("xmlUrl", cursor.getString(cursor.getColumnIndex("url")));
				map.put("title", cursor.getString(cursor
						.getColumnIndex(DbHelper.COLUMN_RSSFEED_TITLE)));
				map.put("encoding", "UTF-8");
				feeds.add(map);
				cursor.moveToNext();
			}

		} catch (SQLException ex) {
			Log.e(LOG_TAG, "couldn't get feeds from database");
			throw ex;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return feeds;
	}

	// 初始化RSSFeed
	public static RSSFeed refreshFeedUrl(Context context, String url, boolean subscribe, boolean isCustomFeed)
			throws IOException, SAXException, ParserConfigurationException {
		// An empty url returns null. A url already stored is refreshed with its enabled state
		// kept. A new url is downloaded, stored as enabled or disabled according to subscribe,
		// read back to learn its id, and reported to the monitoring agent.
		RSSFeed feed = null;
		if (TextUtils.isEmpty(url)) {
			return feed;
		}
		feed = getFeed(context, url, false);
		if (feed != null) {
			// Passing the stored enabled state leaves the subscription unchanged.
			feed = refreshDbFeed(context, feed, feed.isEnabled());
		} else {

			feed = new RSSFeed();
			feed.setUrl(url);
			feed.setFlag(RSSFeed.Flag.IS_CUSTOM_FEED, isCustomFeed);
			// A first download asks in "simple" mode with since 0 and before Long.MAX_VALUE, the
			// widest range these parameters can express.
			URL serverUrl = getFeedUrl(isCustomFeed, url, context, "simple", 0, Long.MAX_VALUE);
			feed.setRefresh(DateTimeHelper.getCurrentTimestamp());
			downloadFeed(feed, serverUrl, context, isCustomFeed);
			if (subscribe) {
				feed.setEnabled(DbHelper.ENABLE_ON);
			} else {
				feed.setEnabled(DbHelper.ENABLE_OFF);
			}
			addFeed(context, feed);
			// The feed is read back by url because addFeed does not return the new row id.
			RSSFeed savedFeed = getFeed(context, url, false);
			if (savedFeed == null) {
				// Nothing was parsed, or the insert failed: the address gave no feed to add.
				throw new SAXException("no feed stored for " + url);
			}
			feed.setId(savedFeed.getId());
			QuaraRenMonitoringAgent monitorAgent = QuaraRenMonitoringAgent.getInstance(context);
			monitorAgent.reportUrl(QuaraRenMonitoringData.MonitoringUrlRecord.getRssFeedRecord(url, Network.getActiveNetworkName(context)));
		}
		return feed;
	}

	/**
	 * The hot list is parsed into a feed object that is never stored; its items go in under feed
	 * id -1. Because that id is negative, items that are already stored are neither re-parented
	 * nor rewritten.
	 */
	public static void refreshHotItems(Context context) throws MalformedURLException, SaxXmlParserWrapper.ConfigParserException, IOException{
		RSSFeed hotFeed = new RSSFeed();
		String quararenServerUrl = String.format(SERVER_URL_GETHOT, UserInfo.getUserId(context));
		URL serverUrl = new URL(quararenServerUrl);
		downloadFeed(hotFeed, serverUrl, context, false);
		insertFeedItems(context, -1, hotFeed.getItems());
	}
	
	/**
	 * 获取Feed的输出URL
	 * 
	 * @return 返回url
	 * @throws IOException
	 */
	private static URL getFeedUrl(boolean isCustomFeed, String url,
			Context context, String mode, long timeStamp, long before) throws IOException {
		URL feedUrl = null;
		String urlString = null;
		if (isCustomFeed) {
			urlString = url;
		} else {
			String quararenServerUrl = SERVER_URL_GETFEED;
			urlString = String.format(quararenServerUrl, UserInfo.getUserId(context), mode,
					URLEncoder.encode(url), timeStamp, DEFAULT_COUNT,
					before);
		}
		Matcher urlProtocolMatcher = URL_PROTOCOL_PATTERN.matcher(urlString);
		if (!urlProtocolMatcher.find()) {
			urlString = String.format("http://%s", urlString);
		}
		feedUrl = new URL(urlString);
		return feedUrl;
	}

	private static URL getFeedUrl(RSSFeed feed, Context context, long since, long before)
			throws IOException {
		// Wi-Fi asks for "verbose" content and any other network for "simple".
		String mode = "simple";
		if (Network.isWifi(context)) {
			mode = "verbose";
		}
		boolean isCustomFeed = RSSFeed.Flag.hasValue(feed.getFlag(), RSSFeed.Flag.IS_CUSTOM_FEED);
		return getFeedUrl(isCustomFeed, feed.getUrl(), context, mode,
				since, before);
	}

	// 刷新订阅源内容
	public static RSSFeed refreshDbFeed(Context context, RSSFeed feed,
			boolean subscribe) throws IOException, SAXException,
			ParserConfigurationException {
		// A negative id throws because the feed must already have a stored row to update. The
		// request asks only for items newer than the feed's last item timestamp. The downloaded
		// values and new items are then written back through updateFeed, and the same object is
		// returned.
		if (feed == null) {
			return null;
		}
		if (feed.getId() < 0) {
			throw new IllegalArgumentException("invalid feed");
		}
		boolean isCustomFeed = RSSFeed.Flag.hasValue(feed.getFlag(), RSSFeed.Flag.IS_CUSTOM_FEED);
		URL feedUrl = getFeedUrl(feed, context, feed.getQuaraRenLastItemTimeStamp(), Long.MAX_VALUE);
		downloadFeed(feed, feedUrl, context, isCustomFeed);

		// The enabled flag written by updateFeed comes from subscribe, not from the downloaded
		// data.
		feed.setEnabled(subscribe ? 1 : 0);

		updateFeed(context, feed.getId(), getContentValues(feed),
				feed.getItems());
		return feed;
	}

	public static void refreshDbFeedBefore(Context context, long feedId)
			throws IOException, SAXException, ParserConfigurationException {
		// Pages backwards: since is 0 and before is the oldest item timestamp stored on the feed
		// row.
		RSSFeed feed = getFeed(context, feedId);
		if (feed != null) {
			// asks for the items older than the oldest one stored
			boolean isCustomFeed = RSSFeed.Flag.hasValue(feed.getFlag(), RSSFeed.Flag.IS_CUSTOM_FEED);
			downloadFeed(feed, getFeedUrl(feed, context, 0, feed.getQuaraRenFirstItemTimeStamp()), context, isCustomFeed);
			updateFeed(context, feedId, getContentValues(feed), feed.getItems());
		}
	}

	public static void loadLocalFeedInfo(Context context, InputStream stream,
			String feedUrl, String encode) throws IOException, SAXException,
			ParserConfigurationException {
		// A null stream is ignored. An empty feedUrl or encode throws IllegalArgumentException
		// before anything is read.
		if (stream == null) {
			return;
		}
		if (TextUtils.isEmpty(feedUrl)) {
			throw new IllegalArgumentException("invalid feed url");
		}
		if (TextUtils.isEmpty(encode)) {
			throw new IllegalArgumentException("invalid feed encode");
		}

		RSSFeed oldFeed = getFeed(context, feedUrl, false);
		// A known url is refreshed from the network, not from the passed stream.
		if (oldFeed != null) {
			refreshDbFeed(context, oldFeed, true);
		} else {

			RSSFeed newFeed = new RSSFeed();
			newFeed.setUrl(feedUrl);
			newFeed.setRefresh(DateTimeHelper.getCurrentTimestamp());
			try {
				// The stream is decoded with the new feed's charset, and the same name is set on
				// the InputSource.
				InputSource source = new InputSource(new InputStreamReader(stream,newFeed.getCharset()));
				source.setEncoding(newFeed.getCharset());
				cn.quararen.common.SaxXmlParserWrapper.parse(source, new RSSFeedHandler(newFeed));

				addFeed(context, newFeed);

			} finally {
				// In the new-feed branch, the stream is closed whether parsing succeeds or throws.
				stream.close();
			}
		}
	}

	public static RSSItem refreshItem(Context context, RSSItem item, RSSFeed feed)
			throws IOException, SAXException, ParserConfigurationException {
		if (item == null) {
			return null;
		}
		String quararenId = item.getQuaraRenId();
		RSSItem orgItem;
		// Without a server id the passed item itself is refreshed; otherwise the stored copy found
		// by that id is refreshed and returned, or the passed item when no copy is stored.
		if (quararenId == null) {
			orgItem = item;
		} else {
			orgItem = getItem(context, quararenId);
			if (orgItem == null) {
				orgItem = item;
			}
		}
		
		URL serverUrl = null;
		// When no feed is passed, it is looked up from the passed item's feed id. If none is
		// found, the item is treated as belonging to a non-custom feed.
		if (feed == null) {
			feed = getFeedWithoutItemDetails(context, item.getFeedId(), false);
		}
		boolean isCustomFeed = (feed == null) ? false : RSSFeed.Flag.hasValue(feed
				.getFlag(), RSSFeed.Flag.IS_CUSTOM_FEED);
		// Custom-feed items are fetched from their own link; the others are fetched from getitem
		// by server id.
		if (isCustomFeed) {
			serverUrl = new URL(orgItem.getLink());
		} else {
			String urlString = String.format(SERVER_URL_GETITEM,
					UserInfo.getUserId(context), quararenId);
			serverUrl = new URL(urlString);
		}
		InputStream stream = Network.downloadXmlAsStream(
				context, serverUrl,
				isCustomFeed, null, null, null, null);
		
		try {
			// With no response stream, nothing is parsed or saved, and orgItem is returned
			// unchanged.
			if (stream != null) {
				InputSource source = new InputSource(new InputStreamReader(stream, "UTF-8"));
				source.setEncoding("UTF-8");
				cn.quararen.common.SaxXmlParserWrapper.parse(source, new RSSItemHandler(orgItem));
				// The parsed values overwrite the whole stored row of orgItem, under its current
				// feed id.
				updateItem(context, orgItem.getFeedId(), orgItem);
			}
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
		return orgItem;
	}

	/**
	 * Reads the integer "voted" attribute of an element named root, compared without regard to
	 * case. mVoted stays 0 if no such element appears, and Integer.parseInt throws
	 * NumberFormatException when the attribute is missing.
	 */
	private static class VoteResultHandler extends DefaultHandler {
		public int mVoted;

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if (localName.equalsIgnoreCase("root")) {
				mVoted = Integer.parseInt(attributes.getValue("voted"));
			}
			super.startElement(uri, localName, qName, attributes);
		}
	}

	/**
	 * Only IOException, SAXException and ParserConfigurationException are caught, and they are
	 * logged at verbose level with the item left as it was. On success, the returned vote value is
	 * saved with a full row rewrite.
	 */
	public static void voteItemAndSave(Context context, RSSItem mRSSItem) {
		try {
			int voted = voteItem(context, mRSSItem.getQuaraRenId());
			mRSSItem.setQuaraRenVoted(voted);
			updateItem(context, mRSSItem.getFeedId(), mRSSItem);
		} catch (IOException e) {
			Log.v(LOG_TAG, "Error while posting vote", e);
		} catch (SAXException e) {
			Log.v(LOG_TAG, "Error while posting vote", e);
		} catch (ParserConfigurationException e) {
			Log.v(LOG_TAG, "Error while posting vote", e);
		}
	}

	/**
	 * An empty server id returns 0 without any request, and a missing response throws IOException.
	 * Otherwise the result is the voted attribute parsed from the reply.
	 */
	public static int voteItem(Context context, String quararen_id)
			throws IOException, SAXException, ParserConfigurationException {
		if (TextUtils.isEmpty(quararen_id)) {
			return 0;
		}
		String urlString = String.format(SERVER_URL_VOTE, "on", quararen_id,
				UserInfo.getUserId(context));
		URL serverUrl = new URL(urlString);
		InputStream stream = Network.downloadXmlAsStream(
				context, serverUrl,
				false, null, null, null, null);
		if (stream == null) {
			throw new IOException("no response for vote");
		}
		VoteResultHandler voteResultHandler = null;
		try {
			InputSource source = new InputSource(new InputStreamReader(stream, "UTF-8"));
			source.setEncoding("UTF-8");
			voteResultHandler = new VoteResultHandler();
			cn.quararen.common.SaxXmlParserWrapper.parse(source, voteResultHandler);
		} finally {
			stream.close();
		}	
		return voteResultHandler.mVoted;
	}

	/**
	 * Inserts only the feed row, without items. Nothing here checks for an existing row with the
	 * same url.
	 */
	public static void subscribeFeed(Context context, RSSFeed feed) {
		ContentValues values = getContentValues(feed);
		Uri uri = context.getContentResolver().insert(
				RssFeedsContentProvider.RSS_FEED_URI, values);

		if (uri == null) {
			Log.e(LOG_TAG, "Feed '"
					+ values.getAsString(DbHelper.COLUMN_RSSFEED_TITLE)
					+ "' could not be inserted into the database. Feed values: "
					+ values.toString());
		}
	}

	/**
	 * Creates and upgrades "rss.db" with its feed and item tables; the column constants are shared
	 * with every query in the outer class. The context is kept for the reset done in onUpgrade.
	 */
	public static class DbHelper extends SQLiteOpenHelper {
		public static final String DB_TABLE_RSSFEED = "rssfeed";
		public static final String COLUMN_RSSFEED_TITLE = "title";
		public static final String COLUMN_RSSFEED_URL = "url";
		public static final String COLUMN_RSSFEED_TYPE = "type";
		public static final String COLUMN_RSSFEED_REFRESH = "refresh";
		public static final String COLUMN_RSSFEED_IMAGE = "image";
		public static final String COLUMN_RSSFEED_CHARSET = "charset";
		public static final String COLUMN_RSSFEED_ENABLE = "enable";
		public static final String COLUMN_RSSFEED_QUARAREN_LASTITEM_TIMESTAMP = "quararen_lastitem_timestamp";
		public static final String COLUMN_RSSFEED_QUARAREN_FIRSTITEM_TIMESTAMP = "quararen_firstitem_timestamp";
		public static final String COLUMN_RSSFEED_FLAG = "flag";

		public static final String DB_TABLE_RSSITEM = "rssitem";
		public static final String COLUMN_RSSITEM_FEED_ID = "feed_id";
		public static final String COLUMN_RSSITEM_DESCRIPTION = "description";
		public static final String COLUMN_RSSITEM_LINK = "link";
		public static final String COLUMN_RSSITEM_QUARAREN_TIMESTAMP = "quararen_timestamp";
		public static final String COLUMN_RSSITEM_QUARAREN_IMAGE = "quararen_image";
		public static final String COLUMN_RSSITEM_QUARAREN_VOTED = "quararen_voted";
		public static final String COLUMN_RSSITEM_QUARAREN_ID = "quararen_id";
		public static final String COLUMN_RSSITEM_QUARAREN_READER = "quararen_reader";
		public static final String COLUMN_RSSITEM_QUARAREN_READER_TIMESTAMP = "quararen_reader_timestamp";
		public static final String COLUMN_RSSITEM_GUID = "guid";
		public static final String COLUMN_RSSITEM_TITLE = "title";
		public static final String COLUMN_RSSITEM_IMAGE = "image";
		public static final String COLUMN_RSSITEM_PUBDATE = "pubdate";
		public static final String COLUMN_RSSITEM_FAVORITE = "favorite";
		public static final String COLUMN_RSSITEM_READ = "read";
		public static final String COLUMN_RSSITEM_ENABLE = "enable";

		/**
		 * These are written into enable and favorite columns; queries compare against "1".
		 */
		public static final int ENABLE_OFF = 0;
		public static final int ENABLE_ON = 1;

		private static final String sDatabaseName = "rss.db";

		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs.
		 */
		private static final int sDatabaseVersion = 8;

		private Context mContext = null;

		public DbHelper(Context context) {
			super(context, sDatabaseName, null, sDatabaseVersion);
			this.mContext = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			try {
				// In the feed table, url, title, enable and flag are NOT NULL.
				String DB_TABLE_RSSFEED_CREATE = "CREATE TABLE " + DB_TABLE_RSSFEED
				+ " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_RSSFEED_URL + " TEXT NOT NULL,"
				+ COLUMN_RSSFEED_TITLE + " TEXT NOT NULL,"
				+ COLUMN_RSSFEED_TYPE + " TEXT,"
				+ COLUMN_RSSFEED_REFRESH + " INTEGER,"
				+ COLUMN_RSSFEED_CHARSET + " TEXT,"
				+ COLUMN_RSSFEED_IMAGE + " TEXT,"
				+ COLUMN_RSSFEED_QUARAREN_FIRSTITEM_TIMESTAMP + " INTEGER,"				
				+ COLUMN_RSSFEED_QUARAREN_LASTITEM_TIMESTAMP + " INTEGER,"				
				+ COLUMN_RSSFEED_ENABLE + " INTEGER NOT NULL,"
				+ COLUMN_RSSFEED_FLAG + " INTEGER NOT NULL"
				+ ");";
				db.execSQL(DB_TABLE_RSSFEED_CREATE);

				// feed_id has no foreign key, which lets items live under -1. link, favorite, read
				// and enable must be non-null.
				String DB_TABLE_RSSITEM_CREATE = "CREATE TABLE " + DB_TABLE_RSSITEM
				+ " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_RSSITEM_FEED_ID + " INTEGER NOT NULL,"
				+ COLUMN_RSSITEM_LINK + " TEXT NOT NULL,"
				+ COLUMN_RSSITEM_GUID + " TEXT ,"
				+ COLUMN_RSSITEM_TITLE + " TEXT ,"
				+ COLUMN_RSSITEM_DESCRIPTION + " TEXT,"
				+ COLUMN_RSSITEM_QUARAREN_READER + " TEXT,"
				+ COLUMN_RSSITEM_IMAGE + " TEXT,"
				+ COLUMN_RSSITEM_PUBDATE + " INTEGER,"
				+ COLUMN_RSSITEM_FAVORITE + " INTEGER NOT NULL,"
				+ COLUMN_RSSITEM_READ + " INTEGER NOT NULL,"
				+ COLUMN_RSSITEM_ENABLE + " INTEGER NOT NULL,"
				+ COLUMN_RSSITEM_QUARAREN_TIMESTAMP + " INTEGER ,"
				+ COLUMN_RSSITEM_QUARAREN_READER_TIMESTAMP + " INTEGER ,"
				+ COLUMN_RSSITEM_QUARAREN_VOTED + " INTEGER ,"
				+ COLUMN_RSSITEM_QUARAREN_ID + " TEXT"
				+ ");";
				db.execSQL(DB_TABLE_RSSITEM_CREATE);
			} catch (SQLException ex) {
				Log.e(LOG_TAG, "couldn't create table in rss database");
				throw ex;
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			try {
				// Only the step from 7 adds the flag column in place, and there it is nullable,
				// unlike in onCreate. Any other upgrade, for example 6 to 8, drops both tables and
				// their data and recreates them.
				if (oldVersion == 7 && newVersion >= 8){
					db.execSQL("ALTER TABLE " + DB_TABLE_RSSFEED
							+ " ADD "
							+ COLUMN_RSSFEED_FLAG + " INTEGER");
				}
				else {
					db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_RSSFEED);
					db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_RSSITEM);
					// create new tables
					onCreate(db);
					// After a drop, the default-feed import status is set back to 0.
					RSSUtil.setDefaultRssImportStatus(mContext.getApplicationContext(), 0);
				}
			} catch (SQLException ex) {
				Log.e(LOG_TAG, "couldn't alter/drop table in rss database");
				throw ex;
			}
		}
	}

	private static void downloadFeed(final RSSFeed feed, URL serverUrl, Context context, boolean isCustomFeed) throws MalformedURLException,
							IOException, SaxXmlParserWrapper.ConfigParserException {
		final Context finalContext = context;
		// Charset detection runs only when the feed has no charset yet, and it falls back to
		// "UTF-8" when nothing is found.
		if (TextUtils.isEmpty(feed.getCharset())) {
			String charset = ParserWrapper.tryDetectCharsetEncoding(serverUrl, null,
					new ParserWrapper.DetectCharsetEncodingCallback() {
						@Override
						public URLConnection createUrlConnection(URL url, String userAgent)
								throws IOException {
							// This static setting applies to every HttpURLConnection created
							// afterwards in the process, not only this one.
							HttpURLConnection.setFollowRedirects(true);
							Context appContext = finalContext.getApplicationContext();
							HttpURLConnection conn = Network.getProxiableURLConnection(appContext, url);
							conn.setConnectTimeout(Network.getSocketTimeout(appContext, url.toString()));
							conn.setReadTimeout(Network.getSocketTimeout(finalContext, url.toString()));
							if (!TextUtils.isEmpty(userAgent)) {
								conn.setRequestProperty("User-agent", userAgent);
							}
							return conn;
						}
					});
			if (TextUtils.isEmpty(charset)) {
				charset = "UTF-8";
			}

			feed.setCharset(charset);

		}
		Map<String, String> requestHdrs = new HashMap<String, String>();
		requestHdrs.put("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		// Makes the request conditional; a stored ETag takes precedence over Last-Modified, and
		// only one of the two is sent.
		if (!TextUtils.isEmpty(feed.getHttpHeaderEtag())) {
			requestHdrs.put("If-None-Match", feed.getHttpHeaderEtag());
		} else if (!TextUtils.isEmpty(feed.getHttpHeaderLastModified())) {
			requestHdrs
					.put("If-Modified-Since", feed.getHttpHeaderLastModified());
		}
		Network.HttpHeaderInfo resonseHdrs = new Network.HttpHeaderInfo();
		InputStream stream = null;
		try {
			stream = Network.downloadXmlAsStream(
					context, serverUrl,
					isCustomFeed, null, null, requestHdrs, resonseHdrs);
			// Without a stream, the method returns quietly, and the feed keeps its old items and
			// refresh time.
			if (stream == null) {
				Log.d(LOG_TAG, "Stream in downloadFeed() is null.");
				return;
			}
			// Validators from this response are kept on the feed for the next conditional request.
			if (resonseHdrs.AllHeaders.containsKey("etag")) {
				feed.setHttpHeaderEtag(resonseHdrs.AllHeaders.get("etag"));
			}
			if (resonseHdrs.AllHeaders.containsKey("last-modified")) {
				feed.setHttpHeaderLastModified(resonseHdrs.AllHeaders
						.get("last-modified"));
			}
			// The refresh time is set before the 304 check, so an unchanged response still counts
			// as a refresh.
			feed.setRefresh(DateTimeHelper.getCurrentTimestamp());
			if (resonseHdrs.ResponseCode == 304) {
				// content not modified
				Log.d(LOG_TAG, "content not changed.");
				return;
			}
			
			// The callback lets the parser fetch further XML by URL and build the app's own
			// RSSFeedHandler for the feed.
			ParserWrapper.parseRssFeed(feed, stream, new ParserWrapper.ParseRssFeedCallBack() {				
				@Override
				public String downloadXml(String url) throws MalformedURLException,
						IOException {
					return Network.downloadXml(finalContext, new URL(url));
				}
				
				@Override
				public BasicRssFeedHandler createRssFeedHandler(BasicRssFeed feed) {
					return new RSSFeedHandler((RSSFeed) feed);
				}
			});
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {
					Log.e(LOG_TAG, "error while close stream", e);
				}
			}
		}
	}

	
	/**
	 * delete items older than the specified number of days, then keep at most
	 * MAX_RESERVED_COUNT of the newest items
	 * @param context
	 * @param days number of days to keep
	 */
	public static synchronized void deleteOldItems(Context context, int days){
		// deadline is the current timestamp minus days in milliseconds (24*60*60*1000 per day);
		// for example, 7 days gives now - 604800000. reservedDays is a long so the product does
		// not overflow int, which would happen above 24 days.
		long reservedDays = days;
		long deadline = DateTimeHelper.getCurrentTimestamp() - reservedDays * 24 * 60 * 60 * 1000;
		context.getContentResolver().delete(
				RssFeedsContentProvider.RSS_ITEM_URI, DbHelper.COLUMN_RSSITEM_QUARAREN_TIMESTAMP + " < ?", new String[]{Long.toString(deadline)});
		// delete everything older than the newest MAX_RESERVED_COUNT items
		Cursor c = context.getContentResolver().query(RssFeedsContentProvider.RSS_ITEM_URI, new String[]{"count(*)"}, null, null, null);
		if (c != null){
			try{
				// Early returns still close the count cursor through the finally block.
				if (!c.moveToFirst()){
					return;
				}
				int count = c.getInt(0);
				if (count <= MAX_RESERVED_COUNT){
					return;
				}
				// The count cursor is closed before the variable is reused, so the finally block
				// closes only the second cursor.
				c.close();
				c = null;
				// "LIMIT 299,1" skips 299 rows and returns the 300th newest timestamp. Rows
				// strictly older than it are deleted, so every row tied at that timestamp is kept;
				// for example, 450 items with distinct timestamps leave 300.
				c = context.getContentResolver().query(RssFeedsContentProvider.RSS_ITEM_URI, 
						new String[]{DbHelper.COLUMN_RSSITEM_QUARAREN_TIMESTAMP}, null, null, 
						String.format("%s DESC LIMIT %d,1", DbHelper.COLUMN_RSSITEM_QUARAREN_TIMESTAMP, MAX_RESERVED_COUNT - 1));
				if (c != null){
					if (c.moveToFirst()){
						deadline = c.getLong(0);
						// A threshold of 0 or less, which includes a NULL timestamp read as 0,
						// deletes nothing.
						if (deadline > 0){
							context.getContentResolver().delete(
									RssFeedsContentProvider.RSS_ITEM_URI, DbHelper.COLUMN_RSSITEM_QUARAREN_TIMESTAMP + " < ?", new String[]{Long.toString(deadline)});
						}
					}
				}
			}
			finally{
				if (c != null){
					c.close();
					c = null;
				}
			}			
		}
	}
}
