/*
 * Shadows WebView so that javascript: urls are recorded as scripts instead of loaded. getUrl
 * reports the page set by Modes.load until a real url is loaded.
 */
package cn.quararen.browser.modes;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Keeps the scripts that a view is given to run; as in a real engine, a script does not change the page's url,
 * and the url is that of the page the engine last loaded (Modes.load), a followed link too.
 */
@Implements(WebView.class)
public class ScriptShadow extends ShadowWebView {
	final List<String> scripts = new ArrayList<String>();
	/**
	 * Index of the first script that Modes.page has not yet answered.
	 */
	int played;
	/**
	 * Url that Modes.load sets; it stays null until that happens.
	 */
	String page;

	@Implementation
	protected void loadUrl(String url, Map<String, String> headers) {
		if (url.startsWith("javascript:")) {
			// Strips the 11-character javascript: prefix and keeps the script text, asset code
			// included.
			scripts.add(url.substring(11));
		} else {
			// A real load clears page, so getUrl falls back to the url the base shadow recorded.
			page = null;
			super.loadUrl(url, headers);
		}
	}

	@Implementation
	protected String getUrl() {
		return page != null ? page : super.getUrl();
	}
}
