/*
 * Loads a yellow-page catalog of site categories from JSON and keeps it in one static list for the
 * whole process. getCategories loads it lazily on first use from the VersionableYellowPageInfo
 * stream. The public initialize can replace it when force is set. Both load paths lock the same
 * string constant, so two loads never interleave. The JSON holds a "yellowpage" array of
 * categories, each with "cat" and "sites"; each site has "title", "url" and an optional "class".
 */
package cn.quararen.browser.model;

import android.content.Context;
import android.util.Log;

import cn.quararen.browser.util.VersionableYellowPageInfo;
import cn.quararen.rssparser.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrowserYellowPageDataProvider {	
		
	/**
	 * Null until the first load. An empty list counts as unloaded, so the next getCategories tries
	 * again.
	 */
	private static ArrayList<Category> mCategories;
	/**
	 * A named category holding its list of sites. 
	 */
	public static class Category {
		
		public Category(String catName, ArrayList<Site> sites) {
			_title = catName;
			// Copies the list, so later changes to the caller's list do not show here.
			_sites = new ArrayList<Site>(sites);
		}
		
		public Category(Category cat) {
			_title = cat._title;
			_sites = new ArrayList<Site>(cat._sites);
		}
		public String _title;
		public ArrayList<Site> _sites;
	}
	
	public static class Site {
		
		public Site(Site site)
		{
			_title = site._title;
			_url = site._url;
			_isWapsite = site._isWapsite;
		}
		
		public Site(String title, String url, boolean isWapsite) {
			_title = title;
			_url = url;
			_isWapsite = isWapsite;
		}
		public String _title;
		public String _url;
		/**
		 * True when the JSON site's class is "m", ignoring case.
		 */
		public boolean _isWapsite;
	}

	public static final String LOGTAG = "com.quararen.browser.model.BrowserYellowPageDataProvider";
	
	public static ArrayList<Category> getCategories(Context context)
	{
		initialize(context);
		// Returns the shared list itself; after a failed parse it may hold only the categories
		// read before the error.
		return mCategories;
	}
	
	private static void initialize(Context context)
	{
		// Checks once without the lock, so a loaded list skips locking, then checks again inside
		// it.
		if (mCategories == null || mCategories.size() == 0) {
		synchronized (BrowserYellowPageDataProvider.LOGTAG) 
        {
	        if (mCategories == null || mCategories.size() == 0){
	    		try {
	    			initialize(context, false, VersionableYellowPageInfo.getInstance().getInputStream(context));
	    		} catch (IOException e) {
	    			Log.e(LOGTAG, e.toString());
	    		}
	        }
        }
		}
	}

	/** Loads the categories from a yellow-page JSON stream; force replaces those already loaded. */
	public static boolean initialize(Context context, boolean force, InputStream is)
	{
		synchronized (BrowserYellowPageDataProvider.LOGTAG)
		{
			// Without force, an existing non-empty list is kept, the stream is not read, and true
			// is returned.
			if (!force && mCategories != null && mCategories.size() > 0) {
				return true;
			}
			// Replaced before parsing, so readers see only what was parsed so far.
			mCategories = new ArrayList<Category>();
	    		try {
	    			String jString = Strings.convertStreamToString(is);
					
	    			JSONObject cats = new JSONObject(jString);
	    			JSONArray json_cats = cats.getJSONArray("yellowpage");
	    			for (int i = 0; i < json_cats.length(); ++i) {
	    				JSONObject cat = json_cats.getJSONObject(i);
	    				String catName = cat.getString("cat");
	    				JSONArray json_sites = cat.getJSONArray("sites");
	    				ArrayList<Site> sitesList = new ArrayList<Site>();
	    				for (int j = 0; j < json_sites.length(); ++j) {
	    					JSONObject site = json_sites.getJSONObject(j);
	    					String title = site.getString("title");
	    					String url = site.getString("url");
	    					boolean wapSite;
	    					// "class":"M" gives true; a missing class gives false.
	    					if (site.has("class") && 
	    							site.getString("class").equalsIgnoreCase("m")) {
	    						wapSite = true;
	    					} else {
	    						wapSite = false;
	    					}
	    					sitesList.add(new Site(title, url, wapSite));
	    				}
	    				mCategories.add(new Category(catName, sitesList));
	    				is.close();
	    			}
	    			// Reached only after every category has parsed.
	    			return true;
	    		} catch (IOException e) {
	    			Log.e(LOGTAG, e.toString());
	    		} catch (JSONException e) {
	    			Log.e(LOGTAG, e.toString());
	    		}
	    		// False after a logged I/O or JSON error.
	    		return false;
		}
	}
}
