/*
 * Holds database and extension fields with plain setters and getters. The two quararen timestamp
 * getters fall back to the item's publication or creation time and keep that value.
 */
package cn.quararen.browser.model;

import cn.quararen.rssparser.BasicRssItem;

/**
 * Feed item with local database state (id, enabled, favorite, read time) and the quararen_* extension
 * values.
 */
public class RSSItem extends BasicRssItem {
	
	private String mQuaraRenReader;

	/**
	 * -1 until setId gives a database id.
	 */
	private long mId = -1;

	private boolean mEnabled = true;

	private boolean mFavorite = false;

	/**
	 * Holds a read time: 0 means unread, and isRead tests for a positive value.
	 */
	private long mRead = 0L;

	private long mQuaraRenTimestamp;

	private long mQuaraRenReaderTimestamp;

	private int mQuaraRenVoted;

	private String mQuaraRenId;
	
	public void setId(long id) {
		this.mId = id;
	}

	public long getId() {
		return mId;
	}

	public void setEnabled(boolean enabled) {
		this.mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}
	
	public String getQuaraRenReader() {
		return mQuaraRenReader;
	}

	public void setQuaraRenReader(String quaraRenReader) {
		mQuaraRenReader = quaraRenReader;
	}

	public void favorite() {
		mFavorite = true;
	}

	public void unfavorite() {
		mFavorite = false;
	}

	public void setFavorites(boolean b) {
		if (!b) {
			mFavorite = false;
		} else {
			mFavorite = true;
		}
	}

	/**
	 * Any nonzero value counts as favorite, so 1 and -1 both set it.
	 */
	public void setFavorite(int i) {
		if (i == 0) {
			mFavorite = false;
		} else {
			mFavorite = true;
		}
	}

	public boolean isFavorite() {
		return mFavorite;
	}

	public void setRead(long time) {
		mRead = time;
	}

	public boolean isRead() {
		return mRead > 0;
	}
	
	public long getRead() {
		return mRead;
	}


	public void setQuaraRenTimestamp(long mQuaraRenTimestamp) {
		this.mQuaraRenTimestamp = mQuaraRenTimestamp;
	}


	/**
	 * A value of 0 or less is replaced by getTimestamp and kept, so later calls return it
	 * directly. If that value is also 0 or less, it is recomputed on each call.
	 */
	public long getQuaraRenTimestamp() {
		if (mQuaraRenTimestamp <= 0) {
			mQuaraRenTimestamp = getTimestamp();
		}

		return mQuaraRenTimestamp;
	}


	public void setQuaraRenReaderTimestamp(long mQuaraRenReaderTimestamp) {
		this.mQuaraRenReaderTimestamp = mQuaraRenReaderTimestamp;
	}


	/**
	 * Uses the same pubdate-or-created fallback as getQuaraRenTimestamp, not a separate reader
	 * time.
	 */
	public long getQuaraRenReaderTimestamp() {
		if (mQuaraRenReaderTimestamp <= 0) {
			mQuaraRenReaderTimestamp = getTimestamp();
		}


		return mQuaraRenReaderTimestamp;
	}


	public void setQuaraRenVoted(int mQuaraRenVoted) {
		this.mQuaraRenVoted = mQuaraRenVoted;
	}


	public int getQuaraRenVoted() {
		return mQuaraRenVoted;
	}


	public void setQuaraRenId(String mQuaraRenId) {
		this.mQuaraRenId = mQuaraRenId;
	}


	public String getQuaraRenId() {
		return mQuaraRenId;
	}


	/**
	 * Lists the id, feed fields, favorite and read time. The enabled flag and quararen values are
	 * left out.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("ID=");
		sb.append(mId);
		sb.append(" feedId=");
		sb.append(this.getFeedId());
		sb.append(" link=");
		sb.append(this.getLink());
		sb.append(" GUID=");
		sb.append(this.getGuid());
		sb.append(" title=");
		sb.append(this.getTitle());
		sb.append(" description=");
		sb.append(this.getDescription());
		sb.append(" image=");
		sb.append(this.getImage());
		sb.append(" pubdate=");
		sb.append(this.getPubdate());
		sb.append(" favorite=");
		sb.append(mFavorite);
		sb.append(" read=");
		sb.append(mRead);
		sb.append("}");
		
		return sb.toString();
	}

	/**
	 * Example: pubdate 0 and created 1700 give 1700. A positive pubdate is used whatever created
	 * holds.
	 */
	private long getTimestamp() {
		long result = 0;
		long pubDate = getPubdate();

		if (pubDate > 0) {
			result = pubDate;
		}else {
			result = getCreated();
		}

		return result;
	}
	
}
