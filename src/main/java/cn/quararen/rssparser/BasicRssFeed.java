/*
 * Holds one parsed RSS or Atom feed: its URL and link, title, charset, type, HTTP caching headers,
 * image and item list. Every setter except setImage returns the feed, so calls can be chained.
 * BasicRssFeedHandler fills the feed while parsing. Two feeds count as equal when their links
 * match ignoring case.
 */
package cn.quararen.rssparser;

import cn.quararen.rssparser.util.Strings;

import java.util.List;

public class BasicRssFeed {
	private String mUrl;
	private String mLink;
	private String mTitle;
	private String mCharset;
	/**
	 * Holds TYPE_RSS or TYPE_ATOM. The default 0 equals TYPE_RSS until the handler sets the type
	 * when the root element closes.
	 */
	private int mType;
	private String mHttpHeaderEtag;
	private String mHttpHeaderLastModified;
	/**
	 * Null until set; the handler's constructor installs an empty list if it finds null here.
	 */
	private List<BasicRssItem> mItems;
	private String mImage;

	public static final int TYPE_RSS = 0;
	public static final int TYPE_ATOM = 1;

	@Override
	public boolean equals(Object o) {
		if (o == null) {
			return false;
		} else if (!BasicRssFeed.class.isInstance(o)) {
			return false;
		} else {
			BasicRssFeed otherEntry = (BasicRssFeed) o;
			// With a link, the other feed's link must match it ignoring case, and a null link on
			// the other side gives false. Without a link, this falls back to identity, so a feed
			// with no link equals only itself.
			if (!Strings.isNullOrEmpty(mLink)) {
				return mLink.equalsIgnoreCase(otherEntry.mLink);
			} else {
				return super.equals(o);
			}
		}
		
	}

	@Override
	public int hashCode() {
		// Hashes the link ignoring case, matching equals, so links that differ only in case get
		// the same hash code.
		return !Strings.isNullOrEmpty(mLink) ? Strings.hashCodeIgnoreCase(mLink) : super.hashCode();
	}

	public String getUrl() {
		return mUrl;
	}

	public BasicRssFeed setUrl(String mUrl) {
		this.mUrl = mUrl;
		return this;
	}

	public String getLink() {
		return mLink;
	}

	public BasicRssFeed setLink(String mLink) {
		this.mLink = mLink;
		return this;
	}

	public String getTitle() {
		return mTitle;
	}

	public BasicRssFeed setTitle(String mTitle) {
		this.mTitle = mTitle;
		return this;
	}

	public String getCharset() {
		return mCharset;
	}

	public BasicRssFeed setCharset(String mCharset) {
		this.mCharset = mCharset;
		return this;
	}

	public int getType() {
		return mType;
	}

	public BasicRssFeed setType(int mType) {
		this.mType = mType;
		return this;
	}

	public String getHttpHeaderEtag() {
		return mHttpHeaderEtag;
	}

	public BasicRssFeed setHttpHeaderEtag(String mHttpHeaderEtag) {
		this.mHttpHeaderEtag = mHttpHeaderEtag;
		return this;
	}

	public String getHttpHeaderLastModified() {
		return mHttpHeaderLastModified;
	}

	public BasicRssFeed setHttpHeaderLastModified(String mHttpHeaderLastModified) {
		this.mHttpHeaderLastModified = mHttpHeaderLastModified;
		return this;
	}

	public List<BasicRssItem> getItems() {
		return mItems;
	}

	public BasicRssFeed setItems(List<BasicRssItem> mItems) {
		this.mItems = mItems;
		return this;
	}

	public void setImage(String image){
		this.mImage = image;
	}

	public String getImage() {
		return mImage;
	}
}
