/*
 * Formats how long ago a timestamp was: in minutes under an hour, in hours under a day, otherwise
 * in days, with integer division truncating each count.
 */
package cn.quararen.browser.util;

import android.content.Context;

import cn.quararen.browser.R;
import cn.quararen.rssparser.util.DateTimeHelper;

public class DateTimeHelper2 {
	
	public final static String getElapsedTimeString(Context context, long timestamp) {
		long timeDeta = DateTimeHelper.getCurrentTimestamp() - timestamp;
		String timeString = null;
		// A difference of 7,140,000 ms (119 minutes) fails this test and gives 1 hour. A future
		// timestamp gives a negative difference, which lands in this minutes branch.
		if(timeDeta < 3600000L) {
			timeString = context.getString(R.string.common_minutes_ago, timeDeta / 60000L);
		}
		else if(timeDeta < 86400000L) {
			timeString = context.getString(R.string.common_hours_ago, timeDeta / 3600000L);
		}
		else {
			timeString = context.getString(R.string.common_days_ago, timeDeta / 86400000L);
		}
		return timeString;
	}
}
