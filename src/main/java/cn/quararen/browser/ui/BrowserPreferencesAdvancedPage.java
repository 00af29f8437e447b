/*
 * Advanced settings tab. It loads preferences_advanced, passes every BrowserSettings key to
 * initPreference, which skips keys absent from this screen, and wires two download preferences to
 * AppSettings. onPreferenceChange first lets the base page refresh list summaries, then applies
 * per-key side effects. Its return value decides whether the new value is stored.
 */
package cn.quararen.browser.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.common2.downloadmanager.AppSettings;

import java.util.EnumSet;

public class BrowserPreferencesAdvancedPage extends BrowserPreferencesBasePage{

    public static final String CURRENT_PAGE = "currentPage";   

    private String LOGTAG =  "BrowserPreferencesPage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_advanced); 
        // Runs before the download preferences below read their default and current storage
        // directory from AppSettings.
        AppSettings.initializeDownloadConfigurations(this);
        EnumSet<BrowserSettings.Keys> keys = EnumSet.allOf(BrowserSettings.Keys.class);
        for (BrowserSettings.Keys key : keys) {
            initPreference(key.name);
        }
        Preference pref = findPreference("pref_pause_download_on_wifi_disconnected");
        pref.setOnPreferenceChangeListener(this);
        
        pref = findPreference("pref_download_folder");
        pref.setOnPreferenceChangeListener(this);
        // The summary shows the storage directory AppSettings currently holds, not the saved
        // preference value.
        pref.setDefaultValue(AppSettings.getDefaultStorageDir());
        pref.setSummary(AppSettings.getStorageDir());
    }

    public boolean onPreferenceChange(Preference pref, Object objValue) {
        boolean retValue = super.onPreferenceChange(pref, objValue);       
        // Turning reset-to-defaults on closes this page; off leaves the base result in place.
        if (pref.getKey().equals(BrowserSettings.Keys.PREF_EXTRAS_RESET_DEFAULTS.name)){
            Boolean value = (Boolean) objValue;        
            if (value) finish();
        }else if(pref.getKey().equals("pref_pause_download_on_wifi_disconnected")){
            Boolean value = (Boolean) objValue;
            AppSettings.setPauseDownloadWhenWifiDisconnected(this,value);
            // Observers of the download provider URI are told the pause setting changed.
            this.getContentResolver().notifyChange(AppSettings.getDownloadProviderContentUri(), null);
            retValue = true;
        }else if(pref.getKey().equals("pref_download_folder")){
            String value = (String)objValue;
            AppSettings.setStorageDir(value);
            pref.setSummary(value);
            retValue = true;
        }else if(pref.getKey().equals(BrowserSettings.Keys.PREF_HOMEPAGE.name)){
            String value = (String) objValue;
            boolean needUpdate = (value.indexOf(' ') != -1);
            if (needUpdate) {
                value = value.trim().replace(" ", "%20");
            }    
            if (value.length() != 0) {
                Uri uri = Uri.parse(value);
                if (uri.getScheme() == null) {
                    value = "http://" + value;
                    needUpdate = true;
                }
            }
            pref.setSummary(value);
            if (needUpdate) {
                ((EditTextPreference) pref).setText(value);
                retValue = false;
            }else{
                retValue = true;
            }
        }else if(pref.getKey().equals(BrowserSettings.Keys.PREF_CLEAR_HISTORY.name) ){
            // Only a true value reports back. The result goes to the parent activity (the tab
            // host) when there is one, with this key in EXTRA_TEXT.
            if((Boolean)objValue){
                (getParent() != null ? getParent() : this).setResult(RESULT_OK, (new Intent()).putExtra(Intent.EXTRA_TEXT, pref.getKey()));
                retValue = true;
            }
        }
        return retValue;
    }
}
