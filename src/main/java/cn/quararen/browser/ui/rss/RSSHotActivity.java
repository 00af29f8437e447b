/*
 * Hot items screen: a list backed by an RSSItemAdapter that re-reads its data on every resume. On
 * creation, and only on Wi-Fi, it fetches fresh hot items in the background, unless the last fetch
 * time kept in the default shared preferences falls within the update interval. While fetching,
 * the bottom toolbar shows its progress view; afterwards the adapter is notified and the fetch
 * time is saved.
 */
package cn.quararen.browser.ui.rss;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.RSSItemAdapter;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.rssparser.util.DateTimeHelper;
import cn.quararen.common.Network;
import cn.quararen.common.SaxXmlParserWrapper;

import java.io.IOException;
import java.net.MalformedURLException;

public class RSSHotActivity extends RSSBaseActivity {

  private static final String LOG_TAG = "cn.quararen.browser.ui.rss";
  private ListView mListView;
  private RSSItemAdapter mRssHotAdapter;
  private RSSBottomToolbar mBottomToolbar;
  AsyncTask<Void, Void, Void> mRefreshTask = null;
  private static final String LAST_UPDATE_HOT_ITEMS_KEY = "last_update_hot_items_pref_key";
  /**
   * Equals 1,800,000 and is compared with the difference of two DateTimeHelper timestamps.
   */
  private static final int UPDATE_HOT_ITEMS_INTERVAL = 30*60*1000;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rss_hot_list);

    initView();
    // Called only from onCreate, so a network fetch is tried at most once per activity instance;
    // onResume just reloads the adapter.
    refreshDataOnWifi();
  }

  @Override
  protected void onResume() {
    super.onResume();
    mRssHotAdapter.refresh();
    mRssHotAdapter.notifyDataSetChanged();
  }

  private void initView() {
    mListView = (ListView) findViewById(R.id.RssHotListViewItems);
    mRssHotAdapter = new RSSItemAdapter(this, 0L, 4);
    mListView.setAdapter(mRssHotAdapter);

    mBottomToolbar = (RSSBottomToolbar) findViewById(R.id.RssHotBottomToolbar);
    mBottomToolbar
        .setLeftText(getResources().getString(R.string.back), new View.OnClickListener() {
          public void onClick(View v) {
            finish();
          }
        });
  }
  
  private void refreshDataOnWifi() {
    // Without Wi-Fi nothing is fetched and the stored time is left unchanged.
    if (!Network.isWifi(this)) {
      return;
    }
    
    if (mRefreshTask == null) {
      SharedPreferences sharedPreferences = PreferenceManager
          .getDefaultSharedPreferences(RSSHotActivity.this);
      
      long lastUpdateTime = sharedPreferences
                                             .getLong(LAST_UPDATE_HOT_ITEMS_KEY, 0);
      
      // Example: a last update at 5,000,000 and a current time of 6,000,000 give 1,000,000, which
      // is below 1,800,000, so the fetch is skipped. A missing key reads as 0, so the first run on
      // Wi-Fi always fetches.
      if (DateTimeHelper.getCurrentTimestamp() - lastUpdateTime < UPDATE_HOT_ITEMS_INTERVAL) {
        return;
      }
      
      mRefreshTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected void onPreExecute() {
          mBottomToolbar.showProgressView(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
          try {
            RSSDatabaseHelper.refreshHotItems(RSSHotActivity.this);
          } catch (MalformedURLException e) {
            logException(e);
          } catch (SaxXmlParserWrapper.ConfigParserException e) {
            logException(e);
          } catch (IOException e) {
            logException(e);
          }
          // Reloads the adapter in the background even if the fetch threw, so stored items still
          // appear. The notify happens later, on the main thread, in onPostExecute.
          mRssHotAdapter.refresh();
          return null;
        }

        private void logException(Exception e) {
          Log.e(LOG_TAG, "Refresh hot items failed.", e);
          e.printStackTrace();
        }

        @Override
        protected void onPostExecute(Void result) {
          mRssHotAdapter.notifyDataSetChanged();
          mBottomToolbar.showProgressView(false);

          SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
              .getDefaultSharedPreferences(RSSHotActivity.this).edit();

          // The time is stored whether or not refreshHotItems threw, so the next attempt always
          // waits a full interval.
          long mCurrentTimestamp = DateTimeHelper.getCurrentTimestamp();
          sharedPreferenceEditor.putLong(LAST_UPDATE_HOT_ITEMS_KEY, mCurrentTimestamp);
          sharedPreferenceEditor.commit();
        }
      }.execute();
    }
  }

  
}
