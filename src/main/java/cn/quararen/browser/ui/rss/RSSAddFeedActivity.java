/*
 * Lets the user subscribe to a feed by typing its URL, and lists suggested feeds below the input
 * box. A click on the add button starts an AddTask, which shows a blocking progress dialog,
 * fetches and stores the feed off the main thread, and then shows a toast for success or failure.
 * Each resume starts a RefreshTask that reloads the controller's data in the background. Back on
 * the main thread, it notifies the adapter and resizes the list to the height the adapter
 * computes. mRefreshTask is non-null only while a refresh runs, so overlapping resumes share one
 * refresh.
 */
package cn.quararen.browser.ui.rss;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.RSSCatalogController;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.model.RSSFeed;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RSSAddFeedActivity extends RSSBaseActivity implements RSSCatalogController.ICatalogRefreshView {

  private static final String LOG_TAG = "cn.quararen.browser.ui.rss";

  private EditText mRssUrlInput;
  private View mFeedAddButton;
  private RSSCatalogHeaderView mAddFeedCatalogHeaderView;
  private RSSCatalogController mController;
  private ExpandableListView mCatalogListView;
  private RSSBottomToolbar mBottomToolbar;
  private RSSTopToolbar mTopToolbar;
  /**
   * Non-null exactly while a RefreshTask is in flight: refreshData checks it, and
   * RefreshTask.onPostExecute clears it.
   */
  private AsyncTask<Void, Void, Void> mRefreshTask = null;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rss_add_feed);
    initView();
  }

  private void initView() {
    mTopToolbar = (RSSTopToolbar) findViewById(R.id.RssAddFeedTopToolbar);
    mTopToolbar.setTitleText(getResources().getString(R.string.rss_catalog_add));
    mTopToolbar.setLeftImage(R.drawable.rss_icon_add_01, null);

    mRssUrlInput = (EditText) findViewById(R.id.RssAddFeedEditText);
    mFeedAddButton = (View) findViewById(R.id.RssFeedAddInputButtonImg);
    mFeedAddButton.setFocusable(true);
    mFeedAddButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String url = mRssUrlInput.getText().toString();
        // Empty input does nothing. Any other text, including whitespace only, is passed to
        // AddTask unchanged.
        if (!TextUtils.isEmpty(url)) {
          new AddTask(RSSAddFeedActivity.this, url).execute(null, null);
        }
      }
    });

    mAddFeedCatalogHeaderView = (RSSCatalogHeaderView) findViewById(R.id.RssAddFeedCatalogHeader);
    mAddFeedCatalogHeaderView.setTitle(getResources().getString(R.string.rss_catalog_sugguestion));

    mController = new RSSCatalogController(this);

    mCatalogListView = (ExpandableListView) findViewById(R.id.RssAddFeedCatalogListView);
    mCatalogListView.setAdapter(mController.getSuggestionAdapter());
    mController.getSuggestionAdapter().setShowRssItemWhenClick(false);
    mCatalogListView.setGroupIndicator(null);

    mBottomToolbar = (RSSBottomToolbar) findViewById(R.id.RssAddFeedBottomToolbar);
    mBottomToolbar
        .setLeftText(getResources().getString(R.string.back), new View.OnClickListener() {
          public void onClick(View v) {
            finish();
          }
        });
  }

  /**
   * Gives the expandable list a fixed height equal to what the suggestion adapter reports, so it
   * must run after the adapter holds the refreshed data, as RefreshTask.onPostExecute ensures.
   */
  public void refreshHeight() {
    ViewGroup.LayoutParams p = mCatalogListView.getLayoutParams();
    mController.getSuggestionAdapter().getGroupCount();
    p.height = mController.getSuggestionAdapter().getListViewHeight();
    mCatalogListView.setLayoutParams(p);
  }

  @Override
  protected void onResume() {
    super.onResume();
    refreshData();
  }

  public void refreshData() {
    if (mRefreshTask == null) {
      mRefreshTask = new RefreshTask().execute();
    }
  }

  /**
   * Static, so it reaches its activity only through mContext, which is passed in at construction.
   */
  static class AddTask extends AsyncTask<Void, Void, Boolean> {

    private RSSAddFeedActivity mContext;
    private ProgressDialog mDialog;
    private String mUrl;

    private AddTask(RSSAddFeedActivity context, String url) {
      this.mContext = context;
      this.mUrl = url;
    }

    @Override
    protected void onPreExecute() {
      mDialog = new ProgressDialog(mContext);
      mDialog.setIcon(R.drawable.icon);
      mDialog.setMessage(mContext.getResources().getString(R.string.rss_catalog_refreshing));
      mDialog.setIndeterminate(true);
      // The user cannot dismiss the dialog; only onPostExecute dismisses it.
      mDialog.setCancelable(false);
      mDialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
      // If the activity is already finishing, nothing is fetched and the task reports failure.
      if (mContext.isFinishing()) {
        return false;
      }
      try {
        // Success means a non-null feed came back. An I/O, SAX or parser-configuration failure is
        // logged and reported as false, the same as a null feed.
        RSSFeed feed = RSSDatabaseHelper.refreshFeedUrl(mContext, mUrl, true, true);
        return feed != null;
      } catch (IOException e) {
        Log.e(LOG_TAG, "error", e);
      } catch (SAXException e) {
        Log.e(LOG_TAG, "error", e);
      } catch (ParserConfigurationException e) {
        Log.e(LOG_TAG, "error", e);
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean isSuccessful) {
      // While finishing, it returns before dismissing the dialog or showing a toast.
      if (mContext.isFinishing()) {
        return;
      }
      mDialog.dismiss();
      mDialog = null;
      int resId = R.string.rss_feed_add_failed;
      // Adding a feed does not re-query the suggestions; the list changes only on the next
      // onResume.
      if (isSuccessful) {
        resId = R.string.rss_feed_add_successful;
      }
      Toast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
    }
  }

  class RefreshTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... arg0) {
      if (!isFinishing()) {
        mController.refresh();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Cleared before the finishing check, so the guard in refreshData is released even when the
      // activity is closing.
      mRefreshTask = null;
      if (isFinishing()) {
        return;
      }
      mController.notifyDataSetChanged();
      refreshHeight();
    }

  }
}
