/*
 * Confirmation preference whose Yes runs an action chosen by its own key. Yes first asks the
 * change listener, which can cancel. The key then selects a clear, reset, backup or import call on
 * the BrowserSettings singleton. Keys that match none of these do nothing.
 */
package cn.quararen.browser.ui;

import android.app.Activity;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.controller.BrowserSettings.Keys;
import cn.quararen.browser.util.QuararenConstants;

/**
 * Yes/No preference for the clear, reset and backup keys: on Yes the change listener gets true,
 * then the action that the key names runs.
 */
public class BrowserYesNoPreference extends DialogPreference {

    public BrowserYesNoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Uses the platform's own Yes and No labels.
        setPositiveButtonText(android.R.string.yes);
        setNegativeButtonText(android.R.string.no);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Closing with No, or a listener that returns false, skips every action.
        if (!positiveResult || !callChangeListener(true))
            return;
        Context ctx = getContext();
        BrowserSettings s = BrowserSettings.getInstance();
        String key = getKey();
        if (Keys.PREF_CLEAR_CACHE.equalsKey(key)) {
            // Clearing the cache also clears the web databases.
            s.clearCache(ctx);
            s.clearDatabases(ctx);
        } else if (Keys.PREF_CLEAR_COOKIES.equalsKey(key)) {
            s.clearCookies(ctx);
        } else if (Keys.PREF_CLEAR_HISTORY.equalsKey(key)) {
            s.clearHistory(ctx);
        } else if (Keys.PREF_CLEAR_FORM_DATA.equalsKey(key)) {
            s.clearFormData(ctx);
        } else if (Keys.PREF_CLEAR_PASSWORDS.equalsKey(key)) {
            s.clearPasswords(ctx);
        } else if (Keys.PREF_CLEAR_GEOLOCATION_ACCESS.equalsKey(key)) {
            s.clearLocationAccess(ctx);
        } else if (Keys.PREF_EXTRAS_RESET_DEFAULTS.equalsKey(key)) {
            s.resetDefaultPreferences(ctx);
        } else if (Keys.PREF_ONE_CLICK_BACKUP.equalsKey(key)) {
            // Backup and import cast the context to Activity, so these keys only work when the
            // preference is shown in an Activity.
            if (s.exportData((Activity) ctx)) {
                // The success message names the backup folder, for example "<success text>
                // (<BACKUP_PATH>)".
                Toast.makeText(ctx, String.format("%s (%s)", ctx.getString(R.string.export_bookmark_sucess),
                        QuararenConstants.BACKUP_PATH), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(ctx, R.string.export_bookmark_failure, Toast.LENGTH_SHORT).show();
            }
        } else if (Keys.PREF_ONE_CLICK_IMPORT.equalsKey(key)) {
            // Import gives no feedback from here. Any result is left to importData.
            s.importData((Activity) ctx);
        }
    }
}
