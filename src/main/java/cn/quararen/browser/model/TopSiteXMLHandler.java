/*
 * Parses a top-site XML string into records of group index, title and url, using itself as the SAX
 * content handler. The root element's "ver" attribute is compared with the version saved in
 * default shared preferences: an equal version aborts the parse with a SAXException, while a new
 * one is saved with "isNew" set to 1. Each group element sets the index that later item elements
 * copy into their records.
 */
package cn.quararen.browser.model;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public  class TopSiteXMLHandler extends DefaultHandler{

	public static final String ROOT_TAG 		= "root";	
	public static final String GROUP_TAG 	= "group";
	public static final String ITEM_TAG 	= "item";
	public static final String VER_ATT 		= "ver";
	public static final String INDEX_ATT		= "index";
	public static final String TITLE_ATT 	= "title";
	public static final String URL_ATT 		= "url";
	
	private final Context _context;
	
	
	public TopSiteXMLHandler(Context context) {
		_context 		= context;
	}
	
	/**
	 * Each record holds the enclosing group index, the title and the url, in document order.
	 */
	private ArrayList<String[]> mWebList = new ArrayList<String[]>();
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		
		if (localName.equalsIgnoreCase(ROOT_TAG)) {
			
			String _ver = attributes.getValue(VER_ATT);
			// A list of the stored version is not parsed again.
			if(_ver.equals(String.valueOf(PreferenceManager.getDefaultSharedPreferences(_context).getInt("top_version", 0)))) { 
				// Stops the parse at the root, so callers receive a SAXException and no items when
				// the version is unchanged.
				throw new SAXException(); 
			}else {
				// Stores the parsed version, and flags that a new list arrived.
				PreferenceManager.getDefaultSharedPreferences(_context).edit().putInt("top_version", Integer.parseInt(_ver)).commit();
				PreferenceManager.getDefaultSharedPreferences(_context).edit().putInt("isNew", 1).commit();
			}
		}
		if(localName.equalsIgnoreCase(GROUP_TAG)){
			_index = attributes.getValue(INDEX_ATT);
		}
		if(localName.equalsIgnoreCase(ITEM_TAG)) {
			
			String[] record = new String[3];
			// Items that appear before any group get the empty string as their index.
			record[0] = new String(this._index);
			record[1] = new String(attributes.getValue(TITLE_ATT));
			record[2] = new String(attributes.getValue(URL_ATT));
			
			mWebList.add(record);			
		}
	}
	
	public ArrayList<String[]> getWebList() {
		return mWebList;
	}
	
	/**
	 * 解析置顶网站的xml字符串
	 * @param xml_string
	 * @throws IOException
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 */
	public void parseXML(String xml_string) throws IOException, SAXException,ParserConfigurationException {
		XMLReader xr = this.getParser();
		// The string is turned into bytes with the platform's default charset.
		xr.parse(new InputSource(new ByteArrayInputStream(xml_string.getBytes())));
	}
	
	private XMLReader getParser() throws SAXException,ParserConfigurationException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		
		xr.setContentHandler(this);
		// never resolve external entities
		xr.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// An empty source makes any external entity resolve to no content.
				return new InputSource(new StringReader(""));
			}
		});
		
		return xr;
	}
	
	/**
	 * Set by the last group element seen; it is shared by all items up to the next group.
	 */
	String _index="";
}
