/*
 * Sets up a two-tab download screen, running tasks then completed tasks, and opens the completed
 * tab when the provider has no running task.
 */
package cn.quararen.browser.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import cn.quararen.browser.R;
import cn.quararen.common2.downloadmanager.AppSettings;
import cn.quararen.browser.util.SystemSettingsUtil;

/**
 * 下载管理主页分页面板
 *
 */
public class DownloadHomeTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.downloadhome);
		
		CharSequence[] titles = new CharSequence[] {
				getResources().getString(R.string.downloadhome_tab_running_tasks),
				getResources().getString(R.string.downloadhome_tab_completed_tasks)
		};
		Intent[] intents = new Intent[] {
				new Intent().setClass(this, DownloadRunningTasksActivity.class),
				new Intent().setClass(this, DownloadCompletedTasksActivity.class)
		};
		IndicatorView tabHostView = new IndicatorView(this, titles, intents);
		tabHostView.setTabHostAppearance(this);
		
		//没有进行中的任务时默认显示已完成分页
		Cursor cursor = null;
			try {
				// Matches status -100, or 100 to 199 with visibility null, 0 or 1. "LIMIT 1" is
				// added to the sort order, so at most one id is fetched just to test whether a
				// match exists.
				cursor = getContentResolver().query(
					AppSettings.getDownloadProviderContentUri(),
					new String[] {"_id"},
					String.format("(%s) OR (%s)",
							"(status == '-100')",
							"(status >= '100') AND (status <= '199') AND (visibility IS NULL OR visibility == '0' OR visibility == '1')"),
					null, "_id LIMIT 1");
				if (!cursor.moveToFirst()) {
					// Index 1 is the completed tab, following the order of the intents array.
					getTabHost().setCurrentTab(1);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Applied on every resume so a mode changed elsewhere takes effect when the user returns.
		SystemSettingsUtil.applyDayOrNightModeSetting(this);
	}
}
