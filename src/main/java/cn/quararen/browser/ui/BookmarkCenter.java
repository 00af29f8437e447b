/*
 * Hosts three tabs (favorites, most visited sites and history), each backed by its own activity,
 * and opens on the tab requested by the launching intent. The tab names and intents are built in
 * matching order, so positions 0, 1 and 2 line up with the DEFAULT_TAB constants. Each creation
 * also reports one feature-usage record asynchronously to the monitoring agent.
 */
package cn.quararen.browser.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.QuaraRenMonitoringAgent;
import cn.quararen.browser.model.QuaraRenMonitoringData;
import cn.quararen.browser.util.SystemSettingsUtil;

/**
 * 书签页，包含收藏夹、常用网站和历史记录三个分页
 */
public class BookmarkCenter extends TabActivity {
	/** 默认显示标签页选项 */ 
	public static final String INTENT_EXTRA_DEFAULT_TAB = "cn.quararen.browser/BookmarkCenter/DefaultTab";

    // enum，默认的三个标签
	/** 收藏夹 */
    public static final int DEFAULT_TAB_FAVORITE = 0;
	/** 常用网站 */
    public static final int DEFAULT_TAB_MOST_VISITED = 1;
	/** 历史记录 */
    public static final int DEFAULT_TAB_HISTORY = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmark_center);
        
        // The order here must match the intents array and the DEFAULT_TAB constants, because the
        // name at position n labels the activity at position n.
        final CharSequence[] tabNames = new CharSequence[] {
        		getResources().getString(R.string.Bookmark_favorite),
        		getResources().getString(R.string.Bookmark_most_visited),
        		getResources().getString(R.string.Bookmark_history)
        };
        final Intent[] intents = new Intent[] {
        		new Intent().setClass(this, BookmarkCenterFavoriteActivity.class),
        		new Intent().setClass(this, BookmarkCenterMostVisitedActivity.class),
        		new Intent().setClass(this, BookmarkCenterHistoryActivity.class)
        };
        
        // 构造tabhost
        final IndicatorView tabhost = new IndicatorView(this, tabNames, intents);
        tabhost.setTabHostAppearance(this);
        
        // 设置默认显示第几个标签页
        Intent i = getIntent();
        // Without the extra, the favorites tab (0) is shown; a caller can pass DEFAULT_TAB_HISTORY
        // (2), for instance, to open history directly.
        int idx = i.getIntExtra(INTENT_EXTRA_DEFAULT_TAB, DEFAULT_TAB_FAVORITE);
        getTabHost().setCurrentTab(idx);

        QuaraRenMonitoringAgent.getInstance(this).reportAsync(QuaraRenMonitoringData.createFeatureUsageRecord(
                "Bookmark"));

    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Applied on each resume, as in the other screens here, so the current day or night mode
        // is used when returning to this screen.
        SystemSettingsUtil.applyDayOrNightModeSetting(this);
    }
}
