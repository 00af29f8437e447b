/*
 * Drives the widget's news part on the shared RemoteViews. setUpdateTimer handles every timed and
 * system event. Update refreshes RssNewsCache and reschedules itself, and scroll advances the
 * cache cursor and redraws every five seconds. Refreshed redraws without starting another refresh,
 * and battery-low or screen-off stop scrolling until screen-on. The open action starts the details
 * activity for the item shown. The scroll-off flag is static, so it outlives the new instance that
 * each broadcast creates.
 */
package cn.quararen.browser.widget;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.quararen.browser.R;
import cn.quararen.browser.model.RSSItem;
import cn.quararen.browser.ui.rss.RSSItemDetailsActivity;
import cn.quararen.browser.util.DateTimeHelper2;
import cn.quararen.common.Network;

import java.io.File;

public class RssNewsViewController extends BaseViewController {

	private static boolean scrollIntentOff = false;

	/**
	 * Per instance, so only a refreshed broadcast clears it; this stops scrollNews from starting
	 * another refresh when the new load is still empty.
	 */
	private boolean refreshWhenEmpty = true;

	public RssNewsViewController(Context context, RemoteViews views) {
		super(context, views);
	}

	@Override
	public void initViews() {

		setOnClickIntent("cn.quararen.browser.widget.news.openitem",
				R.id.browser_widget_news_content_pane);

		// Starts both alarms right away, which also starts a refresh and draws an item or the
		// refresh pane.
		setUpdateTimer("cn.quararen.browser.widget.news.update");
		setUpdateTimer("cn.quararen.browser.widget.news.scroll");
	}

	@Override
	public void onAction(String action) {

		if (action.equals("cn.quararen.browser.widget.news.openitem")) {
			openRssNews();
		}
	}

	public void setUpdateTimer(String action) {
		if (action.equals("cn.quararen.browser.widget.news.update")) {
			RssNewsCache.getInstance().refresh(context);
			setRssNewsUpdateTimer();
		} else if (action.equals("cn.quararen.browser.widget.news.scroll")) {
			// While scrolling is off, a late scroll alarm only cancels itself.
			if (scrollIntentOff) {
				cancelTimer("cn.quararen.browser.widget.news.scroll");
			} else {
				scrollNews();
				
				updateTimer("cn.quararen.browser.widget.news.scroll", 1000 * 5);
				scrollIntentOff = false;
			}
		} else if (action.equals("cn.quararen.browser.widget.news.refreshed")) {
			refreshWhenEmpty = false;
			scrollNews();
		} else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			setRssNewsUpdateTimer();
		} else if (action.equals(Intent.ACTION_BATTERY_LOW) || action.equals(Intent.ACTION_SCREEN_OFF)) {
			scrollIntentOff = true;
			cancelTimer("cn.quararen.browser.widget.news.scroll");
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			updateTimer("cn.quararen.browser.widget.news.scroll", 1000 * 5);
			scrollIntentOff = false;
		}
	}

	private void setRssNewsUpdateTimer() {
		long interval = 1000 * 60 * 60;
		// One hour on mobile and ten minutes on Wi-Fi; a Wi-Fi state change reschedules with the
		// new interval.
		if (Network.isWifi(context)) {
			interval = 1000 * 60 * 10;
		}
		updateTimer("cn.quararen.browser.widget.news.update", interval);
	}

	private void openRssNews() {
		RssNewsCache cache = RssNewsCache.getInstance();
		RSSItem feedItem = cache.getCurrentItem();
		if (feedItem != null) {
			Intent intent = new Intent(context, RSSItemDetailsActivity.class);
			intent.putExtra("id", feedItem.getId());
			// The position and id list are sent so the details screen starts at the shown item
			// among the cached ones.
			intent.putExtra("id_pos", cache.getCurrentIndex());
			intent.putExtra("id_list", cache.getIdList());
			String feedTitle = RssNewsCache.getInstance()
					.findFeedTitleById(String.valueOf(feedItem.getFeedId()));
			intent.putExtra("feed_title", feedTitle);
           
			// Sent at once through a one-shot PendingIntent that replaces any earlier one for an
			// equal intent.
			int mask = PendingIntent.FLAG_CANCEL_CURRENT
					| PendingIntent.FLAG_ONE_SHOT;
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
					mask);
			try {
				pi.send();
			} catch (CanceledException e) {
				// Don't care.
			}
		}
	}

	private void scrollNews() {
        
		// Advances before reading, so each call shows the next item, and from -1 it shows item 0.
		RssNewsCache.getInstance().moveNext();
		RSSItem feedItem = RssNewsCache.getInstance().getCurrentItem();
		if (feedItem == null) {
			views.setViewVisibility(R.id.browser_widget_news_content_pane,
					View.GONE);
			views.setViewVisibility(R.id.browser_widget_news_refresh_pane,
					View.VISIBLE);
			// An empty cache shows the refresh pane and, unless a refreshed broadcast led here,
			// starts a refresh.
			if (refreshWhenEmpty) {
				RssNewsCache.getInstance().refresh(context);
			}
		} else {
			views.setViewVisibility(R.id.browser_widget_news_content_pane,
					View.VISIBLE);
			views.setViewVisibility(R.id.browser_widget_news_refresh_pane,
					View.GONE);
			
			views.setTextViewText(R.id.browser_widget_news_title, feedItem.getTitle());
			String catalog = RssNewsCache.getInstance()
					.findFeedTitleById(String.valueOf(feedItem.getFeedId()));
			views.setTextViewText(R.id.browser_widget_news_catalog, catalog);
			views.setTextViewText(R.id.browser_widget_news_time,
					DateTimeHelper2.getElapsedTimeString(context, feedItem.getQuaraRenTimestamp()));
			String voted = context.getResources().getString(
					R.string.rss_item_voted, feedItem.getQuaraRenVoted());
			views.setTextViewText(R.id.browser_widget_news_voted, voted);
			// The item image is shown only on Wi-Fi and only when its cached file exists;
			// otherwise the bundled placeholder is shown.
			if (!TextUtils.isEmpty(feedItem.getImage())
					&& new File(feedItem.getImage()).exists()
					&& Network.isWifi(context)) {
				Bitmap image = BitmapFactory.decodeFile(feedItem.getImage());
				views.setImageViewBitmap(R.id.browser_widget_news_pane_img,
						image);
			} else {
				views.setImageViewResource(R.id.browser_widget_news_pane_img,
						R.drawable.browser_widget_news_images);
			}
		}
	}
}
