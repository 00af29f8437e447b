/*
 * Runs script by loading a "javascript:" url into the given WebView, which runs it in the page now
 * shown. Calls are built as text: arguments are escaped and quoted, or a prepared parameter string
 * is inserted unchanged. Asset scripts are read once per name into a static map shared by all
 * callers. When a call uses assets, their sources are run first, in one url together with the
 * call.
 */
package cn.quararen.browser.util;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import cn.quararen.browser.controller.ForumDataDetector;
import cn.quararen.rssparser.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Runs script in a page: plain code, a function call, or a function of asset script files.
 * A parameter string is a comma-separated list of quoted literals, passed to the function as is.
 */
public class JavaScriptUtils {
	private static final String LOG_TAG = "cn.quararen.browser.util.JavaScriptUtils";
	/**
	 * Asset name to script source; access is synchronized on the map itself, and entries are never
	 * removed.
	 */
	private static final HashMap<String, String> sAssetScripts = new HashMap<String, String>();

	public static void executeJSCode(WebView view, String code) {
		view.loadUrl("javascript:" + code);
	}

	/**
	 * Calls the function with each argument as a string literal.
	 */
	public static void executeJSFunction(WebView view, String function, String... args) {
		String[] params = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			params[i] = preprocessJSParameters(args[i]);
		}
		// With no args this builds "function();". One plain argument gives "function('x');" once
		// escaped.
		executeJSCode(view, function + "(" + buildStandardParameterString(params) + ");");
	}

	/**
	 * Escapes a value for use inside a quoted JavaScript string literal.
	 */
	public static String preprocessJSParameters(String value) {
		return ForumDataDetector.escapeJSString(value);
	}

	/**
	 * Each value escaped and quoted, comma separated; a null value is passed as ''.
	 */
	public static String buildParameterString(String[] values) {
		StringBuilder sb = new StringBuilder();
		for (String value : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			// Example: {"a", null} becomes 'a','', provided "a" needs no escaping.
			sb.append('\'').append(value == null ? "" : preprocessJSParameters(value)).append('\'');
		}
		return sb.toString();
	}

	/**
	 * Arguments of one call, each an escaped value, which is quoted, or a parameter string, which
	 * is passed as one array. An escaped value never starts with a bare quote.
	 */
	public static String buildStandardParameterString(String[] params) {
		StringBuilder sb = new StringBuilder();
		for (String param : params) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			// Example: {"abc", "'x','y'"} becomes 'abc',['x','y'], so a prepared parameter string
			// arrives as a single array argument.
			if (param.startsWith("'")) {
				sb.append('[').append(param).append(']');
			} else {
				sb.append('\'').append(param).append('\'');
			}
		}
		return sb.toString();
	}

	/**
	 * Runs the asset script, then calls the function with the parameter string.
	 */
	public static void callJSFunctionFromAsset(WebView view, String asset, String function, String params) {
		callJSFunctionFromMultipleAssets(view, new String[] { asset }, function, params);
	}

	public static void callJSFunctionFromAsset(WebView view, String asset, String function, String[] params) {
		callJSFunctionFromAsset(view, asset, function, buildStandardParameterString(params));
	}

	public static void callJSFunctionFromMultipleAssets(WebView view, String[] assets, String function, String[] params) {
		callJSFunctionFromMultipleAssets(view, assets, function, buildStandardParameterString(params));
	}

	/**
	 * params goes in exactly as given, so it must already be valid argument text, such as
	 * buildParameterString's output.
	 */
	public static void callJSFunctionFromMultipleAssets(WebView view, String[] assets, String function, String params) {
		StringBuilder code = new StringBuilder();
		for (String asset : assets) {
			// The newline keeps a script that ends in a line comment from swallowing the next
			// script or the call.
			code.append(getAssetScript(view.getContext(), asset)).append('\n');
		}
		code.append(function).append('(').append(params).append(");");
		executeJSCode(view, code.toString());
	}

	private static String getAssetScript(Context context, String asset) {
		synchronized (sAssetScripts) {
			String script = sAssetScripts.get(asset);
			// A failed read is not cached, so the next call tries the asset again; meanwhile its
			// script is "" and only the call runs.
			if (script == null) {
				try {
					InputStream is = context.getAssets().open(asset);
					try {
						script = Strings.convertStreamToString(is);
					} finally {
						is.close();
					}
					sAssetScripts.put(asset, script);
				} catch (IOException e) {
					Log.e(LOG_TAG, "cannot read " + asset, e);
					script = "";
				}
			}
			return script;
		}
	}
}
