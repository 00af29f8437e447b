/*
 * Watches the secure system setting of allowed geolocation origins and mirrors its changes into
 * WebView's GeolocationPermissions. The last applied value is kept in default shared preferences,
 * so each change is diffed against it. start registers the observer and applies the setting once,
 * and stop unregisters the observer.
 */
package cn.quararen.browser.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.GeolocationPermissions;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Applies the system setting of origins always allowed to use the location: origins added to it
 * are allowed, origins taken out of it are cleared.
 */
public class SystemAllowGeolocationOrigins {
	private static final String LAST_READ_ORIGINS = "last_read_allowed_geolocation_origins";

	private final Context mContext;
	/**
	 * new Handler() binds to the looper of the thread that constructs this object, so onChange
	 * runs there, and that thread must have a looper.
	 */
	private final ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			applySetting();
		}
	};

	public SystemAllowGeolocationOrigins(Context context) {
		mContext = context;
	}

	public void start() {
		mContext.getContentResolver().registerContentObserver(
				Settings.Secure.getUriFor(Settings.Secure.ALLOWED_GEOLOCATION_ORIGINS), false, mObserver);
		// Applying once at start picks up changes made while no observer was registered.
		applySetting();
	}

	public void stop() {
		mContext.getContentResolver().unregisterContentObserver(mObserver);
	}

	private void applySetting() {
		String newSetting = Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ALLOWED_GEOLOCATION_ORIGINS);
		if (newSetting == null) {
			// A missing setting is treated as empty, so deleting it clears every origin allowed
			// before.
			newSetting = "";
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String lastSetting = prefs.getString(LAST_READ_ORIGINS, "");
		// A reordered list fails this test, but its diff below is empty, so it only updates the
		// stored text.
		if (newSetting.equals(lastSetting)) {
			return;
		}
		// The new value is stored before any permission is changed.
		prefs.edit().putString(LAST_READ_ORIGINS, newSetting).commit();

		HashSet<String> oldOrigins = parse(lastSetting);
		HashSet<String> newOrigins = parse(newSetting);
		GeolocationPermissions permissions = GeolocationPermissions.getInstance();
		// An origin in both sets is skipped by both loops, so running clear before allow does not
		// change the result.
		for (String origin : oldOrigins) {
			if (!newOrigins.contains(origin)) {
				permissions.clear(origin);
			}
		}
		for (String origin : newOrigins) {
			if (!oldOrigins.contains(origin)) {
				permissions.allow(origin);
			}
		}
	}

	// The setting holds the origins separated by spaces.
	private static HashSet<String> parse(String setting) {
		// For example, " a  b " trims to "a  b" and splits into "a" and "b". An empty setting
		// splits into a single "", which the next line removes.
		HashSet<String> origins = new HashSet<String>(Arrays.asList(setting.trim().split("\\s+")));
		origins.remove("");
		return origins;
	}
}
