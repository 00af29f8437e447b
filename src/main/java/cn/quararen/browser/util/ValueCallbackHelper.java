/*
 * Delivers a picked Uri to an untyped upload callback, which must be a ValueCallback<Uri> or the
 * cast throws.
 */
package cn.quararen.browser.util;

import android.net.Uri;
import android.webkit.ValueCallback;

public class ValueCallbackHelper {

	public static void onReceiveValue(Object uploadMessage, Uri result) {
		((ValueCallback<Uri>)uploadMessage).onReceiveValue(result);
    }
}
