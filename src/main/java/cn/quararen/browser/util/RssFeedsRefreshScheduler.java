/*
 * Tracks the last RSS feed refresh time in the RefreshScheduler preferences and hands the refresh
 * itself to RssFeedsRefreshTask.
 */
package cn.quararen.browser.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import cn.quararen.common.BasicRefreshScheduler;
import cn.quararen.rssparser.util.DateTimeHelper;

public class RssFeedsRefreshScheduler extends BasicRefreshScheduler {

	public static final String LastRefreshTimePrefKey = "lastRefreshTime_RssFeeds";
	
    public RssFeedsRefreshScheduler(Activity context) {
	    super(context);
    }

	/**
	 * Storing 0 makes needRefresh report true until the next successful refresh, since any
	 * start-of-today timestamp after the epoch is greater.
	 */
	public static void clearLastRefreshTime(Context context) {
		SharedPreferences mSharedPreferences = context.getSharedPreferences("RefreshScheduler", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = mSharedPreferences.edit();
		ed.putLong(RssFeedsRefreshScheduler.LastRefreshTimePrefKey, 0);
		ed.commit();
	}

	public static boolean needRefresh(Context context) {
	    SharedPreferences sharedPreferences = context.getSharedPreferences("RefreshScheduler", Context.MODE_PRIVATE);
	    // A missing key reads as 0, so a fresh install needs a refresh, and so does any stored
	    // time from before the start of today.
	    long lastRefreshTime = sharedPreferences.getLong(RssFeedsRefreshScheduler.LastRefreshTimePrefKey, 0);
		
	    return (DateTimeHelper.getTodayStartTimestamp() > lastRefreshTime);
	}

	@Override
    protected IRefreshTask getDefaultRefreshTask(int lastRefreshTime) {
	    return new RssFeedsRefreshTask(this, mContext, lastRefreshTime);
    }
}
