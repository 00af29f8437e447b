/*
 * Holds one feed entry: guid, link, title, description, publish time, image, feed id and a created
 * value set by the handler. Identity depends on the first non-empty value among guid, link, title
 * and description, compared ignoring case. hashCode follows the same order, so equal items get
 * equal hash codes.
 */
package cn.quararen.rssparser;

import cn.quararen.common.MD5;
import cn.quararen.rssparser.util.Strings;

public class BasicRssItem {
	/**
	 * -1 means no feed has been assigned yet.
	 */
	private long mFeedId = -1;
	private long mCreated;
	private String mGuid;
	private String mLink;
	private String mTitle;
	private String mDescription;
	/**
	 * Stays 0 when the handler parsed no date for the item.
	 */
	private long mPubdate;
	private String mImage;

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (!BasicRssItem.class.isInstance(o)) {
			return false;
		} else {
			BasicRssItem otherEntry = (BasicRssItem) o;
			
			// Only this item's first non-empty key decides equality. If this guid is "abc" and the
			// other's is "ABC", they are equal even when their links differ. If this item has no
			// guid, the links are compared.
			if (!Strings.isNullOrEmpty(mGuid)) {
				return mGuid.equalsIgnoreCase(otherEntry.mGuid);
			} else if (!Strings.isNullOrEmpty(mLink)) {
				return mLink.equalsIgnoreCase(otherEntry.mLink);
			} else if (!Strings.isNullOrEmpty(mTitle)) {
				return mTitle.equalsIgnoreCase(otherEntry.mTitle);
			} else if (!Strings.isNullOrEmpty(mDescription)) {
				return mDescription.equalsIgnoreCase(otherEntry.mDescription);
			} else {
				return super.equals(o);
			}
		}
	}

	@Override
	public int hashCode() {
		// Uses the same key order as equals, and hashes each key ignoring case, so values that differ
		// only in case hash alike.
		return !Strings.isNullOrEmpty(mGuid) ? Strings.hashCodeIgnoreCase(mGuid) : (!Strings.isNullOrEmpty(mLink) ? Strings.hashCodeIgnoreCase(mLink) : (!Strings
                .isNullOrEmpty(mTitle) ? Strings.hashCodeIgnoreCase(mTitle) : (!Strings.isNullOrEmpty(mDescription) ? Strings.hashCodeIgnoreCase(mDescription) : super
                .hashCode())));
	}

	public long getFeedId() {
		return mFeedId;
	}

	public BasicRssItem setFeedId(long mFeedId) {
		this.mFeedId = mFeedId;
		return this;
	}

	public long getCreated() {
		return mCreated;
	}

	public BasicRssItem setCreated(long mCreated) {
		this.mCreated = mCreated;
		return this;
	}

	public String getGuid() {
		return mGuid;
	}

	public BasicRssItem setGuid(String mGuid) {
		this.mGuid = mGuid;
		return this;
	}

	public String getLink() {
		return mLink;
	}

	public String getLinkMd5() {
		// Lowercases the link before passing it to MD5.MD5_32, so links that differ only in case
		// give the same digest, matching equals. A null or empty link gives null.
		return Strings.isNullOrEmpty(mLink) ? null : MD5.MD5_32(mLink.toLowerCase());
	}

	public BasicRssItem setLink(String mLink) {
		this.mLink = mLink;
		return this;
	}

	public String getTitle() {
		return mTitle;
	}

	public BasicRssItem setTitle(String mTitle) {
		this.mTitle = mTitle;
		return this;
	}

	public String getDescription() {
		return mDescription;
	}

	public BasicRssItem setDescription(String mDescription) {
		this.mDescription = mDescription;
		return this;
	}

	public String getImage() {
		return mImage;
	}

	public BasicRssItem setImage(String image) {
		this.mImage = image;
		return this;
	}

	public long getPubdate() {
		return mPubdate;
	}

	public BasicRssItem setPubdate(long mPubdate) {
		this.mPubdate = mPubdate;
		return this;
	}
}
