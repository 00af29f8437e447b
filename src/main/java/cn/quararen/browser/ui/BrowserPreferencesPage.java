/*
 * Common settings tab. It loads preferences.xml and registers only keys flagged isCommonKey. When
 * BasicVersionChecker reports an upgrade, the about entry's summary announces a new version.
 * Change handling follows the advanced page for two keys: switching reset-to-defaults on closes
 * the page, and switching clear-history on reports the key to the parent activity.
 */
package cn.quararen.browser.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.common.BasicVersionChecker;

import java.util.EnumSet;

public class BrowserPreferencesPage extends BrowserPreferencesBasePage {

    public static final String CURRENT_PAGE = "currentPage";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        
        addPreferencesFromResource(R.xml.preferences);
        EnumSet<BrowserSettings.Keys> keys = EnumSet.allOf(BrowserSettings.Keys.class);
        for (BrowserSettings.Keys key : keys) {
            if(key.isCommonKey){
                initPreference(key.name);
            }
        }
        Preference aboutPref = findPreference(BrowserSettings.Keys.PREF_ABOUT_DIALOG.name);
        // Without an upgrade, the about entry keeps the summary from its XML.
        if(BasicVersionChecker.canUpgrade(null,this.getApplication() )){
            aboutPref.setSummary(getResources().getString(R.string.pre_about_dialog_new_version_summary));
        }
    }

   
    public boolean onPreferenceChange(Preference pref, Object objValue) {
       boolean retValue = super.onPreferenceChange(pref, objValue);       
       if (pref.getKey().equals(BrowserSettings.Keys.PREF_EXTRAS_RESET_DEFAULTS.name)){
           Boolean value = (Boolean) objValue;        
           if (value) finish();
       }else if(pref.getKey().equals(BrowserSettings.Keys.PREF_CLEAR_HISTORY.name) ){
           // An unchecked value leaves the base page's true result, so the value is still stored.
           if((Boolean)objValue){
               (getParent() != null ? getParent() : this).setResult(RESULT_OK, (new Intent()).putExtra(Intent.EXTRA_TEXT, pref.getKey()));
               retValue = true;
           }
       }
       return retValue;
    }

  
}
