/*
 * Fills one BookInfo from a flat XML response with SAX. startElement clears the text buffer,
 * characters collects text, and endElement copies that text into the BookInfo field whose tag
 * matches, ignoring case. An error element only sets a flag. Callers run the parse with this
 * instance, then read isErrorResponse and getResult from it.
 */
package cn.quararen.browser.util;

import android.text.TextUtils;

import cn.quararen.browser.model.NovelDataStructure;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserNovelBookInfo extends DefaultHandler {
	private static final String TAG_AUTHOR = "author",TAG_STATUS = "status",TAG_CATEGORY = "category",
								TAG_LAST_UPDATE="last_update", TAG_STORY_DONE = "story_done",
								TAG_BOOK_NAME = "bookname", TAG_NEED_SHOW_NAME = "show_name",
								TAG_ERROR = "error";
	
	private String mElementValue;
	private cn.quararen.browser.model.NovelDataStructure.BookInfo mBookInfo;
	private boolean mIsErrorResponse = false;
	public XmlParserNovelBookInfo()
	{
		mBookInfo = new cn.quararen.browser.model.NovelDataStructure.BookInfo();
	}
	
	public boolean isErrorResponse()
	{return mIsErrorResponse;}
	
	public cn.quararen.browser.model.NovelDataStructure.BookInfo getResult()
	{
		return mBookInfo;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		mElementValue = null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		// Appends each chunk delivered, since the parser may split one element's text across
		// several calls.
		String chunk = new String(ch,start,length);
		mElementValue = mElementValue == null ? chunk : mElementValue + chunk;
	}

	 @Override
	 public void endElement(String uri, String localName, String qName) throws SAXException {
		 super.endElement(uri, localName, qName);
		 // Uses the qualified name when localName is empty; an element with neither name is
		 // skipped.
		 if(TextUtils.isEmpty(localName))
			 localName = qName;
		 if(TextUtils.isEmpty(localName))
			 return;
		 
		 if(localName.equalsIgnoreCase(TAG_ERROR)){
			 mIsErrorResponse = true;
		 }
		 else if(localName.equalsIgnoreCase(TAG_AUTHOR)){
			 mBookInfo.Author = mElementValue;
		 }else if(localName.equalsIgnoreCase(TAG_STATUS)){
			 mBookInfo.Status = mElementValue;
		 }else if(localName.equalsIgnoreCase(TAG_CATEGORY)){
			 mBookInfo.Category = mElementValue;
		 }else if(localName.equalsIgnoreCase(TAG_LAST_UPDATE)){
			 mBookInfo.LastUpdate = mElementValue;
		 }else if(localName.equalsIgnoreCase(TAG_STORY_DONE)){
			 // Boolean.valueOf gives true only for "true" in any letter case, so null or any other
			 // text gives false.
			 mBookInfo.IsStoryDone = Boolean.valueOf(mElementValue);
		 }else if(localName.equalsIgnoreCase(TAG_BOOK_NAME)){
			 mBookInfo.Name = mElementValue;
		 }else if(localName.equalsIgnoreCase(TAG_NEED_SHOW_NAME)){
			 mBookInfo.NeedShowName = Boolean.valueOf(mElementValue);
		 }
		 // Cleared so that a parent's endElement sees only the text after its last child, not the
		 // child's value.
		 mElementValue = null;
	 }
}
