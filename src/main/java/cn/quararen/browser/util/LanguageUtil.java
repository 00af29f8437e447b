/*
 * Treats any default locale whose language is not Chinese ("zh") as the international version.
 */
package cn.quararen.browser.util;

import java.util.Locale;

public class LanguageUtil {
	public static boolean isInternationalVersion() {
		Locale currentLocal = Locale.getDefault();
		return !currentLocal.getLanguage().equals(Locale.CHINESE.toString());
	}
}
