/*
 * Holds one provider's song search result as a serializable list of song items. The Google song
 * list parser creates one item per song element and fills its fields from that element's children.
 */
package cn.quararen.common2.musicsearch;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicInfoSongList implements Serializable
{
	
	private static final long serialVersionUID = -8013789505633883280L;
	
	public static class SongItem implements Serializable
	{
		private static final long serialVersionUID = 7219811458795713808L;
		
		public String Id;
		public String Name;
		public String Artist;
		public String ArtistId;
		public String Album;
		public String AlbumId;
		public String Duration;
		
		/**
		 * Duration keeps the text as received, while this holds the same value that the parser
		 * converts to whole seconds, truncating any fraction: "215.7" gives 215.
		 */
		public int DurationInSecond;
		
		public boolean CanBeDownloaded;
		public boolean HasFullLyrics;
		public boolean CanBeStreamed;
		public boolean HasSimilarSongs;
		public boolean HasRecommendation;
		
		/**
		 * Has no initial map, so it stays null until something assigns it.
		 */
		public HashMap<String, String> OtherInfo;
		
		@Override
		public String toString()
		{
			// Joins the non-empty fields name, artist, album and duration in that order with
			// single spaces, so a missing field leaves no double space: name "A" with only
			// duration "3:10" gives "A 3:10".
			StringBuilder retsb = new StringBuilder();
			if(!TextUtils.isEmpty(Name)) retsb.append(Name);
			if(!TextUtils.isEmpty(Artist)) 
			{
				if(retsb.length() != 0) retsb.append(' ');
				retsb.append(Artist);
			}
			if(!TextUtils.isEmpty(Album)) 
			{
				if(retsb.length() != 0) retsb.append(' ');
				retsb.append(Album);
			}
			if(!TextUtils.isEmpty(Duration)) 
			{
				if(retsb.length() != 0) retsb.append(' ');
				retsb.append(Duration);
			}
			return retsb.toString();
		}
	}
	
	// The provider of the song info.
	public String Provider;
	
	public ArrayList<SongItem> Songs = new ArrayList<SongItem>();
	
}
