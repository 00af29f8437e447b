/*
 * Switches the widget between its websites and news tabs. Tab clicks broadcast a button action.
 * onAction shows the chosen pane and tab background, turns its label white and the other grey, and
 * runs the five-second news scroll alarm only while news is shown. getViewButtonAction maps any
 * other action to a tab by whether it contains "website". It keeps no timer of its own, so
 * setUpdateTimer does nothing.
 */
package cn.quararen.browser.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import cn.quararen.browser.R;

class ViewSwitchController extends BaseViewController{

	private static final String WEBSITES_ACTION_FLAG = "website";
	
	public static String getViewButtonAction(String action) {
		if (action.contains(WEBSITES_ACTION_FLAG)) {
			return "cn.quararen.browser.widget.button.websites";
		}
		return "cn.quararen.browser.widget.button.news";
	}
	
	public ViewSwitchController(Context context, RemoteViews views) {
		super(context, views);
	}

	@Override
	public void initViews() {
		
		setOnClickIntent("cn.quararen.browser.widget.button.news",
				R.id.browser_widget_news_text);
		setOnClickIntent("cn.quararen.browser.widget.button.websites",
				R.id.browser_widget_websites_text);
		
		// The widget starts on the websites tab, which also cancels news scrolling.
		onAction("cn.quararen.browser.widget.button.websites");
	}

	@Override
	public void onAction(String action) {
		
		// Any action other than the websites button selects news.
		boolean isWebSites = action
				.equals("cn.quararen.browser.widget.button.websites");
		
		int websitesVisibility = isWebSites ? View.VISIBLE : View.GONE;
		int newsVisibility = isWebSites ? View.GONE : View.VISIBLE;
		int websitesTextColor = isWebSites ? Color.WHITE : Color.GRAY;
		int newsTextColor = isWebSites ? Color.GRAY : Color.WHITE;

		views.setViewVisibility(R.id.browser_widget_news_pane, newsVisibility);
		views.setViewVisibility(R.id.browser_widget_news_tab_bg, newsVisibility);
		views.setTextColor(R.id.browser_widget_news_text, newsTextColor);
		views.setViewVisibility(R.id.browser_widget_websites_pane, websitesVisibility);
		// The dot pane is shown and hidden along with the websites tab.
		views.setViewVisibility(R.id.browser_widget_websites_dot_pane, websitesVisibility);
		views.setViewVisibility(R.id.browser_widget_websites_tab_bg, websitesVisibility);
		views.setTextColor(R.id.browser_widget_websites_text, websitesTextColor);
		if (isWebSites) {
			cancelTimer("cn.quararen.browser.widget.news.scroll");
		} else {
			updateTimer("cn.quararen.browser.widget.news.scroll", 1000 * 5);
		}
	}

	public void setUpdateTimer(String action) {
	}

}
