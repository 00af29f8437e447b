/*
 * Decides whether the browser's main activity is one of the best matches for an intent. It
 * compares that activity's resolve match score with the highest score among all activities the
 * package manager returns.
 */
package cn.quararen.browser.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public class IntentResolveUtil {

	public static boolean isBestIntentHandler(Context context, Intent intent) {
		int maxScore = 0;
		int selfScore = 0;
		PackageManager pm = context.getPackageManager(); 
		List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
		for (ResolveInfo resolveInfo : infos) {
			maxScore = Math.max(resolveInfo.match, maxScore);
		    final ActivityInfo activityInfo = resolveInfo.activityInfo;
		    if ("cn.quararen.browser".equals(activityInfo.packageName)
		            && "cn.quararen.browser.ui.QuaraRenBrowserActivity".equals(activityInfo.name)) {
				selfScore = resolveInfo.match;
		    }
		}
		// A tie counts as best. With no resolvers both scores stay 0 and this returns true. If the
		// browser activity is absent, it returns true only when every match is 0.
		return selfScore >= maxScore;
	}
}
