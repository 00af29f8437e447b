/*
 * Fills one RSSItem from the fields of an RSS item or Atom entry as a SAX parser walks the feed.
 * At each start tag, startElement makes a new text buffer and raises the flag for the field it
 * knows. While any flag is up, characters adds text to that buffer. At the end tag, endElement
 * trims the text and writes it to the item, but only inside item or entry. Dates and the numeric
 * tags are converted there, and a bad date stops the parse with a SAXException.
 */
package cn.quararen.browser.model;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.TimeFormatException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RSSItemHandler extends DefaultHandler {

	/**
	 * Shared parser for RSS pubDate text such as "Tue, 10 Jun 2003 04:00:00 +0000"; Locale.US
	 * keeps day and month names English whatever the device locale is.
	 */
	protected static final SimpleDateFormat RFC822_DATE_FORMAT = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

	/**
	 * Target of every setter call below; it comes from the constructor or, when that was null, is
	 * created in startDocument.
	 */
	private RSSItem mItem;
	/**
	 * True from an item or entry start tag to its end tag; feed-level fields such as the channel
	 * title are read but never stored.
	 */
	private boolean isItem = false;
	/**
	 * Each flag marks an open element whose text should be gathered into mSb.
	 */
	private boolean isTitle = false;
	private boolean isLink = false;
	private boolean isGuid = false;
	private boolean isPubdate = false;
	private boolean isDescription = false;
	private boolean isQuaraRenReader = false;
	private boolean isQuaraRenReaderTimestamp = false;
	private boolean isQuaraRenImage = false;
	private boolean isQuaraRenTimestamp = false;
	private boolean isQuaraRenVoted = false;
	private boolean isQuaraRenId = false;
	
	/**
	 * Replaced at every start tag, so it holds only text seen since the most recent start tag.
	 */
	private StringBuffer mSb;

	/**
	 * A null item leaves mItem unset until startDocument builds a fresh one.
	 */
	public RSSItemHandler(RSSItem item) {
		if (item != null) {
			mItem = item;
		}
	}

	@Override
	public void startDocument() throws SAXException {
		if (mItem == null) {
			mItem = new RSSItem();
		}
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		mSb = new StringBuffer();
		// Tags match by local name, with no namespace prefix and in any letter case.
		String value = localName.trim();
		if (value.equalsIgnoreCase("item") || value.equalsIgnoreCase("entry")) {
			this.isItem = true;
		} else {
			if (value.equalsIgnoreCase("title")) {
				this.isTitle = true;
			} else if (value.equalsIgnoreCase("quararen_image")) {
				this.isQuaraRenImage = true;
			} else if (value.equalsIgnoreCase("quararen_timestamp")) {
				this.isQuaraRenTimestamp = true;
			} else if (value.equalsIgnoreCase("quararen_reader_timestamp")) {
				this.isQuaraRenReaderTimestamp = true;
			} else if (value.equalsIgnoreCase("quararen_voted")) {
				this.isQuaraRenVoted = true;
			} else if (value.equalsIgnoreCase("quararen_id")) {
				this.isQuaraRenId = true;
			} else if (value.equalsIgnoreCase("quararen_reader")) {
				this.isQuaraRenReader = true;
			} else if (value.equalsIgnoreCase("link")) {
				this.isLink = true;
				// Atom links carry the URL in href; only a missing rel or rel="alternate" is
				// stored, so rel="self" or "enclosure" is skipped.
				String href = attributes.getValue("href");
				String rel = attributes.getValue("rel");
				if (this.isItem && href != null
						&& (rel == null || rel.equalsIgnoreCase("alternate"))) {
					mItem.setLink(href.trim());
				}
			} else if (value.equalsIgnoreCase("guid")) {
				this.isGuid = true;
			} else if (value.equalsIgnoreCase("pubDate")
					|| value.equalsIgnoreCase("published")) {
				this.isPubdate = true;
			} else if (value.equalsIgnoreCase("description")
					|| value.equalsIgnoreCase("summary")
					|| value.equalsIgnoreCase("content")) {
				this.isDescription = true;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String value = localName.trim();
		if (value.equalsIgnoreCase("item") || value.equalsIgnoreCase("entry")) {
			this.isItem = false;
		} else {
			if (value.equalsIgnoreCase("title")) {
				if (this.isItem) {
					mItem.setTitle(mSb.toString().trim());
					this.isTitle = false;
				}
			} else if (value.equalsIgnoreCase("link")) {
				if (this.isItem) {
					// RSS links carry the URL as text; empty text, as in a self-closing Atom link,
					// keeps the href stored at the start tag.
					if (!TextUtils.isEmpty(mSb.toString().trim())) {
						mItem.setLink(mSb.toString().trim());
					}
				}
				this.isLink = false;
			} else if (value.equalsIgnoreCase("pubDate")
					|| value.equalsIgnoreCase("published")) {
				if (this.isItem) {
					
					// A missing or blank date is stored as 0.
					if (TextUtils.isEmpty(mSb.toString().trim())) {
						mItem.setPubdate(0L);
					} else if (value.equalsIgnoreCase("published")) {
						try {
							Time time = new Time();
							time.parse3339(mSb.toString().trim());
							mItem.setPubdate(time.toMillis(false));
						} catch (TimeFormatException tfe) {
							// A date that cannot be parsed ends the whole document parse.
							throw new SAXException(tfe);
						}
					} else {
						try {
							mItem.setPubdate(RFC822_DATE_FORMAT.parse(
								mSb.toString().trim()).getTime());
						} catch (ParseException pe) {
							throw new SAXException(pe);
						}
					}
				}
				this.isPubdate = false;
			} else if (value.equalsIgnoreCase("guid")) {
				if (this.isItem) {
					mItem.setGuid(mSb.toString().trim());
				}
				this.isGuid = false;
			} else if (value.equalsIgnoreCase("description")
					|| value.equalsIgnoreCase("summary")
					|| value.equalsIgnoreCase("content")) {
				if (this.isItem) {
					mItem.setDescription(mSb.toString().trim());
				}
				this.isDescription = false;
			} else if (value.equalsIgnoreCase("quararen_reader")) {
				if (this.isItem) {
					mItem.setQuaraRenReader(mSb.toString().trim());
				}
				this.isQuaraRenReader = false;
			} else if (value.equalsIgnoreCase("quararen_image")) {
				if (this.isItem) {
					mItem.setImage(mSb.toString().trim());
				}
				this.isQuaraRenImage = false;
			} else if (value.equalsIgnoreCase("quararen_timestamp")) {
				if (this.isItem) {
					// Non-numeric text here throws NumberFormatException, which is not wrapped in
					// a SAXException.
					mItem.setQuaraRenTimestamp(Long.parseLong(mSb.toString().trim()));
				}
				this.isQuaraRenTimestamp = false;
			} else if (value.equalsIgnoreCase("quararen_reader_timestamp")) {
				if (this.isItem) {
					mItem.setQuaraRenReaderTimestamp(Long.parseLong(mSb.toString().trim()));
				}
				this.isQuaraRenReaderTimestamp = false;
			} else if (value.equalsIgnoreCase("quararen_voted")) {
				if (this.isItem) {
					mItem.setQuaraRenVoted(Integer.parseInt(mSb.toString().trim()));
				}
				this.isQuaraRenVoted = false;
			} else if (value.equalsIgnoreCase("quararen_id")) {
				if (this.isItem) {
					mItem.setQuaraRenId(mSb.toString().trim());
				}
				this.isQuaraRenId = false;
			}
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
			throws SAXException {
		// A parser may deliver one element's text in several chunks, so each chunk is appended
		// rather than assigned.
		if (this.isTitle || this.isLink || this.isPubdate || this.isGuid
				|| this.isDescription || this.isQuaraRenImage || this.isQuaraRenTimestamp || this.isQuaraRenReaderTimestamp || this.isQuaraRenVoted || this.isQuaraRenId || this.isQuaraRenReader ) {
			mSb.append(new String(ch, start, length));
		}
	}
}
