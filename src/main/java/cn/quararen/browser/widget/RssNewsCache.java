/*
 * Process-wide cache of recent RSS items for the widget's news part, with a cursor that the scroll
 * timer advances. refresh starts a background thread that waits for the default feeds to be
 * imported, refreshes each feed in the database, and reloads up to 25 recent items and the feed
 * list. It then broadcasts news.refreshed so the widget redraws. Reads and the reload are
 * synchronized on the instance. A separate lock guards the refreshing flag, and refresh starts no
 * thread while that flag is set.
 */
package cn.quararen.browser.widget;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import cn.quararen.browser.controller.ImageDownloadRunnable;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.model.RSSFeed;
import cn.quararen.browser.model.RSSItem;
import cn.quararen.browser.util.RSSUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RssNewsCache {

	private final static String TAG = "cn.quararen.browser.widget.RssNewsView";

	private boolean refreshing;
	private List<RSSItem> cachedRssFeedItems = new ArrayList<RSSItem>();
	/**
	 * -1 means that no item is selected, and moveNext from -1 selects index 0.
	 */
	private int currentIndex = -1;
	/**
	 * Rows with "_id" and "title" keys, used to name an item's feed.
	 */
	private List<HashMap<String, String>> feedList;
	/**
	 * Item ids in cache order, rebuilt on each reload.
	 */
	private ArrayList<Integer> idList = new ArrayList<Integer>();

	private static RssNewsCache instance;
	private Object lock = new Object();

	/**
	 * Lazily creates the single shared instance.
	 */
	public static RssNewsCache getInstance() {
		if (instance == null) {
			synchronized (RssNewsCache.class) {
				if (instance == null) {
					instance = new RssNewsCache();
				}
			}
		}
		return instance;
	}

	/**
	 * Drops only the items and keeps currentIndex, feedList and idList; with the list empty,
	 * getCurrentItem returns null.
	 */
	public synchronized void clear() {
		cachedRssFeedItems.clear();
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	public synchronized RSSItem getCurrentItem() {
		int itemCount = cachedRssFeedItems.size();
		if (itemCount == 0 || currentIndex < 0) {
			return null;
		}
		return cachedRssFeedItems.get(currentIndex);
	}

	public synchronized void moveNext() {
		int itemCount = cachedRssFeedItems.size();
		if (itemCount > 0) {
			// Wraps around: with 3 items, index 2 goes to 0, and -1 also goes to 0.
			currentIndex = (currentIndex + 1) % itemCount;
		}
	}

	public void refresh(final Context context) {
		if (!isRefreshing()) {
			Thread thread = new Thread() {
				@Override
				public void run() {
					refreshRssFeedItems(context.getApplicationContext());
				}
			};
			thread.start();
		}
	}

	public synchronized String findFeedTitleById(String id) {
		if (null == feedList) {
			return "";
		}
		for (HashMap<String, String> item : feedList) {
			// Compared as text, ignoring case, because callers pass the feed id through
			// String.valueOf.
			if (item.get("_id").equalsIgnoreCase(id)) {
				return item.get("title");
			}
		}
		return "";
	}

	public synchronized ArrayList<Integer> getIdList() {
		return idList == null ? new ArrayList<Integer>() : idList;
	}

	private void refreshRssFeedItems(Context context) {
		setRefreshing(true);

		try {
			RSSUtil.waitForDefaultRSSImported(context);
			// imported by now, fetch list of feeds and sync each
			List<RSSFeed> feeds = RSSDatabaseHelper.getFeedsWithoutItemDetails(
					context, false);
			// A feed that fails to parse is logged, and the loop goes on to the next feed.
			for (RSSFeed feed : feeds) {
				try {
					RSSDatabaseHelper.refreshDbFeed(context, feed,
							feed.isEnabled());
				} catch (SAXException e) {
					Log.e(TAG, "error", e);
				} catch (ParserConfigurationException e) {
					Log.e(TAG, "error", e);
				}
			}

		} catch (IOException e) {
			Log.e(TAG, "error", e);
		} catch (SQLiteException e) {
			Log.e(TAG, "error", e);
		}
		// Reached even after an IOException or SQLiteException, so the items are still reloaded
		// from what is stored and the broadcast is still sent.
		loadReedItems(context);
		Intent intent = new Intent("cn.quararen.browser.widget.news.refreshed");
		context.sendBroadcast(intent);

		setRefreshing(false);
	}

	private synchronized void loadReedItems(Context context) {

		// Replaces the list with at most 25 recent items.
		cachedRssFeedItems = RSSDatabaseHelper.getRecentItems(context, 25, true);
		
		for (RSSItem rssFeedItem : cachedRssFeedItems) {
			String image = rssFeedItem.getImage();
			// Item images are cached where the item lists put them, not with the feed icons.
			String localImage = ImageDownloadRunnable.getQuararenImageLocalCachePath(image, false);
			if (localImage != null) {
				// Removes the first "/mnt" found anywhere in the path; the view reads the file
				// at that path.
				localImage = localImage.replaceFirst("/mnt", "");
				rssFeedItem.setImage(localImage);
			}
		}

		Log.d(TAG, "downloaded: " + cachedRssFeedItems.size());
		
		feedList = RSSDatabaseHelper.getFeedList(context);
		
		idList.clear();
		for (RSSItem item : cachedRssFeedItems) {
			idList.add((int) item.getId());
		}

		// Reset so that the next moveNext shows item 0 of the fresh list.
		currentIndex = - 1;
	}

	private boolean isRefreshing() {
		synchronized (lock) {
			return refreshing;
		}
	}

	private void setRefreshing(boolean refreshing) {
		synchronized (lock) {
			this.refreshing = refreshing;
		}
	}

}
