/*
 * Shows the list of RSS items for one feed or for all feeds, chosen by the mode and feed id extras
 * read in onCreate, and refreshes them from the network in a background task. A refresh starts
 * automatically on create only when the last one is older than the threshold in canRefreshNow, and
 * can also be started or cancelled from the bottom toolbar. At most one refresh task runs at a
 * time. The task updates mFeed, mFeedId and the adapter, broadcasts the refreshing state, and on
 * completion restores the toolbars. In mode 0 it also records the refresh time in preferences.
 */
package cn.quararen.browser.ui.rss;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.RSSItemAdapter;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.model.RSSFeed;
import cn.quararen.browser.ui.QuaraRenImageView;
import cn.quararen.browser.util.LanguageUtil;
import cn.quararen.browser.util.RSSUtil;
import cn.quararen.rssparser.util.DateTimeHelper;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RSSItemActivity extends RSSBaseActivity {

	public static final String RSS_FEED_ID = "rss_feed_id";
	public static final String RSS_URL = "rss_url";
	public static final String RSS_MODE = "rss_mode";
	
	public static final String LOG_TAG = "cn.quararen.browser.ui.rss.RSSItemActivity";

	/**
	 * Preference key for the time of the last successful all-feeds refresh. It is written only in
	 * mode 0.
	 */
	private static final String LastRefreshTimePrefKey = "rss_last_refresh_time";

	/**
	 * Loaded lazily in onResume or by the refresh task. It stays null in modes other than 1, and
	 * the top toolbar's subscribe button reads it.
	 */
	private RSSFeed mFeed = null;
	private int mMode;
	/**
	 * The value -1 means no stored feed id; in that case the feed is found or created from the
	 * RSS_URL extra.
	 */
	private long mFeedId;
	
	private boolean mIsRefreshing;
	
	private RSSItemAdapter mRSSItemAdapter;
	private RSSTopToolbar mTopToolbar;
	private RSSBottomToolbar mBottomToolbar;
	private ListView mListView;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_item_list);
		
		final Intent intent = this.getIntent();
		// A missing extra yields -1, which sends mode 1 down the URL path in the refresh code.
		mFeedId = intent.getExtras().getLong(RSS_FEED_ID, -1);
		mMode = intent.getExtras().getInt(RSS_MODE);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getResources().getString(R.string.rss_catalog_refreshing));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);

		mTopToolbar = (RSSTopToolbar) findViewById(R.id.TopToolbar);
		// Only modes 1 and 3 keep the top toolbar; initTopToolbar fills it for those two modes
		// alone.
		if (mMode != 1 && mMode != 3) {
			mTopToolbar.setVisibility(View.GONE);
		}
		
		mBottomToolbar = (RSSBottomToolbar) findViewById(R.id.BottomToolbar);
		mBottomToolbar.setLeftText(getString(R.string.back), mClickFinishListener);
		
		// Only modes 0 and 1 can refresh, so the others get no refresh button.
		if (mMode == 0 || mMode == 1) {
			setBottomRightButtonToRefresh();
		}
		
		mListView = (ListView) findViewById(R.id.ListViewItems);
		mRSSItemAdapter = new RSSItemAdapter(this, mFeedId, mMode);
		mListView.setAdapter(mRSSItemAdapter);
		
		// This checks elapsed time only, not the network type. Modes other than 0 and 1 never
		// refresh automatically.
		refreshDataOnWifi();
	}
	
	private void initTopToolbar() {
		// In mode 1, nothing is set while mFeed is still null. onResume and onPostExecute call
		// this again once the feed is loaded.
		if (mMode == 1) {
			if (mFeed != null) {
				if (mFeed.isEnabled()) {
					setTopRightImage2(R.drawable.rss_icon_remove, R.string.rss_cancel_subscribe, 0);
				} else {
					setTopRightImage2(R.drawable.rss_icon_add, R.string.rss_subscribe, 1);
				}
				
				mTopToolbar.setLeftImage(R.drawable.rss_icon_home, mClickFinishListener);
				mTopToolbar.setTitleText(mFeed.getTitle());
			}
			
		} else if (mMode == 3) {
			mTopToolbar.setLeftImage(R.drawable.rss_icon_fav_button, mClickFinishListener);
			mTopToolbar.setTitleText(getString(R.string.rss_catalog_fav));
		}
	}
	
	private void refreshDataOnWifi() {
		if (mMode == 0) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			long lastRefreshTime = pref.getLong(LastRefreshTimePrefKey, 0);
			if (canRefreshNow(lastRefreshTime)) {
				refreshData();
			}
		}
		
		if (mMode == 1) {
			if (mFeedId != -1) {
				RSSFeed feed = RSSDatabaseHelper.getFeedWithoutItemDetails(this, mFeedId, false);
				// A feed not yet in the database, or one never refreshed, is refreshed at once.
				if (feed == null || feed.getRefresh() == null || canRefreshNow(feed.getRefresh())) {
					refreshData();
				}
			} else {
				refreshData();
			}
		}
	}

	private boolean canRefreshNow(long lastRefreshTime) {
		// The threshold is 1,800,000, which the comment reads as 30 minutes of milliseconds. A
		// stored time of 0 (never refreshed) always passes, because the difference is the whole
		// current timestamp.
		return DateTimeHelper.getCurrentTimestamp() - lastRefreshTime > 1000 * 60 * 30; // 30 min
	}
	
	private void setLastRefreshTime() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = pref.edit();
		ed.putLong(LastRefreshTimePrefKey, DateTimeHelper.getCurrentTimestamp());
		// commit writes synchronously, so the next canRefreshNow check sees the new time.
		ed.commit();
	}

	@Override
	protected void onPause() {
		// Stops a running refresh so it does not outlive the visible activity.
		cancelRefreshTask();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if (mMode == 1) {
			// This loads once; later resumes reuse the cached feed.
			if (mFeedId != -1 && mFeed == null) {
				mFeed = RSSDatabaseHelper.getFeedWithoutItemDetails(this, mFeedId, false);
			}
		}
		
		initTopToolbar();
		mRSSItemAdapter.refresh();
		mRSSItemAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		QuaraRenImageView.onActivityDestroyed();
	}
	
	public boolean isRefreshing() {
		return mIsRefreshing;
	}
	
	/**
	 * Both the flag and the broadcast are set from the background thread in doInBackground.
	 */
	private void setRefreshingState(boolean isRefreshing) {
		mIsRefreshing = isRefreshing;
		Intent intent = new Intent("cn.quararen.browser.rss.refresh.status");
		intent.putExtra("rss_refreshing", isRefreshing);
		sendBroadcast(intent);
	}

	private View.OnClickListener mClickFinishListener = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Non-null while a refresh is in flight. refreshData ignores calls until onPostExecute or
	 * cancelRefreshTask clears it.
	 */
	private AsyncTask<Void, Void, Boolean> mRefreshTask = null;
	public void refreshData() {
		if (mRefreshTask == null) {
			mRefreshTask = new AsyncTask<Void, Void, Boolean>() {
				protected void onPreExecute() {
					super.onPreExecute();

					// This runs on the UI thread before the background work. A URL unknown to the
					// database shows the progress dialog, while a known one repoints the adapter
					// right away.
					if (mMode == 1) {						
						Bundle extra = getIntent().getExtras();
						String rssUrl = extra.getString(RSS_URL);
						if (!TextUtils.isEmpty(rssUrl)) {
							mFeed = RSSDatabaseHelper.getFeed(RSSItemActivity.this, rssUrl, false);
							
							if (mFeed == null) {
								mProgressDialog.show();
								
							} else {
								mRSSItemAdapter.updateFeedId(mFeed.getId());
							}
						} else if (mFeedId != -1) {
							mFeed = RSSDatabaseHelper.getFeed(RSSItemActivity.this, mFeedId);
						}
					}

					if (mMode == 1 || mMode == 0) {
						mBottomToolbar.showProgressView(true);
						setBottomRightButtonToCancel();
					}
				}

				protected Boolean doInBackground(Void... params) {
					// If the activity is already closing, this returns early before the refreshing
					// state is set.
					if (isFinishing()) {
						return false;
					}

					setRefreshingState(true);
					// This blocks the background thread until the default feeds are imported, so
					// mode 0 sees the full feed list.
					RSSUtil.waitForDefaultRSSImported(getApplicationContext());

					if (mMode == 1) {
						try {
							// With no id yet, the feed is fetched from its URL and stored. Its new
							// id is then kept so later resumes and refreshes use the id path.
							if (mFeedId == -1) {
								Bundle extra = getIntent().getExtras();
								String rssUrl = extra.getString(RSS_URL);
								
								boolean isCustomSite = LanguageUtil.isInternationalVersion();
								mFeed = RSSDatabaseHelper.refreshFeedUrl(RSSItemActivity.this, rssUrl, false, isCustomSite);
								mFeedId = mFeed.getId();
								mRSSItemAdapter.updateFeedId(mFeedId);
								
							} else {
								mFeed = RSSDatabaseHelper.getFeed(RSSItemActivity.this, mFeedId);
								RSSDatabaseHelper.refreshDbFeed(RSSItemActivity.this, mFeed, mFeed.isEnabled());
							}
						} catch (IOException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						} catch (ParserConfigurationException e) {
							e.printStackTrace();
						}
					}

					// Mode 0 refreshes every stored feed in turn and checks isFinishing between
					// feeds to stop early. A parse error skips only that feed, while an
					// IOException ends the whole loop with failure.
					if (mMode == 0) {
						try {
							List<RSSFeed> feedlist = RSSDatabaseHelper.getFeedsWithoutItemDetails(RSSItemActivity.this, false);
							if (isFinishing()) {
								return false;
							}

							try {
								for (RSSFeed feed : feedlist) {
									if (isFinishing()) {
										return false;
									}
									
									try {
										RSSDatabaseHelper.refreshDbFeed(RSSItemActivity.this, feed, feed.isEnabled());
										
									} catch (SAXException e) {
										Log.e(LOG_TAG, "error", e);
									} catch (ParserConfigurationException e) {
										Log.e(LOG_TAG, "error", e);
									}
								}
							} catch (IOException e) {
								Log.e(LOG_TAG, "error", e);
								return false;
							}
						} catch (SQLiteException e) {
							Log.e(LOG_TAG,"error",e);
							return false;
						}
					}

					// This reloads adapter data off the UI thread; the list is redrawn in
					// onPostExecute with notifyDataSetChanged.
					mRSSItemAdapter.refresh();
					
					setRefreshingState(false);
					return true;
				}

				protected void onPostExecute(Boolean result) {
					// The task is cleared before the finishing check, so a new refreshData call
					// can always start.
					mRefreshTask = null;
					if (isFinishing()) {
						return;
					}
					
					// On failure the bottom toolbar also gets its refresh button back, and the
					// dialog is dismissed.
					if (! result.booleanValue()) {
						showToastText(R.string.rss_refresh_error);

						if (mMode == 1 || mMode == 0) {
							mBottomToolbar.showProgressView(false);
							setBottomRightButtonToRefresh();
						}

						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}

					} else {
						mRSSItemAdapter.notifyDataSetChanged();
						mTopToolbar.setTitleText(mRSSItemAdapter.getTitle());

						if (mMode == 1 || mMode == 0) {
							mBottomToolbar.showProgressView(false);
							setBottomRightButtonToRefresh();
						}

						// Only the all-feeds mode records its time here. Mode 1 reads the feed's
						// own refresh value instead.
						if (mMode == 0) {
							setLastRefreshTime();
						}

						if (mMode == 1) {
							// The feed may have just been created or loaded, so the title and
							// subscribe icon are rebuilt.
							initTopToolbar();
						}

						if (mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
					}
				}
			};

			mRefreshTask.execute();
		}
	}
	
	private void showToastText(int toastMsgRes) {
		Toast.makeText(this, getString(toastMsgRes), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Clicking stores the given enabled value and rebuilds the toolbar, which swaps the button.
	 * For example, an enabled feed shows remove; a click stores 0, and the rebuilt toolbar shows
	 * add, which would store 1.
	 */
	private void setTopRightImage2(int imgRes, final int toastMsgRes, final int enabled) {
		mTopToolbar.setRightImage2(imgRes, new View.OnClickListener() {
			public void onClick(View v) {
				mFeed.setEnabled(enabled);
				RSSDatabaseHelper.updateFeed(RSSItemActivity.this, mFeed.getId(), RSSDatabaseHelper.getContentValues(mFeed), null);

				showToastText(toastMsgRes);
				
				initTopToolbar();
			}
		});
	}

	private void setBottomRightButtonToRefresh() {
		mBottomToolbar.setRightText(getString(R.string.rss_catalog_refresh), new View.OnClickListener() {
			public void onClick(View v) {
				refreshData();
			}
		});
	}

	private void setBottomRightButtonToCancel() {
		mBottomToolbar.setRightText(getString(R.string.rss_cancel), new View.OnClickListener() {
			public void onClick(View v) {
				cancelRefreshTask();
			}
		});
	}

	private void cancelRefreshTask() {
		if (mRefreshTask != null) {
			// cancel(true) may interrupt the background thread. The field is cleared so the
			// toolbar can start a fresh task.
			mRefreshTask.cancel(true);
			mRefreshTask = null;

			mBottomToolbar.showProgressView(false);
			setBottomRightButtonToRefresh();
		}
	}

}
