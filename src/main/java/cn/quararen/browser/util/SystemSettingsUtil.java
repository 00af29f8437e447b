/*
 * Applies the screen brightness held in BrowserSettings to one activity's window.
 */
package cn.quararen.browser.util;

import android.app.Activity;
import android.view.WindowManager;

import cn.quararen.browser.controller.BrowserSettings;

public class SystemSettingsUtil {
	/**
	 * 设置亮度
	 * */
	public static void applyDayOrNightModeSetting(Activity activity) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		float screenBrightness = BrowserSettings.getInstance()
				.getScreenBrightness();
		// 设置当前窗口亮度值
		lp.screenBrightness = screenBrightness;
		// Writing the attributes back is what makes the window take up the new brightness value.
		activity.getWindow().setAttributes(lp);

	}
}
