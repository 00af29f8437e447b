/*
 * Gives the base scheduler a refresh task, built new on each call for the requested refresh type.
 * The task checks the app version through QuaraRenVersionChecker and checks data versions for the
 * single VersionableYellowPageInfo instance.
 */
package cn.quararen.browser.util;

import android.app.Activity;

import cn.quararen.common.BasicDataVersionChecker;
import cn.quararen.common.BasicRefreshScheduler;
import cn.quararen.common.BasicRefreshTask;
import cn.quararen.common.BasicVersionableData;

public class QuaraRenRefreshScheduler extends BasicRefreshScheduler {

	public QuaraRenRefreshScheduler(Activity context) {
		super(context);
	}

	@Override
	protected IRefreshTask getDefaultRefreshTask(int refreshType) {
		return new BasicRefreshTask(this,
				mContext,
				refreshType,
				new QuaraRenVersionChecker(mContext),
				new BasicDataVersionChecker(new BasicVersionableData[] {VersionableYellowPageInfo.getInstance() }));
	}

}
