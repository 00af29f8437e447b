/*
 * Tabbed RSS home screen that builds the Hot, Recent, Catalog and Offline tabs, each an activity
 * started by an intent, and reopens the tab that was selected when it last closed. On creation it
 * may, in the background, wait for the default feeds import and then prune old items; it also
 * reports RSS usage to the monitoring agent. On destroy it prunes the image cache, clears the
 * shared icon map and saves the current tab index in the default shared preferences for the next
 * onCreate to read back.
 */
package cn.quararen.browser.ui.rss;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.QuaraRenMonitoringAgent;
import cn.quararen.browser.model.QuaraRenMonitoringData;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.ui.QuaraRenImageView;
import cn.quararen.browser.util.LanguageUtil;
import cn.quararen.browser.util.QuaraRenDeleteOutOfDayFiles;
import cn.quararen.browser.util.QuararenConstants;
import cn.quararen.browser.util.RSSUtil;
import cn.quararen.browser.util.SystemSettingsUtil;
import cn.quararen.common.Network;

public class RSSHomeActivity extends TabActivity {

  private static final String LOGTAG = "cn.quararen.browser.ui.rss.RSSHomeActivity";
  /**
   * Preference key that onDestroy writes and onCreate reads.
   */
  public static final String LAST_SELECTED_TAB_INDEX = "quararen_rss_home_last_selected_tab_index";
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.rss_center);
    // The tabs must exist before setCurrentTab below can select one.
    setTabHostAppearance();

    SharedPreferences sharedPreferences = PreferenceManager
        .getDefaultSharedPreferences(getApplicationContext());

    // The saved value is a tab host position, not a position in the labels array; the two differ
    // when the first tab is skipped.
    int lastSelectedTabIndex = sharedPreferences
                                           .getInt(LAST_SELECTED_TAB_INDEX, 0);
    
    // without a network, the last tab: Offline
    getTabHost().setCurrentTab(
        Network.hasNetwork(this) ? lastSelectedTabIndex
            : getTabHost().getTabWidget().getTabCount() - 1);

    // The cleanup runs only when the import status is 0. Deletion starts only after
    // waitForDefaultRSSImported returns, and an SQLite failure during it is logged, not rethrown.
    if (RSSUtil.getDefaultRssImportStatus(getApplicationContext()) == 0) {
      new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {
          RSSUtil.waitForDefaultRSSImported(getApplicationContext());
          try {
            RSSDatabaseHelper.deleteOldItems(getApplicationContext(), 3);
          } catch (SQLiteException e) {
            Log.e(LOGTAG, "failed to delete old items", e);
          }
          return null;
        }
      }.execute();
    }

    final QuaraRenMonitoringAgent monitoringAgent = QuaraRenMonitoringAgent
        .getInstance(this);

    monitoringAgent.reportAsync(QuaraRenMonitoringData.createFeatureUsageRecord("RSS"));
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    SystemSettingsUtil.applyDayOrNightModeSetting(this);
  }
  
  @Override
  protected void onDestroy() {
    QuaraRenDeleteOutOfDayFiles.deleteOutOfDayFiles(QuararenConstants.IMAGECACHE_PATH, 7);
    // Clears the static icon map shared with QuaraRenImageView; a null or empty map is left alone.
    if (QuaraRenImageView.mIconMap != null && !QuaraRenImageView.mIconMap.isEmpty()) {
      QuaraRenImageView.mIconMap.clear();
    }
    // save the last selected tab index
    SharedPreferences.Editor sharedPreferenceEditor = PreferenceManager
                                                              .getDefaultSharedPreferences(getApplicationContext()).edit();

    int currentSelectedTabIndex = getTabHost().getCurrentTab();

    sharedPreferenceEditor.putInt(LAST_SELECTED_TAB_INDEX, currentSelectedTabIndex);
    // commit writes synchronously, so the index is stored before the activity is torn down.
    sharedPreferenceEditor.commit();
    
    super.onDestroy();
  }
  
  private void setTabHostAppearance() {
    CharSequence[] labels = { getResources().getString(R.string.rss_tab_hot),
        getResources().getString(R.string.rss_tab_recent),
        getResources().getString(R.string.rss_tab_catalog),
        getResources().getString(R.string.rss_tab_offline)};
    
    // labels and intents are parallel arrays: index i of one belongs with index i of the other, so
    // both must change together.
    Intent[] intents = { new Intent(this, RSSHotActivity.class),
        new Intent(this, RSSItemActivity.class).putExtra("rss_mode", 0),
        new Intent(this, RSSCatalogActivity.class),
        new Intent(this, RSSItemActivity.class).putExtra("rss_mode", 2)
    };
    
    TabHost tabHost = getTabHost();
    LayoutInflater layoutInflater = LayoutInflater.from(this);
    int id;

    // the international version has no hot tab
    int firstItemIndex = 0;
    // Starting at 1 drops the Hot tab. Example: the international version then adds three tabs, so
    // without a network getTabCount() - 1 = 2 opens the Offline tab.
    if (LanguageUtil.isInternationalVersion()) {
      firstItemIndex= 1;
    }

    for (int i = firstItemIndex; i < labels.length; i++) {
      View view = layoutInflater.inflate(R.layout.rss_tabhost_tab, null);
      // Only the first tab added gets the left-corner background; every other tab gets the right
      // one.
      id = i == firstItemIndex ? R.drawable.rss_tab_top_left : R.drawable.rss_tab_top_right;
      view.findViewById(R.id.rss_tab_bg).setBackgroundResource(id);
      TextView tv = (TextView) view.findViewById(R.id.rss_tab_text);
      tv.setText(labels[i].toString());

      TabHost.TabSpec tabSpec = tabHost.newTabSpec(labels[i].toString());
      tabSpec.setIndicator(view);
      tabSpec.setContent(intents[i]);
      tabHost.addTab(tabSpec);
    }
  }
}
