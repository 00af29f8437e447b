/*
 * Holds plain data types for novel rankings and book info, the fixed service URLs, and helpers
 * that check a rankings object and build a book-info request URL.
 */
package cn.quararen.browser.model;

import android.content.Context;
import android.text.TextUtils;

import cn.quararen.common.UserInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class NovelDataStructure {
	
	public static class BookInfo {
		public String Name;
		public String Status;
		public boolean IsStoryDone;
		public String Category;
		public String Author;
		public String LastUpdate;
		public boolean NeedShowName;
	}
	
	public static class NovelBangdanItem {
		public String Name;
		public String Url;
	}
	
	public static class NovelBangdanInfo {
		public List<NovelBangdanItem> Bangdans;
		public String SearchTemplate;
	}
	
	public final static String BangdanDownloadUrl = 
			"http://novels.example/clientaccess/v1/cfg/bangdan_novels.xml";
	public final static String GetBookInfoUrl =
			"http://novels.example/clientaccess/v1/apis/novel/get_novelinfo.php";
	
	/**
	 * True only when the object exists and its Bangdans list has at least one entry.
	 */
	public static boolean hasNovelBangdanItem(NovelBangdanInfo ndi) {
		if (ndi == null || ndi.Bangdans.size() <= 0) {
			return false;
		}
		return true;
	}
	
	public static boolean hasNovelSearchTemplate(NovelBangdanInfo ndi) {
		if (ndi == null || TextUtils.isEmpty(ndi.SearchTemplate)) {
			return false;
		}
		return true;
	}
	
	public static String getBookInfoUrl(Context context, String url) {
		if (TextUtils.isEmpty(url)) {
			return "";
		}
    	String result = "";
    	try {
	    	result = String.format("%s?%s&url=%s",
	    			NovelDataStructure.GetBookInfoUrl,
	    			UserInfo.getUserIdQueryString(context),
	    			URLEncoder.encode(url, "utf-8"));
    	} catch (UnsupportedEncodingException uee) {
    		// never happen
    	}
		return result;
	}
}
