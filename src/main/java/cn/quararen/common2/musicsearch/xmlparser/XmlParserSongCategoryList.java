/*
 * Builds a MusicInfoSongCategoryList from SAX events. It opens a new category item for each data
 * element and tags it with the provider given to the constructor. Text gathered between an
 * element's start and end is copied into the last added item according to the element's name. The
 * provider is also used to build a song list URL from a category id when no url element has set
 * one.
 */
package cn.quararen.common2.musicsearch.xmlparser;

import android.text.TextUtils;
import android.util.Log;

import cn.quararen.common2.musicsearch.MusicInfoCenter;
import cn.quararen.common2.musicsearch.MusicInfoSongCategoryList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserSongCategoryList extends DefaultHandler
{
	private static final String LOG_TAG = "browser/XmlParser/SongCategoryList";

	private MusicInfoSongCategoryList mResult;
	private String mCurrentElementValue;
	private String mProvider;
	
	public XmlParserSongCategoryList(String provider)
	{
		// A null or empty provider is rejected immediately, since every item is tagged with it and
		// derived category URLs are built from it.
		if(TextUtils.isEmpty(provider)) throw new IllegalArgumentException("provider");
		mResult = new MusicInfoSongCategoryList();
		mProvider = provider;
	}
	
	public MusicInfoSongCategoryList getResult()
	{
		return mResult;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);
		mCurrentElementValue = "";
		if(TextUtils.isEmpty(localName)) localName = qName;
		if(TextUtils.isEmpty(localName)) return;
		
		if(localName.equalsIgnoreCase("data"))
		{
			MusicInfoSongCategoryList.SongCategoryItem item = new MusicInfoSongCategoryList.SongCategoryItem();
			item.Provider = mProvider;
			mResult.SongCategories.add(item);
		}
		
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		super.characters(ch, start, length);
		mCurrentElementValue = (mCurrentElementValue == null ? "" : mCurrentElementValue) + new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);
		if(TextUtils.isEmpty(localName)) localName = qName;
		if(TextUtils.isEmpty(localName)) return;
		
		// Elements that come before the first data element are skipped, because there is no
		// category to fill yet.
		if(mResult.SongCategories.size() <= 0) return;
		
		MusicInfoSongCategoryList.SongCategoryItem current = mResult.SongCategories.get(mResult.SongCategories.size() - 1);
		
		if(localName.equalsIgnoreCase("name"))
		{
			current.Name = mCurrentElementValue;
		}
		else if(localName.equalsIgnoreCase("id"))
		{
			current.RawId = mCurrentElementValue;
			// The id fills the URL only when none is set yet. If a url element comes first, it
			// wins; if it comes after the id, it overwrites the derived URL. Either order
			// therefore keeps the explicit url.
			if(TextUtils.isEmpty(current.SongListUrl)) current.SongListUrl = MusicInfoCenter.getSongCategoryUrl(current.RawId, mProvider);
		}
		else if(localName.equalsIgnoreCase("url"))
		{
			current.SongListUrl = mCurrentElementValue;
		}
		else if(localName.equalsIgnoreCase("tcount"))
		{
			// Empty text leaves Count unchanged. "12" sets 12, while "12.5" or "abc" is logged and
			// ignored.
			try { if(!TextUtils.isEmpty(mCurrentElementValue)) current.Count = Integer.parseInt(mCurrentElementValue); }
			catch(NumberFormatException nfe) { Log.e(LOG_TAG, "error", nfe); }
		}
		else if(localName.equalsIgnoreCase("isnew"))
		{
			// Any non-zero integer means new, so "1" and "-1" give true and "0" gives false.
			// Non-numeric text is logged and leaves IsNew as it was.
			try { if(!TextUtils.isEmpty(mCurrentElementValue)) current.IsNew = (Integer.parseInt(mCurrentElementValue) != 0); }
			catch(NumberFormatException nfe) { Log.e(LOG_TAG, "error", nfe); }
		}
	}
}
