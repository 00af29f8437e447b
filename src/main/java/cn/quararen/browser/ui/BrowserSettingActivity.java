/*
 * Tab container for the settings. It holds two tabs, common and advanced in that order, and each
 * hosts a preference page activity through an intent with a custom indicator view. The page
 * ignores sensor rotation and reapplies day or night mode on each resume. Child pages reach this
 * activity through getParent() to set the result.
 */
package cn.quararen.browser.ui;

import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.util.SystemSettingsUtil;

@SuppressWarnings("deprecation")
public class BrowserSettingActivity extends TabActivity {
    public static final String INTENT_EXTRA_DEFAULT_TAB = "cn.quararen.browser/BookmarkCenter/DefaultTab";
    public static final int DEFAULT_TAB_FAVORITE = 0;
    public static final int DEFAULT_TAB_MOST_VISITED = 1;

	private Resources res;
	private TabHost tabHost;	

	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.browser_setting_main);
		// NOSENSOR keeps the orientation from following device rotation.
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_NOSENSOR); 
		res = getResources();
		// res and tabHost must be set before addTab, which reads both.
		tabHost = getTabHost();
		
		addTab(R.drawable.browser_setting_common_bg, R.drawable.browser_setting_common_tab,
				R.string.setting_common,
				BrowserPreferencesPage.class);

		addTab(R.drawable.browser_setting_advanced_bg, R.drawable.browser_setting_advanced_tab,
				R.string.setting_advanced,
				BrowserPreferencesAdvancedPage.class);
    }

    /**
     * Inflates one indicator view with its background, icon and label. The label text is also the
     * TabSpec tag, so tab labels are expected to differ.
     */
    private void addTab(int resBackground, int resIcon, int resName,
			Class pageClass) {
        final View view = LayoutInflater.from(tabHost.getContext())
				.inflate(R.layout.browser_setting_tab, null);
        view.setBackgroundResource(resBackground);

		ImageView iv = (ImageView) view.findViewById(R.id.settingTabsImage);
		iv.setBackgroundResource(resIcon);
        final String name = res.getString(resName);
        TextView tv = (TextView) view.findViewById(R.id.settingTabsText);
        tv.setText(name);

        // Tab content is an intent, so the tab host starts pageClass as an embedded activity.
        final Intent intent = new Intent().setClass(this, pageClass);
		final TabHost.TabSpec spec = tabHost.newTabSpec(name).setIndicator( view)
		  .setContent( intent);
        tabHost.addTab(spec);
	}
    @Override 
    protected void onResume(){
        super.onResume();
		SystemSettingsUtil.applyDayOrNightModeSetting(this);
				
    }
}
