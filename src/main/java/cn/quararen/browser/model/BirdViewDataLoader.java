/*
 * A process-wide loader that fetches XPath/tag pairs for a page URL from a server and caches them
 * by URL. queryUrl answers from the cache at once; otherwise it starts a DownloadTask, which
 * fetches in the background and notifies on the main thread when done. Listeners are keyed by URL,
 * one per URL, and notifyListener calls whichever is registered at that moment. A listener must be
 * added before queryUrl, because a cache hit notifies synchronously.
 */
package cn.quararen.browser.model;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cn.quararen.browser.events.BirdViewDataEvent;
import cn.quararen.browser.events.BirdViewEventListener;
import android.util.Pair;
import cn.quararen.browser.util.ServerDataProcessUtil;
import cn.quararen.common.Network;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BirdViewDataLoader {

	/**
	 * Maps a page URL to its pairs. Only successful downloads are stored.
	 */
	private Map<String,ArrayList<Pair<String,String>>> mUrlDataMap = null;
	private static final String SERVER_URL ="http://quararen.example/clientaccess/v1/geturlpolicy.php?type=bird&uuid=123456&url=";
	private static final String LOGTAG = "browser.model"; 
	/**
	 * One listener per URL; adding another for the same URL replaces it.
	 */
	private Map<String,BirdViewEventListener> mEventListeners;

	
	private BirdViewDataLoader() {
		mUrlDataMap = new HashMap<String,ArrayList<Pair<String,String>>>();
		mEventListeners = new HashMap<String,BirdViewEventListener>();
	}
	
	/**
	 * Created lazily on the first GetInstance call.
	 */
	static BirdViewDataLoader Instance = null;
	public static BirdViewDataLoader GetInstance() {
		if (Instance == null) {
			Instance = new BirdViewDataLoader();
		}
		return Instance;
	}
	
	public void addBirdViewEventListener(String url, BirdViewEventListener l) {
		synchronized(mEventListeners) {
			mEventListeners.put(url, l);
		}		
	}
	
	public void removeBirdViewEventListener(String url) {
	    synchronized (mEventListeners) {
		    mEventListeners.remove(url);
	    }		
	}
	
	/**
	 * 查询相应url的数据
	 * */
	public void queryUrl(Context context, String url) {
		synchronized(mUrlDataMap) {
			if (this.mUrlDataMap.containsKey(url)) {
				// On a cache hit the listener runs on the calling thread while the cache lock is
				// held.
				this.notifyListener(url, true);
			}
			else {
				DownloadTask astask = new DownloadTask();
				// Parameters go in the order context, URL, matching the casts in doInBackground.
				astask.execute(context, url);
			}
		}
	}
	
	/**
	 * 得到数据
	 * */
	public ArrayList<Pair<String,String>> getXPathTagPairs(String url) {
		synchronized(mUrlDataMap) {
			// Null when the URL was never downloaded or its download failed.
			ArrayList<Pair<String,String>> blockData = mUrlDataMap.get(url);
			return blockData;
		}
	}
	
	/**
	 * With no listener registered for the URL, the event is dropped.
	 */
	private void notifyListener(String url, boolean result) {
		BirdViewDataEvent e = new BirdViewDataEvent(this, result);
		synchronized(mEventListeners) {
			BirdViewEventListener l = mEventListeners.get(url);
			if (l != null) {
				l.onServerDataDownloaded(e);
			}
		}		
	}
	
	private boolean getDataFromServer(Context context, String url) {
		boolean result = false;
		
		try {
			String encodedUrl = null;
			// Encodes the page address to fit as a query value; for example, a space becomes +.
			encodedUrl = URLEncoder.encode(url,"UTF-8");
			
			String serverUrl = new String(SERVER_URL + encodedUrl);
			URL su = new URL(serverUrl);
			
	        String content = Network.downloadXml(context,su); 
	        // Only a non-empty response without the substring "error" is parsed and cached.
	        // Anything else leaves the result false and stores nothing.
	        if (content != null && (!content.contains("error")) && content.equals("") == false) {
		        ArrayList<Pair<String,String>> xPathTagPairs = 
		        		ServerDataProcessUtil.getXPathTagPairsFromString(content);

		        synchronized(mUrlDataMap) {
		        	mUrlDataMap.put(url, xPathTagPairs);
			        result = true;
		        }		        		
	        }			
		} catch (MalformedURLException e) {
			Log.e(LOGTAG, e.toString());
		} catch (IOException e) {
			Log.e(LOGTAG, e.toString());		    
		}					
		// Also false after a logged URL or I/O exception.
		return result;
	}
	
	
	/**
	 * AsyncTask runs doInBackground off the main thread and onPostExecute on it.
	 */
	private class DownloadTask extends AsyncTask<Object,Long,Boolean> {	
		String mUrl = null;
		@Override
		protected Boolean doInBackground(Object... params) {			
			Context context = (Context)params[0];
			String url = (String)params[1];
			// Kept so onPostExecute can name the URL when notifying.
			mUrl  = new String(url);
			return getDataFromServer(context,url);
		}

		protected void onPostExecute(Boolean result) {	
			notifyListener(mUrl, result);			
		}
	}
}
