/*
 * Collects feed entries from an OPML document by streaming it through a SAX parser. Each outline
 * element with a non-empty type attribute becomes a map of its text, title, type, xmlUrl and
 * htmlUrl attributes, added to a list in document order. Both parseXML overloads build a fresh
 * reader with external entities turned off and register this handler on it. Results pile up in the
 * same list across calls, and getFeedList returns that live list.
 */
package cn.quararen.rssparser;

import cn.quararen.rssparser.util.Strings;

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
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class OPMLHandler extends DefaultHandler
{
	public static final String TITLE_TAG = "title";

	public static final String TEXT_TAG = "text";

	public static final String XML_TAG = "xmlUrl";

	public static final String HTML_TAG = "htmlUrl";

	public static final String TYPE_TAG = "type";

	public static final String ENCODING_TAG = "encoding";

	public static final String OUTLINE_TAG = "outline";

	/**
	 * Never cleared, so parsing two documents with one handler appends both sets of entries.
	 * Attributes missing from an element are stored as null values.
	 */
	private List<HashMap<String, String>> mFeedList = new ArrayList<HashMap<String, String>>();

	@Override
	public void startElement(String uri, String localName, String qName,
	        Attributes attributes) throws SAXException
	{
		// OPML：<outline/> 节点
		if (localName.equalsIgnoreCase(OUTLINE_TAG)
		        || qName.equalsIgnoreCase(OUTLINE_TAG))
		{
			// Outlines with a missing or empty type are skipped. Their nested outlines still
			// arrive as separate startElement calls, so children are not lost.
			if (!Strings.isNullOrEmpty(attributes.getValue(TYPE_TAG)))
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put(TEXT_TAG, attributes.getValue(TEXT_TAG));
				map.put(TITLE_TAG, attributes.getValue(TITLE_TAG));
				map.put(TYPE_TAG, attributes.getValue(TYPE_TAG));
				map.put(XML_TAG, attributes.getValue(XML_TAG));
				map.put(HTML_TAG, attributes.getValue(HTML_TAG));
				mFeedList.add(map);
			}
		}
	}

	public List<HashMap<String, String>> getFeedList()
	{
		return mFeedList;
	}

	public void parseXML(String xml) throws IOException, SAXException,
	        ParserConfigurationException
	{
		// The string is encoded with the platform default charset. The parser then decodes those
		// bytes by the document's own declaration, or by UTF-8 when there is none.
		getParser().parse(
		        new InputSource(new ByteArrayInputStream(xml.getBytes())));
	}

	private XMLReader getParser() throws SAXException,
	        ParserConfigurationException
	{
		// A new factory and reader on every call keeps parses independent. The features are set
		// before newSAXParser so that the created parser uses them.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// do not resolve external entities
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// Only the content handler is registered, so parse errors follow the reader's default
		// error handling.
		xr.setContentHandler(this);
		return xr;
	}

	public void parseXML(InputStream is) throws IOException, SAXException,
	        ParserConfigurationException
	{
		getParser().parse(new InputSource(is));
	}

}
