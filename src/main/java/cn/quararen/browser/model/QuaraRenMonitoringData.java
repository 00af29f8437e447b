/*
 * Extends MonitoringData with string labels for pages, menu items and home page access points,
 * plus a URL mode for RSS feeds. The nested record describes one visited URL with its network,
 * type, mode and timestamp. A record is either created new, stamped with the current time and row
 * id 0, or read back from a database cursor row. toXML turns the record into one item element with
 * those values as attributes.
 */
package cn.quararen.browser.model;

import android.database.Cursor;
import android.util.Log;
import android.util.Xml;

import cn.quararen.rssparser.util.DateTimeHelper;
import cn.quararen.common.MonitoringData;
import cn.quararen.rssparser.util.Strings;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

import org.xmlpull.v1.XmlSerializer;

public class QuaraRenMonitoringData extends MonitoringData {
	// #region: Constants
	// #region: Pages
	
	public static final String STARTUP = "StartUp";
	public static final String HOME_PAGE = "HomePage";
	public static final String NOVEL_PAGE = "Novel";
	public static final String MUSIC_PAGE = "Music";
	public static final String RSS_PAGE = "RSS";
	public static final String BOOKMARK_PAGE = "Bookmark";
	public static final String RSS_WEB_PAGE = "RSS_Web";
	
	// #endregion
	// #region: URL Modes
	
	/**
	 * RSS feed
	 */
	public static final int URL_MODE_RSS = 100;
	
	// #endregion
	// #region: Operations
	
	// For Options Menu
	
	public static final String MENU_ID_NIGHT_MODE = "menu_id_night_mode";
	public static final String MENU_ID_LOCK = "menu_id_lock";
	public static final String MENU_ID_SETTINGS = "menu_id_settings";
	public static final String MENU_ID_FEEDBACK = "menu_id_feedback";
	public static final String MENU_ID_EXIT = "menu_id_exit";
	public static final String MENU_ID_SHARE = "menu_id_share";
	public static final String MENU_ID_USERAGENT = "menu_id_useragent";
	public static final String MENU_ID_SELECT_TEXT = "menu_id_select_text";
	
	public static final String MENU_ID_FIND = "menu_id_find";
	
	public static final String MENU_ID_FAV = "menu_id_fav";
	public static final String MENU_ID_BACK = "menu_id_back";
	public static final String MENU_ID_MORE = "menu_id_more";
	public static final String MENU_ID_BACK_TO_HOME = "menu_id_back_to_home";
	public static final String MENU_ID_DOWNLOAD_MANAGER = "menu_id_download_manager";
	
	// For Home Page access points
	public static final String HOMEPAGE_ACCESS_POINT_MOST_VISITED = "homepage_access_point_most_visited";
	public static final String HOMEPAGE_ACCESS_POINT_READING_CENTER = "homepage_access_point_reading_center";
	public static final String HOMEPAGE_ACCESS_POINT_DOWNLOAD_CENTER = "homepage_access_point_download_center";
	public static final String HOMEPAGE_ACCESS_POINT_BOOKMARK = "homepage_access_point_bookmark";
	public static final String HOMEPAGE_ACCESS_POINT_HISTORY = "homepage_access_point_history";
	public static final String HOMEPAGE_ACCESS_POINT_NOVEL_CENTER = "homepage_access_point_novel_center";
	public static final String HOMEPAGE_ACCESS_POINT_SITES = "homepage_access_point_sites";
	
	// #endregion
	// #region: Records
	
	public static class MonitoringUrlRecord {
		
		/**
		 * A null or empty URL is stored as an empty string, so getUrl and the XML url attribute
		 * never receive null from this constructor.
		 */
		public MonitoringUrlRecord(
				String url,
				String network,
				int type,
				int mode) {
			mUrl = Strings.isNullOrEmpty(url) ? "" : url;
			mNetwork = network;
			mType = type;
			mMode = mode;
			// getTimeInMillis counts milliseconds since the epoch, so the time zone given to
			// Calendar does not change the stored value.
			mTimestamp = Calendar.getInstance(DateTimeHelper.sBeijingTimeZone).getTimeInMillis();
			// Row id 0 marks a record built in memory rather than read from a cursor.
			mRowId = 0;
		}
		
		/**
		 * The cursor must already be positioned on a row that has url, network, type, mode,
		 * timestamp and _id columns; a null cursor throws IllegalArgumentException.
		 */
		public MonitoringUrlRecord(Cursor dbIterator) throws IOException {
			if (dbIterator == null) {
				throw new IllegalArgumentException("dbIterator");
			}
			
			mUrl = dbIterator.getString(dbIterator.getColumnIndex("url"));
			mNetwork = dbIterator.getString(dbIterator.getColumnIndex("network"));
			mType = dbIterator.getInt(dbIterator.getColumnIndex("type"));
			mMode = dbIterator.getInt(dbIterator.getColumnIndex("mode"));
			mTimestamp = dbIterator.getLong(dbIterator.getColumnIndex("timestamp"));
			
			mRowId = dbIterator.getLong(dbIterator.getColumnIndex("_id"));
		}
		
		/**
		 * Builds a feed record with mode URL_MODE_RSS (100) and the current time.
		 */
		public static MonitoringUrlRecord getRssFeedRecord(String url, String network) {
			// type 2 marks a feed URL
			return new MonitoringUrlRecord(url, network, 2, URL_MODE_RSS);
		}
		
		public String getUrl() {
			return mUrl;
		}
		
		public String getNetwork() {
			return mNetwork;
		}
		
		public long getTimestamp() {
			return mTimestamp;
		}
		
		public int getType() {
			return mType;
		}
		
		public int getMode() {
			return mMode;
		}
		
		public long getRowId() {
			return mRowId;
		}
		
		/**
		 * Example: url "a", network "wifi", type 2, mode 100 and timestamp 5 give a single item
		 * element with those five attributes. startDocument is never called, so no XML declaration
		 * is written. The row id is not included.
		 */
		public String toXML() {
	        XmlSerializer serializer = Xml.newSerializer();

	        // 512 is only the starting buffer size; the writer grows for longer URLs.
	        StringWriter strWriter = new StringWriter(512);
	        String ret = null;
	    	try {
	            serializer.setOutput(strWriter);
	            
	            serializer.startTag("", "item");
	            serializer.attribute("", "url", this.getUrl());
	            serializer.attribute("", "network", this.getNetwork());
	            serializer.attribute("", "type", String.valueOf(this.getType()));
	            serializer.attribute("", "mode", String.valueOf(this.getMode()));
	            serializer.attribute("", "timestamp", String.valueOf(this.getTimestamp()));
	            serializer.endTag("", "item");

	            // endDocument flushes the serializer so the writer holds the whole element before
	            // toString.
	            serializer.endDocument();
	            
	            ret = strWriter.toString();
	    	} catch (IllegalArgumentException e) {
				Log.e("cn.quararen.browser.controller.QuaraRenMonitoringAgent", "exception: " + e);
	    	} catch (IllegalStateException e) {
				Log.e("cn.quararen.browser.controller.QuaraRenMonitoringAgent", "exception: " + e);
	    	} catch (IOException e) {
				Log.e("cn.quararen.browser.controller.QuaraRenMonitoringAgent", "exception: " + e);
	    	}
	    	
	    	return ret;
		}
		
		private String mUrl;
		private String mNetwork;
		private long mTimestamp;
		private int mMode;
		private int mType;
		/**
		 * Copied from the _id column when the record is read from a cursor; otherwise 0.
		 */
		private long mRowId;
	}
	
	// #endregion
}
