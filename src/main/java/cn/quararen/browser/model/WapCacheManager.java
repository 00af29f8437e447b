/*
 * Keeps up to 20 pages of HTML in memory, keyed by url, in a lazily created singleton. Both
 * insertData and getCachedData refresh an entry's lastVisited time, and inserting a 21st url
 * evicts the entry with the oldest time.
 */
package cn.quararen.browser.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WapCacheManager {
	private static final int MAX_CACHE_ITEMS = 20;
	
	static private WapCacheManager mInstance;
	
	private Map<String, WapCacheItem> mCacheMap = new HashMap<String, WapCacheItem>();
	
	public class WapCacheItem {
		public String htmlText;
		public Date lastVisited;
	}
	
	static public WapCacheManager instance() {
		if (mInstance == null)
			mInstance = new WapCacheManager();
		return mInstance;
	}
	
	private WapCacheManager() {
	}
	
	/**
	 * A url already present has its text replaced and its time refreshed, so the map does not
	 * grow.
	 */
	public void insertData(String url, String htmlData) {
		WapCacheItem ci = mCacheMap.get(url);
		if (ci == null) {
			ci = new WapCacheItem();
			ci.htmlText = htmlData;
			ci.lastVisited = new Date();
			mCacheMap.put(url, ci);
			// The new item carries the newest time, so the eviction falls on some other, older
			// entry.
			if (mCacheMap.size() > MAX_CACHE_ITEMS)
				removeOldestItem();
		} else {
			ci.lastVisited = new Date();
			ci.htmlText = htmlData;
		}
	}
	
	public String getCachedData(String url) {
		WapCacheItem ci = mCacheMap.get(url);
		if (ci == null)
			return null;
		
		ci.lastVisited = new Date();
		return ci.htmlText;
	}
	
	/**
	 * Scans every entry in a linear pass; with equal times the strict after check keeps the first
	 * one found.
	 */
	private void removeOldestItem() {
		Iterator<Map.Entry<String, WapCacheItem>> iter = mCacheMap.entrySet().iterator();
		
		String url = null;
		Date oldestDate = null;
		while (iter.hasNext()) {
            Map.Entry<String, WapCacheItem> entry = iter.next();
            WapCacheItem value = entry.getValue();
            if(oldestDate == null || oldestDate.after(value.lastVisited)) {
            	url = entry.getKey();
            	oldestDate = value.lastVisited;
            }
        }
		
		if (url != null)
			mCacheMap.remove(url);
	}
}
