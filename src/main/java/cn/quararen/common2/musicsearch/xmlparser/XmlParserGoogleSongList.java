/*
 * Builds a MusicInfoSongList from a SAX stream of song XML. Each song element opens a new item,
 * and when a known child element closes, its text is copied into the most recently added item.
 * startElement resets the shared text buffer, characters appends to it and endElement reads it, so
 * the handler relies on the usual start, text, end order of events. The result is tagged with the
 * provider "google" and is read through getResultSongList after parsing.
 */
package cn.quararen.common2.musicsearch.xmlparser;

import android.text.TextUtils;
import android.util.Log;

import cn.quararen.common2.musicsearch.MusicInfoSongList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlParserGoogleSongList extends DefaultHandler
{
	private static final String LOG_TAG = "browser/XmlParser/GoogleSongList";
	
	private MusicInfoSongList mResult = new MusicInfoSongList();
	private String mCurrentElementValue;
	
	public XmlParserGoogleSongList()
	{
		mResult.Provider = "google";
	}
	
	public MusicInfoSongList getResultSongList()
	{
		return mResult;
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		super.startElement(uri, localName, qName, attributes);
		mCurrentElementValue = "";
		// Falls back to the qualified name when the parser reports no local name, as it does when
		// namespace processing is off; if both are empty, the element is skipped.
		if(TextUtils.isEmpty(localName)) localName = qName;
		if(TextUtils.isEmpty(localName)) return;
		
		if(localName.equalsIgnoreCase("song"))
		{
			mResult.Songs.add(new MusicInfoSongList.SongItem());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException 
	{
		super.characters(ch, start, length);
		// A SAX parser may split one element's text over several calls, so the chunks are joined;
		// the value is cleared when each element starts.
		mCurrentElementValue += new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		super.endElement(uri, localName, qName);
		if(TextUtils.isEmpty(localName)) localName = qName;
		if(TextUtils.isEmpty(localName)) return;
		
		// Child elements that come before the first song element are ignored, because there is no
		// item to fill yet.
		if(mResult.Songs.size() <= 0) return;
		
		// Fields always go to the last added item, so any matching element after a song closes
		// still updates that song until the next song element starts.
		MusicInfoSongList.SongItem current = mResult.Songs.get(mResult.Songs.size() - 1);
		
		// Names are matched ignoring case, so "ARTISTID" and "artistId" both fill ArtistId.
		if(localName.equalsIgnoreCase("id"))
		{
			current.Id = mCurrentElementValue;
		}
		else if(localName.equalsIgnoreCase("name"))
		{
			current.Name = mCurrentElementValue;
		}
		else if(localName.equalsIgnoreCase("artist"))
		{
			current.Artist = mCurrentElementValue;
		}
		else if(localName.equalsIgnoreCase("artistId"))
		{
			current.ArtistId = mCurrentElementValue;
		}
		else if(localName.equalsIgnoreCase("album"))
		{
			current.Album = mCurrentElementValue;
		}
		else if(localName.equalsIgnoreCase("albumId"))
		{
			current.AlbumId = mCurrentElementValue;
		}
		else if(localName.equalsIgnoreCase("duration"))
		{
			current.Duration = mCurrentElementValue;
			// Parses the text as a double so that fractional seconds are accepted and truncated:
			// "187.9" gives 187. Non-numeric or empty text is logged and leaves DurationInSecond
			// at its previous value, which is 0 for a new item.
			try { current.DurationInSecond = Double.valueOf(mCurrentElementValue).intValue(); } 
			catch(NumberFormatException nfe) { Log.e(LOG_TAG, "error", nfe); }
		}
		else if(localName.equalsIgnoreCase("canBeDownloaded"))
		{
			// Boolean.parseBoolean returns true only for "true" in any letter case, so "1", "yes"
			// or " true " with spaces give false.
			current.CanBeDownloaded = Boolean.parseBoolean(mCurrentElementValue);
		}
		else if(localName.equalsIgnoreCase("hasFullLyrics"))
		{
			current.HasFullLyrics = Boolean.parseBoolean(mCurrentElementValue);
		}
		else if(localName.equalsIgnoreCase("canBeStreamed"))
		{
			current.CanBeStreamed = Boolean.parseBoolean(mCurrentElementValue);
		}
		else if(localName.equalsIgnoreCase("hasSimilarSongs"))
		{
			current.HasSimilarSongs = Boolean.parseBoolean(mCurrentElementValue);
		}
		else if(localName.equalsIgnoreCase("hasRecommendation"))
		{
			current.HasRecommendation = Boolean.parseBoolean(mCurrentElementValue);
		}
	}

}
