/*
 * Shared base for the settings pages. It styles the preference list with the pre_background colour
 * and reapplies day or night mode on resume. On pause it pushes the screen's shared preferences
 * into the BrowserSettings singleton. Subclasses load their XML and then call initPreference per
 * key, so this page hears each change and list preferences show their chosen entry label as
 * summary.
 */
package cn.quararen.browser.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.util.SystemSettingsUtil;

public abstract class BrowserPreferencesBasePage extends PreferenceActivity
    implements Preference.OnPreferenceChangeListener {

    public static final String CURRENT_PAGE = "currentPage";   
    /**
     * Override if you need to do something different on onCreate
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
  		// The divider, background, cache hint and selector all use pre_background, so rows show no
  		// separators or distinct highlight.
  		getListView().setDividerHeight(0);
		getListView().setBackgroundColor(getResources().getColor((R.color.pre_background)));
		getListView().setCacheColorHint(getResources().getColor((R.color.pre_background)));
		getListView().setSelector(R.color.pre_background);
	}

	@Override
	protected void onResume(){
		super.onResume();
		SystemSettingsUtil.applyDayOrNightModeSetting(this);
	}
    /**
     * Override if you need to do something different on onPause
     */
    protected void onPause() {

        super.onPause();
        // Changes made on this page reach BrowserSettings whenever the page leaves the foreground.
        BrowserSettings.getInstance().syncSharedPreferences(getPreferenceScreen().getSharedPreferences());
    }

    public boolean onPreferenceChange(Preference pref, Object objValue) {
        if (pref instanceof ListPreference) {
            this.trySetListPreferenceSummary((ListPreference) pref, objValue);
        }
        // The value is always accepted here so it is persisted; subclasses may override this
        // result.
        return true;
    }

    /**
     * Registers this page as change listener of the preference and shows the
     * current value of list preferences as their summary
     */
    protected void initPreference(String key) {
        Preference pref = findPreference(key);
        if (pref != null) {
            pref.setOnPreferenceChangeListener(this);
            if (pref instanceof ListPreference) {
                SharedPreferences sp = getPreferenceScreen()
                        .getSharedPreferences();
                // null when the key has never been stored, which leads to index -1 and an empty
                // summary.
                String value = sp.getString(key, null);
                trySetListPreferenceSummary((ListPreference) pref, value);
            }
        }
    }

    protected void trySetListPreferenceSummary(ListPreference pref,
            Object objValue) {
        // Maps the stored value to its display label. For example, with entry values {"a","b"} and
        // value "b", index 1 selects entries[1]; a value not in the list gives an empty summary.
        int index = pref.findIndexOfValue((String) objValue);
        pref.setSummary(index >= 0 ? pref.getEntries()[index] : "");
    }    

}
