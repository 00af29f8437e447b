/*
 * Builds a NovelBangdanInfo from attributes in an XML list. A search element supplies the search
 * template, and each bangdan element with both a name and a url adds one item, in document order.
 * Element names match without regard to case, and other elements are ignored.
 */
package cn.quararen.browser.util;

import android.text.TextUtils;

import cn.quararen.browser.model.NovelDataStructure;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserNovelBangdanList extends DefaultHandler {

	private final static String TAG_SEARCH = "search";
	private final static String TAG_SEARCH_TEMPLATE = "template";

	private final static String TAG_BANGDAN = "bangdan";
	private final static String TAG_BANGDAN_NAME = "name";
	private final static String TAG_BANGDAN_URL = "url";

	/**
	 * getResult returns this same object, so reading it mid-parse shows a partial result.
	 */
	private NovelDataStructure.NovelBangdanInfo mBangdan = new NovelDataStructure.NovelBangdanInfo();

	public XmlParserNovelBangdanList() {
		mBangdan.Bangdans = new ArrayList<NovelDataStructure.NovelBangdanItem>();
    }
	
	public NovelDataStructure.NovelBangdanInfo getResult() {
		return mBangdan;
	}
	
	@Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
	   super.startElement(uri, localName, qName, attributes);

		// fall back to the qualified name when no local name is reported
		if (TextUtils.isEmpty(localName)) {
			localName = qName;
		}

		// Elements with no attributes are skipped even when their name matches.
		if (!TextUtils.isEmpty(localName) && attributes != null && attributes.getLength() != 0) {

	       if (localName.equalsIgnoreCase(TAG_SEARCH)) {
	    	   // A later search element overwrites the template, with null if it lacks a template
	    	   // attribute.
	    	   mBangdan.SearchTemplate = attributes.getValue(TAG_SEARCH_TEMPLATE);

	       } else if (localName.equalsIgnoreCase(TAG_BANGDAN)) {
	    	   NovelDataStructure.NovelBangdanItem newItem = new NovelDataStructure.NovelBangdanItem(); 
	    	   newItem.Name = attributes.getValue(TAG_BANGDAN_NAME);
	    	   newItem.Url = attributes.getValue(TAG_BANGDAN_URL);
	    	   // An entry such as name="Top" with no url is dropped.
	    	   if (!TextUtils.isEmpty(newItem.Name) && !TextUtils.isEmpty(newItem.Url)) {
	    		   mBangdan.Bangdans.add(newItem);
	    	   }
	    	   
	       }
		}
	   
	   
   }
}
