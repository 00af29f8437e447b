/*
 * Parses OPML with SAX into catalogs of feeds. An outline without a type attribute opens a catalog
 * named by its text. Typed outlines inside it become attribute maps tagged with that catalog name,
 * and the catalog's list is stored when its outline closes. Results build up in one list across
 * every parse on the same instance, since nothing resets it.
 */
package cn.quararen.browser.model;

import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OPMLHandler extends DefaultHandler {
	
	public static final String OUTLINE_TAG = "outline";
	public static final String CATALOG_TAG = "catalog";
	public static final String TEXT_TAG = "text";
	public static final String TITLE_TAG = "title";
	public static final String TYPE_TAG = "type";
	public static final String XML_TAG = "xmlUrl";
	public static final String HTML_TAG = "htmlUrl";
	public static final String IMAGE_TAG = "image";
	public static final String ENCODING_TAG = "encoding";
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Example: <outline text="News"><outline type="rss" text="A"/></outline> sets strCatalog
		// to News, then adds a map with text A, type rss and catalog News. Absent attributes are
		// stored as null.
		if (localName.equalsIgnoreCase(OPMLHandler.OUTLINE_TAG)) {
			String type = attributes.getValue(OPMLHandler.TYPE_TAG);
			if (TextUtils.isEmpty(type)) {
				strCatalog = attributes.getValue(OPMLHandler.TEXT_TAG);
				mPerCatalogList = new ArrayList<HashMap<String, String>>();
				isFeed = false;
			}else {
				HashMap<String, String> groupList = new HashMap<String, String>();
				groupList.put(OPMLHandler.TEXT_TAG, attributes.getValue(OPMLHandler.TEXT_TAG));
				groupList.put(OPMLHandler.TITLE_TAG, attributes.getValue(OPMLHandler.TITLE_TAG));
				groupList.put(OPMLHandler.TYPE_TAG, attributes.getValue(OPMLHandler.TYPE_TAG));
				groupList.put(OPMLHandler.XML_TAG, attributes.getValue(OPMLHandler.XML_TAG));
				groupList.put(OPMLHandler.HTML_TAG, attributes.getValue(OPMLHandler.HTML_TAG));
				groupList.put(OPMLHandler.IMAGE_TAG, attributes.getValue(OPMLHandler.IMAGE_TAG));
				groupList.put(OPMLHandler.CATALOG_TAG, strCatalog);
				// A typed outline outside any open catalog outline has no list and is skipped.
				if (mPerCatalogList != null) {
					mPerCatalogList.add(groupList);
				}
				isFeed = true;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase(OPMLHandler.OUTLINE_TAG)){
			// Only a catalog outline closes a list: a feed outline's end sees isFeed true and is
			// skipped. A catalog with no feeds is still stored, as an empty list.
			if(!isFeed && mPerCatalogList != null) {
				mFeedList.add(mPerCatalogList);
				mPerCatalogList = null;
			}
		}
		// Cleared on every end tag so the next outline close is judged afresh. In the example, the
		// end of A resets it before the end of News arrives.
		isFeed = false;
	}
	
	public List<List<HashMap<String, String>>> getFeedList() {
		return mFeedList;
	}
	
	public void parseXML(String data) throws IOException, SAXException, ParserConfigurationException {
		XMLReader xr = getParser();
		// The string is encoded with the platform default charset, and the parser decodes those
		// bytes itself.
		InputSource inputSource = new InputSource(new ByteArrayInputStream(data.getBytes()));
		xr.parse(inputSource);
	}
	
	/**
	 * Builds a new reader on each call, and every one sends its events to this same handler.
	 */
	private XMLReader getParser () throws SAXException, ParserConfigurationException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// localName is read below, which a parser gives only when namespace aware
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		try {
			// Turning these off stops the parser from pulling in external entities declared in a
			// DTD.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXNotRecognizedException e) {
			// parser does not know these features; keep its defaults
		} catch (SAXNotSupportedException e) {
			// parser cannot change these features; keep its defaults
		}
		xr.setContentHandler(this);
		return xr;
	}
	
	public void parseXML(InputStream data) throws IOException, SAXException, ParserConfigurationException {
		getParser().parse(new InputSource(data));
	}
	
	private List<List<HashMap<String, String>>> mFeedList = new ArrayList<List<HashMap<String, String>>>();
	private List<HashMap<String, String>> mPerCatalogList = null;
	private String strCatalog;
	private boolean isFeed = false;
}
