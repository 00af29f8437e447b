/*
 * Holds a serializable list of song categories. Each category has a name, a track count, a new
 * flag, a song list URL, a raw id and a provider, and the category XML parser adds one item for
 * each data element it reads.
 */
package cn.quararen.common2.musicsearch;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class MusicInfoSongCategoryList implements Serializable
{
	private static final long serialVersionUID = -7301705381935772492L;
	
	public static class SongCategoryItem implements Serializable
	{
		private static final long serialVersionUID = 7627691919139383374L;
		
		public String Name;
		public int Count;
		public boolean IsNew;
		
		public String SongListUrl;
		
		public String RawId;
		public String Provider;
		
		@Override
		public String toString()
		{
			// Joins the name and a positive count with one space. For example, "Pop" and 12 give
			// "Pop 12", a zero count is left out, and a count with no name gives just the number.
			StringBuilder retsb = new StringBuilder();
			if(!TextUtils.isEmpty(Name)) retsb.append(Name);
			if(Count > 0)
			{
				if(retsb.length() != 0) retsb.append(' ');
				retsb.append(Count);
			}
			return retsb.toString();
		}
	}
	
	public ArrayList<SongCategoryItem> SongCategories = new ArrayList<SongCategoryItem>();
	
}
