/*
 * Receives the widget's broadcasts and turns each into work for a new controller over a new
 * RemoteViews built from R.layout.widget. onUpdate sets up the tab switcher and the websites part,
 * and outside the international version the news part too, and it starts their timers. onEnabled
 * registers this instance for screen on/off broadcasts. onDisabled unregisters it, clears both
 * caches and cancels all three timers. onReceive sends news and system events to the news
 * controller's setUpdateTimer and the websites update to the websites controller, and every other
 * action goes to the controller that createViewController picks.
 */
package cn.quararen.browser.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.widget.RemoteViews;

import cn.quararen.browser.R;
import cn.quararen.browser.util.LanguageUtil;

/**
 * Routes widget broadcasts to the controller for each part; every call starts from a fresh
 * RemoteViews: onUpdate pushes the whole widget, other broadcasts merge their changes into it.
 */
public class BrowserWidgetProvider extends AppWidgetProvider {

	private static final String TAG = "cn.quararen.browser.widget";

	/**
	 * Kept so that onDisabled can unregister the receiver that onEnabled registered on the
	 * application context.
	 */
	private static BrowserWidgetProvider sScreenReceiver;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Log.d(TAG, "onUpdate");
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Nothing is built or pushed when no ids are passed.
		if (null != appWidgetIds && appWidgetIds.length != 0) {
			RemoteViews views = createViews(context);
			
			BaseViewController vsc = new ViewSwitchController(context, views);
			vsc.initViews();
			WebSitesViewController wsv = new WebSitesViewController(context, views);
			wsv.initViews();
			wsv.setUpdateTimer("cn.quararen.browser.widget.websites.update");
			if (!LanguageUtil.isInternationalVersion()) {
				//仅在中文下显示新闻
				RssNewsViewController rnv = new RssNewsViewController(context, views);
				rnv.initViews();
				// news.update starts a cache refresh and its hourly or ten-minute alarm.
				// news.scroll shows the next item and sets the five-second scroll alarm unless
				// scrolling is off.
				rnv.setUpdateTimer("cn.quararen.browser.widget.news.update");
				rnv.setUpdateTimer("cn.quararen.browser.widget.news.scroll");
			}
			
			// A full update that replaces the widget with these views, which carry every part's
			// click intents and first state.
			updateAppWidgets(context, views);
		} else {
			Log.d(TAG, "No widget ids to update.");
		}
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Log.d(TAG, "onDeleted");
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		Log.d(TAG, "onEnabled");
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(Intent.ACTION_SCREEN_OFF);
		iFilter.addAction(Intent.ACTION_SCREEN_ON);
		
		sScreenReceiver = this;
		// Registered at run time on the application context, since screen on/off broadcasts are
		// only delivered to receivers registered this way.
		context.getApplicationContext().registerReceiver(this, iFilter);

		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		Log.d(TAG, "onDisabled");
		
		// Drops both caches and all three alarms once the last widget is removed.
		WebSitesCache.getInstance(context).clear();
		RssNewsCache.getInstance().clear();
		
		RemoteViews views = createViews(context);
		
		WebSitesViewController wvc = new WebSitesViewController(context, views);
		wvc.cancelTimer("cn.quararen.browser.widget.websites.update");
		RssNewsViewController rvc = new RssNewsViewController(context, views);
		rvc.cancelTimer("cn.quararen.browser.widget.news.update");
		rvc.cancelTimer("cn.quararen.browser.widget.news.scroll");
		if (sScreenReceiver != null) {
			context.getApplicationContext().unregisterReceiver(sScreenReceiver);
			sScreenReceiver = null;
		}
		super.onDisabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		Log.d(TAG, action);
		if (null != context) {
			RemoteViews views = createViews(context);
			
			// News timers, the refresh-done broadcast and these system events all go to the news
			// controller's setUpdateTimer.
			if (action.equals("cn.quararen.browser.widget.news.update")
					|| action.equals("cn.quararen.browser.widget.news.scroll")
					|| action.equals("cn.quararen.browser.widget.news.refreshed")
					|| action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
					|| action.equals(Intent.ACTION_BATTERY_LOW)
					|| action.equals(Intent.ACTION_SCREEN_ON)
					|| action.equals(Intent.ACTION_SCREEN_OFF)) {
				if (action.equals("cn.quararen.browser.widget.news.scroll")) {
					final String viewAction = ViewSwitchController.getViewButtonAction(action);
					
					if (viewAction.equals("cn.quararen.browser.widget.button.websites")) {
						return;
					}
				}
				RssNewsViewController rvc = new RssNewsViewController(context, views);
				rvc.setUpdateTimer(action);
			} else if (action.equals("cn.quararen.browser.widget.websites.update")) {
				WebSitesViewController vsc = new WebSitesViewController(context, views);
				vsc.setUpdateTimer(action);
			} else {
				// Handles tab clicks and every remaining action, including framework widget
				// broadcasts.
				BaseViewController vc = createViewController(context, views, action);
				vc.onAction(action);
			}
			AppWidgetManager gm = AppWidgetManager.getInstance(context);
			// Applied to every widget id of this provider.
			gm.partiallyUpdateAppWidget(gm.getAppWidgetIds(new ComponentName(context, BrowserWidgetProvider.class)), views);
			// The superclass then dispatches the framework's widget broadcasts to onUpdate,
			// onEnabled and the other callbacks.
			super.onReceive(context, intent);
		}
	}
	
	private BaseViewController createViewController(Context context, RemoteViews views, String action) {
		BaseViewController vc = null;
		if (action.equals("cn.quararen.browser.widget.button.websites") ||
				action.equals("cn.quararen.browser.widget.button.news")) {
			vc = new ViewSwitchController(context, views);
		} else {
			// Other actions are routed by substring: an action containing "website" goes to the
			// websites controller, and any other action goes to news.
			String curAction = ViewSwitchController.getViewButtonAction(action);
			if (curAction.equals("cn.quararen.browser.widget.button.websites")) {
				vc = new WebSitesViewController(context, views);
			} else if (curAction.equals("cn.quararen.browser.widget.button.news")) {
				vc = new RssNewsViewController(context, views);
			}
		}
		return vc;
	}
	
	private RemoteViews createViews(Context context) {
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget);
		
		return views;
	}

	private void updateAppWidgets(Context context, RemoteViews views) {
		AppWidgetManager gm = AppWidgetManager.getInstance(context);
		int[] ids = gm.getAppWidgetIds(new ComponentName(context, BrowserWidgetProvider.class));
		// Falls back to updating by component name when no id array comes back.
		if (ids != null) {
			gm.updateAppWidget(ids, views);
		} else {
			ComponentName cn = new ComponentName(context, getClass());
			gm.updateAppWidget(cn, views);
		}
	}
}
