/*
 * Catalog tab that shows the user's subscriptions in a three-column grid and suggested feeds in an
 * expandable list, both backed by one RSSCatalogController. Every resume starts a background
 * refresh of the controller. When that refresh completes on the main thread, the adapters are
 * notified and both views get explicit heights computed by their adapters. mRefreshTask is
 * non-null only while that refresh runs, so repeated resumes never start a second one.
 */
package cn.quararen.browser.ui.rss;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.RSSCatalogController;

public class RSSCatalogActivity extends RSSBaseActivity implements RSSCatalogController.ICatalogRefreshView {

  private RSSCatalogHeaderView mSubscriptionHeaderView;
  private RSSCatalogHeaderView mCatalogHeaderView;
  private GridView mSubscriptionGridView;
  private ExpandableListView mCatalogListView;
  private RSSCatalogController mController;
  private RSSBottomToolbar mBottomToolbar;
  private AsyncTask<Void, Void, Void> mRefreshTask = null;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rss_catalog);
    init();
  }

  private void init() {
    mBottomToolbar = (RSSBottomToolbar) findViewById(R.id.BottomToolbar);
    mBottomToolbar.setLeftText(getResources().getString(R.string.back),
        new View.OnClickListener() {
          public void onClick(View v) {
            finish();
          }
        });

    // The controller owns both adapters, so the grid and the list always reflect the same refresh.
    mController = new RSSCatalogController(this);

    mSubscriptionHeaderView = (RSSCatalogHeaderView) findViewById(R.id.SubscriptionHeader);
    mSubscriptionHeaderView.setTitle(getResources().getString(R.string.rss_catalog_mysubscription));
    mSubscriptionGridView = (GridView) findViewById(R.id.SubscriptionGridView);
    mSubscriptionGridView.setAdapter(mController.getSubscriptionAdapter());
    mSubscriptionGridView.setNumColumns(3);

    mCatalogHeaderView = (RSSCatalogHeaderView) findViewById(R.id.CatalogHeader);
    mCatalogHeaderView.setTitle(getResources().getString(R.string.rss_catalog_sugguestion));
    mCatalogListView = (ExpandableListView) findViewById(R.id.CatalogListView);
    mCatalogListView.setAdapter(mController.getSuggestionAdapter());
    mCatalogListView.setGroupIndicator(null);
  }

  /**
   * Sets explicit heights from getGridViewHeight and getListViewHeight. It is called only after
   * notifyDataSetChanged, so the sizes come from the refreshed adapters.
   */
  public void refreshHeight() {
    ViewGroup.LayoutParams p = mSubscriptionGridView.getLayoutParams();
    p.height = mController.getSubscriptionAdapter().getGridViewHeight();
    mSubscriptionGridView.setLayoutParams(p);

    p = mCatalogListView.getLayoutParams();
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
      mRefreshTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected void onPreExecute() {
          super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
          // Skips the reload when the activity is closing, but onPostExecute still runs and clears
          // mRefreshTask.
          if (!isFinishing()) {
            mController.refresh();
          }
          return null;
        }

        @Override
        protected void onPostExecute(Void result) {
          // Reset first, so the guard is released even when the activity is finishing.
          mRefreshTask = null;
          if (isFinishing()) {
            return;
          }
          mController.notifyDataSetChanged();
          refreshHeight();
        }
      }.execute();
    }
  }
}
