/*
 * An RSS or Atom feed as stored locally. It adds the local row id, refresh time, enabled state,
 * flag bits and item timestamps to the parsed feed. The Cursor constructor loads all of them from
 * one row of the feed table.
 */
package cn.quararen.browser.model;

import android.database.Cursor;

import cn.quararen.browser.model.RSSDatabaseHelper.DbHelper;
import cn.quararen.rssparser.BasicRssFeed;
import cn.quararen.rssparser.BasicRssItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Feed with its local database state (row id, last refresh, enabled, flags) and the quararen_*
 * item timestamps.
 */
public class RSSFeed extends BasicRssFeed {

	/**
	 * Bits of the flag column.
	 */
	public static class Flag {
		/**
		 * The feed url is fetched directly instead of through the reader server.
		 */
		public static final int IS_CUSTOM_FEED = 1;

		/**
		 * For example, flags 3 with flag 1 gives true, and flags 2 with flag 1 gives false.
		 */
		public static boolean hasValue(int flags, int flag) {
			return (flags & flag) != 0;
		}
	}

	/**
	 * -1 means the feed has not been stored yet.
	 */
	private long mId = -1;
	/**
	 * Boxed so that a NULL column can stay null instead of reading as 0.
	 */
	private Long mRefresh;
	private boolean mEnabled;
	private int mFlag;
	private long mQuaraRenFirstItemTimeStamp;
	private long mQuaraRenLastItemTimeStamp;
	/**
	 * Written by setUnreadItemCount. This class has no reader for it.
	 */
	private int mUnreadItemCount;

	public RSSFeed() {
	}

	/**
	 * The cursor must already be on a row, and it must contain every column read here.
	 */
	public RSSFeed(Cursor cursor) {
		mId = cursor.getLong(cursor.getColumnIndex("_id"));
		setUrl(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_RSSFEED_URL)));
		setTitle(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_RSSFEED_TITLE)));
		// Any type other than "rss", including null, is stored as Atom.
		setType("rss".equals(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_RSSFEED_TYPE))) ? TYPE_RSS : TYPE_ATOM);
		int index = cursor.getColumnIndex(DbHelper.COLUMN_RSSFEED_REFRESH);
		// isNull is checked first because getLong would turn NULL into 0.
		mRefresh = cursor.isNull(index) ? null : cursor.getLong(index);
		setCharset(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_RSSFEED_CHARSET)));
		setImage(cursor.getString(cursor.getColumnIndex(DbHelper.COLUMN_RSSFEED_IMAGE)));
		mQuaraRenFirstItemTimeStamp = cursor.getLong(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSFEED_QUARAREN_FIRSTITEM_TIMESTAMP));
		mQuaraRenLastItemTimeStamp = cursor.getLong(cursor
				.getColumnIndex(DbHelper.COLUMN_RSSFEED_QUARAREN_LASTITEM_TIMESTAMP));
		// Goes through setEnabled, so any stored value other than ENABLE_OFF counts as enabled.
		setEnabled(cursor.getInt(cursor.getColumnIndex(DbHelper.COLUMN_RSSFEED_ENABLE)));
		// NULL after the upgrade from version 7 reads as 0.
		mFlag = cursor.getInt(cursor.getColumnIndex(DbHelper.COLUMN_RSSFEED_FLAG));
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	/**
	 * Time of the last refresh, or null when the feed was never refreshed.
	 */
	public Long getRefresh() {
		return mRefresh;
	}

	public void setRefresh(long refresh) {
		mRefresh = refresh;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void setEnabled(int enabled) {
		mEnabled = enabled != DbHelper.ENABLE_OFF;
	}

	public void enable() {
		mEnabled = true;
	}

	public int getFlag() {
		return mFlag;
	}

	public void setFlag(int flag, boolean on) {
		// For example, flags 0 with IS_CUSTOM_FEED on gives 1. Turning it off again gives 0, and
		// other bits are left alone.
		mFlag = on ? (mFlag | flag) : (mFlag & ~flag);
	}

	public long getQuaraRenFirstItemTimeStamp() {
		return mQuaraRenFirstItemTimeStamp;
	}

	public void setQuaraRenFirstItemTimeStamp(long timeStamp) {
		mQuaraRenFirstItemTimeStamp = timeStamp;
	}

	public long getQuaraRenLastItemTimeStamp() {
		return mQuaraRenLastItemTimeStamp;
	}

	public void setQuaraRenLastItemTimeStamp(long timeStamp) {
		mQuaraRenLastItemTimeStamp = timeStamp;
	}

	public void setRSSItems(List<RSSItem> items) {
		// A List<RSSItem> cannot be passed as List<BasicRssItem>, so the items are copied into a
		// new list of the base type.
		setItems(new ArrayList<BasicRssItem>(items));
	}

	public void setUnreadItemCount(int count) {
		mUnreadItemCount = count;
	}
}
