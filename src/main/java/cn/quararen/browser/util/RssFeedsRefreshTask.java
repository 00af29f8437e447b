/*
 * Refreshes each stored RSS feed in the background while a non-cancelable progress dialog shows
 * which feed is being fetched. onPreExecute shows the dialog, and doInBackground walks the feeds
 * from RSSDatabaseHelper, setting mCurrentRefreshingRss before each publishProgress.
 * onProgressUpdate copies that title into the dialog, and onPostExecute records the refresh time
 * on success and closes the dialog. Each step stops early once the activity is finishing.
 */
package cn.quararen.browser.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.R;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.model.RSSFeed;
import cn.quararen.common.BasicRefreshScheduler;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RssFeedsRefreshTask extends AsyncTask<Void, Void, Boolean> implements BasicRefreshScheduler.IRefreshTask {

	/**
	 * Static, so all instances share one dialog and each new task replaces the one a previous task
	 * created.
	 */
	private static ProgressDialog mDialog;
	private Activity mContext;
    private BasicRefreshScheduler mScheduler;
    private String mCurrentRefreshingRss;

    private static final String LOG_TAG = "util/RssFeedsRefreshTask";
    
    public RssFeedsRefreshTask(BasicRefreshScheduler scheduler, Activity context, int lastRefreshTime) {
    	mScheduler = scheduler;
    	mContext = context;

	    mDialog = new ProgressDialog(context);
	    mDialog.setIcon(R.drawable.icon);
	    mDialog.setMessage(context.getResources().getString(R.string.rss_catalog_refreshing));
	    mDialog.setIndeterminate(true);
	    mDialog.setCancelable(false);
    }

    @Override
    protected void onPreExecute() {
    	super.onPreExecute();
    	
    	mDialog.show();
    }

	@Override
	protected Boolean doInBackground(Void... params) {
		
		if (mContext.isFinishing()) {
			return false;
		}
		
		// Only an IOException clears this; SAX and parser configuration errors are logged and the
		// run still counts as complete.
		boolean allRefreshed = true;
		try {
			List<RSSFeed> mFeedList = RSSDatabaseHelper.getFeedsWithoutItemDetails(mContext, false);
			
			if (mContext.isFinishing()) {
				return false;
			}
			
			// Call the method which parses the RSS feed and stores the data in the database
			for (RSSFeed item : mFeedList) {
				if (mContext.isFinishing()) {
					return false;
				}
				
				try {
					mCurrentRefreshingRss = item.getTitle();
					publishProgress();
					
					// execute the refresh task
					RSSDatabaseHelper.refreshDbFeed(mContext, item, item.isEnabled());

				} catch (SAXException e) {
					Log.e(LOG_TAG, "error", e);
					
				} catch (ParserConfigurationException e) {
					Log.e(LOG_TAG, "error", e);

				} catch (IOException e) {
					Log.e(LOG_TAG, "error", e);
					allRefreshed = false;
				}
			}
		
		} catch (SQLiteException e) {
			// A database error aborts the whole run, so the refresh time is not recorded.
			Log.e(LOG_TAG, "error", e);
			
			return false;
		}

		return allRefreshed;
	}

	@Override
    protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
		
		if (mContext.isFinishing()) {
			return;
		}
		
    	String rss = mCurrentRefreshingRss;
    	if (!TextUtils.isEmpty(rss) && mDialog.isShowing()) {
    		mDialog.setMessage(mContext.getResources().getString(R.string.rss_catalog_refreshing) + ": " + rss);
    	}
    }
	
	@Override
	protected void onPostExecute(Boolean succeeded) {
		super.onPostExecute(succeeded);

        // A false result, including an early stop because the activity is finishing, leaves the
        // previously stored refresh time in place.
        if (succeeded) {
    		// update the last update time
        	mScheduler.updateLastRefreshTime(RssFeedsRefreshScheduler.LastRefreshTimePrefKey);
        }

        if (!mContext.isFinishing() && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	@Override
	public void executeAsync() {
		execute();
	}
}
