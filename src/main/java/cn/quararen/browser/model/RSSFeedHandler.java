/*
 * Extends the base SAX RSS handler to read quararen_* elements into the feed and its RSSItem
 * entries. handleStartElement sets a flag and a new buffer for a recognised element. characters
 * fills the buffer while a flag is set, and handleEndElement parses the trimmed text, stores it
 * and clears the flag. Item timestamps are tracked across the parse and merged into the feed in
 * endDocument.
 */
package cn.quararen.browser.model;

import cn.quararen.rssparser.util.DateTimeHelper;
import cn.quararen.rssparser.BasicRssFeedHandler;
import cn.quararen.rssparser.BasicRssItem;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Adds the quararen_* extension elements to the basic RSS parser and records the oldest and newest
 * item timestamps seen.
 */
public class RSSFeedHandler extends BasicRssFeedHandler {

	
	private RSSFeed mFeed;
	private StringBuilder mSb2;
	/**
	 * These start at 0 and Long.MAX_VALUE so that the first parsed item timestamp replaces both.
	 */
	private long lastItemTimeStamp = 0;
	private long firstItemTimeStamp = Long.MAX_VALUE;

	public RSSFeedHandler(RSSFeed feed) {
		super(feed);

		// A null feed is replaced with a new one in startDocument, before any element arrives.
		if (feed != null) {
			mFeed = feed;
		}

	}

	@Override
	protected BasicRssItem createNewRssItem() {
		return new RSSItem();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();

		if (mFeed == null) {
			mFeed = new RSSFeed();;
		}

		if (mFeed.getItems() == null) {
			mFeed.setItems(new ArrayList<BasicRssItem>());
		}
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();

		// Example: items at 100, 300 and 200 give first 100 and last 300. A stored span of 150 to
		// 250 becomes 100 to 300, and a stored first of 0 is simply replaced by 100.
		mFeed.setRefresh(DateTimeHelper.getCurrentTimestamp());
		// The stored items span the oldest to the newest timestamp; an answer only widens the span.
		if (mFeed.getQuaraRenFirstItemTimeStamp() <= 0 || firstItemTimeStamp < mFeed.getQuaraRenFirstItemTimeStamp()) {
			mFeed.setQuaraRenFirstItemTimeStamp(firstItemTimeStamp);
		}
		if (lastItemTimeStamp > mFeed.getQuaraRenLastItemTimeStamp()) {
			mFeed.setQuaraRenLastItemTimeStamp(lastItemTimeStamp);
		}
	}

	@Override
	public void handleEndElement(String localName, String qName, int featureHandlingStatus) throws SAXException {
		// Handled only when the base class passes a nonzero status.
		if (featureHandlingStatus != 0) {
			String elementValue = mSb2.toString().trim();
			// isFeed and isItem come from the base class. The last-item timestamp is read at feed
			// level, and the other elements only inside an item.
			if (this.isFeed) {
				if (localName.equalsIgnoreCase("quararen_lastitem_timestamp")) {
					mFeed.setQuaraRenLastItemTimeStamp(Long.parseLong(elementValue));
					isQuaraRenLastitemTimestamp = false;
				}
			}
			if (this.isItem) {
				// The cast holds while the base class builds its current item through
				// createNewRssItem, which returns RSSItem.
				RSSItem mRssItem = (RSSItem) mItem;
				if (localName.equalsIgnoreCase("quararen_reader")) {
					mRssItem.setQuaraRenReader(elementValue);
					isQuaraRenReader = false;
				}else if (localName.equalsIgnoreCase("quararen_image")) {
					mRssItem.setImage(elementValue);
					isQuaraRenImage = false;
				}else if (localName.equalsIgnoreCase("quararen_timestamp")) {
					// Non-numeric text makes parseLong throw NumberFormatException, which is not
					// caught here and leaves the parse.
					long timestamp = Long.parseLong(elementValue);
					if (timestamp < firstItemTimeStamp) {
						firstItemTimeStamp = timestamp;
					}
					if (timestamp > lastItemTimeStamp) {
						lastItemTimeStamp = timestamp;
					}
					mRssItem.setQuaraRenTimestamp(timestamp);;
					isQuaraRenTimestamp = false;
				}else if (localName.equalsIgnoreCase("quararen_reader_timestamp")) {
					mRssItem.setQuaraRenReaderTimestamp(Long.parseLong(elementValue));
					isQuaraRenReaderTimestamp = false;
				}else if (localName.equalsIgnoreCase("quararen_voted")) {
					mRssItem.setQuaraRenVoted(Integer.parseInt(elementValue));
					isQuaraRenVoted = false;
				}else if (localName.equalsIgnoreCase("quararen_id")) {
					mRssItem.setQuaraRenId(elementValue);
					isQuaraRenId = false;
				}
			}
		}

		
	}

	@Override
	public void handleStartElement(String localName, Attributes attrs, int featureHandlingStatus) throws SAXException {
		if (featureHandlingStatus != 0) {
			// A new buffer for each recognised start element drops text left over from the
			// previous element.
			mSb2 = new StringBuilder();
			if (localName.equalsIgnoreCase("quararen_lastitem_timestamp")) {
				isQuaraRenLastitemTimestamp = true;
			}else if (localName.equalsIgnoreCase("quararen_reader")) {
				isQuaraRenReader = true;
			}else if (localName.equalsIgnoreCase("quararen_image")) {
				isQuaraRenImage = true;
			}else if (localName.equalsIgnoreCase("quararen_timestamp")) {
				isQuaraRenTimestamp = true;
			}else if (localName.equalsIgnoreCase("quararen_reader_timestamp")) {
				isQuaraRenReaderTimestamp = true;
			}else if (localName.equalsIgnoreCase("quararen_voted")) {
				isQuaraRenVoted = true;
			}else if (localName.equalsIgnoreCase("quararen_id")) {
				isQuaraRenId = true;
			}
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException
	{
		// The base class still sees every character run first, so its own fields are filled as
		// usual.
		super.characters(ch, start, length);
		// Text is collected only inside a recognised quararen_* element, so buffered text never mixes
		// with other elements.
		if (isQuaraRenLastitemTimestamp || isQuaraRenImage || isQuaraRenTimestamp || isQuaraRenReaderTimestamp || isQuaraRenVoted || isQuaraRenId || isQuaraRenReader) {
			mSb2.append(new String(ch, start, length));
		}
	}

	private boolean isQuaraRenReader = false;
	private boolean isQuaraRenLastitemTimestamp = false;
	private boolean isQuaraRenImage = false;
	private boolean isQuaraRenTimestamp = false;
	private boolean isQuaraRenReaderTimestamp = false;
	private boolean isQuaraRenVoted = false;
	private boolean isQuaraRenId = false;
	
}
