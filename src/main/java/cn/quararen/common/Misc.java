/*
 * Reads this package's PackageInfo and builds a version label from its versionName and a channel.
 */
package cn.quararen.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class Misc {
	private static final String LOG_TAG = "common/Misc";

	/**
	 * This package's info, or null.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 ask only for the basic fields, such as version code, version name and
			// package name.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "error", e);
			return null;
		}
	}

	/**
	 * "versionName-channel", e.g. "1.3.1-1-android".
	 */
	public static String getMyVersion(Context context, String channel) {
		return getPackageInfo(context).versionName + "-" + channel;
	}
}
