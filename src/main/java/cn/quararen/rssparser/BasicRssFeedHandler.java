/*
 * Fills a BasicRssFeed from SAX events for both RSS and Atom documents. startElement sets flags
 * that record which kinds of element are open, and characters buffers text only while one of those
 * flags is set. endElement then uses the flags to decide whether the text belongs to the current
 * item, the feed, an image block or a source block. Each item or entry element creates a fresh
 * item, which is added to the feed's list when it closes. Subclasses can react to every element
 * through handleStartElement and handleEndElement, which run both before and after the built-in
 * handling.
 */
package cn.quararen.rssparser;

import cn.quararen.rssparser.util.DateTimeHelper;
import cn.quararen.rssparser.util.ExtractorUtil;
import cn.quararen.rssparser.util.Strings;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BasicRssFeedHandler extends DefaultHandler {
	/**
	 * Each flag is true from the start of its element to the end of it. Nesting of the same kind
	 * is not counted, so one closing tag clears the flag.
	 */
	protected boolean isType = false;
	protected boolean isFeed = false;
	protected boolean isItem = false;
	protected boolean isTitle = false;
	protected boolean isLink = false;
	protected boolean isPubdate = false;
	protected boolean isGuid = false;
	protected boolean isDescription = false;
	protected boolean isSource = false;
	protected boolean isImage = false;

	protected BasicRssFeed mFeed;
	protected BasicRssItem mItem;
	/**
	 * Keeps the href attribute of the open link element, which Atom uses instead of text content.
	 */
	protected String mHrefAttribute;
	/**
	 * Starts at the document's start time and drops by one for each finished item. With start time
	 * T, the first item gets T, the second T-1, and so on, so created values are distinct and fall
	 * in document order.
	 */
	protected long mCreatedCheckpoint;

	/**
	 * Replaced at every element start, so it holds only text seen since the most recent start.
	 */
	private StringBuilder mSb;

	public BasicRssFeedHandler(BasicRssFeed feed) {
		if (feed == null) {
			throw new IllegalArgumentException("feed is null");
		}
		mFeed = feed;

		// endElement appends items to this list without a null check, so the list must exist
		// before parsing.
		if (mFeed.getItems() == null) {
			mFeed.setItems(new ArrayList<BasicRssItem>());
		}
	}

	/**
	 * Subclasses can override this to return their own item type, which is then filled and added
	 * like any other item.
	 */
	protected BasicRssItem createNewRssItem() {
		return new BasicRssItem();
	}

	/**
	 * PRE is passed before the built-in handling of an element, and POST after it.
	 */
	protected static final int ELEMENT_HANDLING_STATUS_PRE = 0;
	protected static final int ELEMENT_HANDLING_STATUS_POST = 1;

	public void handleStartElement(String localName, Attributes attributes, int status) throws SAXException {

	}

	public void handleEndElement(String localName, String elementValue, int status) throws SAXException {

	}

	@Override
	public void startDocument() throws SAXException {
		mCreatedCheckpoint = DateTimeHelper.getCurrentTimestamp();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		mSb = new StringBuilder();

		String value = localName.trim();
		// Falls back to the qualified name when the local name is empty, as it is when namespace
		// processing is off.
		if (Strings.isNullOrEmpty(localName)) {
			value = qName.trim();
		}

		handleStartElement(value, attributes, ELEMENT_HANDLING_STATUS_PRE);

		if (value.equalsIgnoreCase("rss")) {
			isType = true;
		} else if (value.equalsIgnoreCase("channel")) {
			isFeed = true;
		} else if (value.equalsIgnoreCase("feed")) {
			isType = true;
			isFeed = true;
		} else if (value.equalsIgnoreCase("item") || value.equalsIgnoreCase("entry")) {
			mItem = createNewRssItem();
			isItem = true;
		} else if (value.equalsIgnoreCase("title")) {
			isTitle = true;
		} else if (value.equalsIgnoreCase("link")) {
			if (attributes != null) {
				// Atom links carry their target in href; RSS links carry it as text, and the end
				// handler chooses between the two.
				mHrefAttribute = attributes.getValue("href");
			}
			isLink = true;
		} else if (value.equalsIgnoreCase("pubDate") || value.equalsIgnoreCase("published")) {
			isPubdate = true;
		} else if (value.equalsIgnoreCase("guid") || value.equalsIgnoreCase("id")) {
			isGuid = true;
		} else if (value.equalsIgnoreCase("description") || value.equalsIgnoreCase("summary") || value.equalsIgnoreCase("content")) {
			isDescription = true;
		} else if (value.equalsIgnoreCase("source")) {
			isSource = true;
		} else if (value.equalsIgnoreCase("image")) {
			isImage = true;
		} else if (value.equalsIgnoreCase("enclosure")) {
			// Ignored
		}

		handleStartElement(value, attributes, ELEMENT_HANDLING_STATUS_POST);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String value = localName.trim();
		if (Strings.isNullOrEmpty(localName)) {
			value = qName.trim();
		}
		// Trimmed, so surrounding whitespace and line breaks inside tags are dropped.
		String eleValue = mSb.toString().trim();

		handleEndElement(value, eleValue, ELEMENT_HANDLING_STATUS_PRE);
		if (value.equalsIgnoreCase("rss")) {
			mFeed.setType(BasicRssFeed.TYPE_RSS);
			isType = false;
		} else if (value.equalsIgnoreCase("feed")) {
			mFeed.setType(BasicRssFeed.TYPE_ATOM);
			isType = false;
			isFeed = false;
		} else if (value.equalsIgnoreCase("channel")) {
			isFeed = false;
		} else if (value.equalsIgnoreCase("item") || value.equalsIgnoreCase("entry")) {
			// Uses post-decrement, so this item gets the current checkpoint and the next item gets
			// one less.
			mItem.setCreated(mCreatedCheckpoint--);
			if(!Strings.isNullOrEmpty(mItem.getImage())){
				// Passes the image and the item's link to ExtractorUtil.fixExtractedUrl and stores
				// its result in place of the raw image value.
				String newImageUlr = ExtractorUtil.fixExtractedUrl(mItem.getImage(), mItem.getLink());
				mItem.setImage(newImageUlr);
			}
			mFeed.getItems().add(mItem);
			isItem = false;
		} else if (value.equalsIgnoreCase("title")) {
			// Source and image blocks are checked first, so their titles never overwrite the
			// item's or feed's title.
			if(isSource){

			} else if(isImage){

			} else if (isItem) {
				mItem.setTitle(eleValue);
			} else if (isFeed) {
				mFeed.setTitle(eleValue);
			}
			isTitle = false;
		} else if (value.equalsIgnoreCase("link") && !isSource) {
			if(isImage){

			} else if (isItem) {
				// Prefers href over text: an Atom link with href set takes the href even if the
				// element also has text.
				if (mHrefAttribute != null) {
					mItem.setLink(mHrefAttribute);
				} else {
					mItem.setLink(eleValue);
				}
			} else if (isFeed) {
				mFeed.setLink(mHrefAttribute != null ? mHrefAttribute : eleValue);
			}

			// Cleared so that one link's href cannot carry over to a later link that has only
			// text.
			mHrefAttribute = null;
			isLink = false;
		} else if (value.equalsIgnoreCase("url") && isImage) {
			// Only an image url seen inside the channel or feed sets the feed image; elsewhere it
			// is ignored.
			if (isFeed) {
				mFeed.setImage(eleValue);
			}
		} else if (value.equalsIgnoreCase("pubDate")) {
			if (isItem && !Strings.isNullOrEmpty(eleValue)) {
				// An empty date is skipped, so pubdate stays 0. The published branch below calls
				// the same parser with true instead of false.
				mItem.setPubdate(DateTimeHelper.parseRssDate(eleValue, false));
			}
			isPubdate = false;
		} else if (value.equalsIgnoreCase("published")) {
			if (isItem && !Strings.isNullOrEmpty(eleValue)) {
				mItem.setPubdate(DateTimeHelper.parseRssDate(eleValue, true));
			}
			isPubdate = false;
		} else if ((value.equalsIgnoreCase("guid") || value.equalsIgnoreCase("id")) && !isSource) {
			// Ids outside an item, such as an Atom feed's own id, are dropped.
			if (isItem) {
				mItem.setGuid(eleValue);
			}
			isGuid = false;
		} else if (value.equalsIgnoreCase("description") || value.equalsIgnoreCase("summary") || value.equalsIgnoreCase("content")) {
			if (isItem) {
				mItem.setDescription(eleValue);
			}
			isDescription = false;
		} else if (value.equalsIgnoreCase("source")) {
			isSource = false;
		} else if (value.equalsIgnoreCase("image")) {
			// An image element inside an item takes its text directly, and endElement later passes
			// it through the fix-up step when the item closes.
			if (isItem) {
				mItem.setImage(eleValue);
			}
			isImage = false;
		} else if (value.equalsIgnoreCase("enclosure")) {
			// Ignored
		}

		handleEndElement(value, eleValue, ELEMENT_HANDLING_STATUS_POST);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// isType stays true from the start of the rss or feed root to its end, so in practice all
		// text inside the root is buffered.
		if (isType || isTitle || isLink || isPubdate || isGuid || isDescription || isImage || isSource) {
			mSb.append(ch, start, length);
		}
	}
}
