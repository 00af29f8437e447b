/*
 * Works on the browser's web views: draws the visible page into a bitmap, for a thumbnail or a
 * JPEG file, and asks the launcher for home-screen shortcuts. It also strips image sizes from
 * HTML, maps text sizes to CSS percentages, checks error-page titles and url types, and makes
 * hidden web views for background loading. Every method is static and stateless apart from the
 * precompiled patterns.
 */
package cn.quararen.browser.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.WebViewPoolManager;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebView;
import cn.quararen.browser.ui.QuaraRenWebViewBase;
import cn.quararen.browser.ui.QuaraRenWebViewCore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers around the browser's web views: screenshots, desktop shortcuts, page content and hidden
 * background views.
 */
public class QuaraRenWebViewUtils {
	private static final String LOG_TAG = "cn.quararen.browser.util.QuaraRenWebViewUtils";
	// Thumbnail size in dip
	private static final int THUMBNAIL_WIDTH = 100;
	private static final int THUMBNAIL_HEIGHT = 80;
	// Percent font size of each WebSettings.TextSize, smallest to largest
	private static final int[] TEXT_SIZES = { 50, 75, 100, 150, 200 };
	/**
	 * Matches an opening img tag up to its first ">".
	 */
	private static final Pattern IMG_TAG = Pattern.compile("<img\\b[^>]*>", Pattern.CASE_INSENSITIVE);
	/**
	 * A width or height attribute preceded by whitespace, with a double-quoted, single-quoted or
	 * bare value. The whitespace is needed, so "data-width" is not matched.
	 */
	private static final String IMG_SIZE_ATTR = "(?i)\\s(width|height)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)";

	/**
	 * A thumbnail of the visible part of the page.
	 */
	public static Bitmap createScreenshot(Activity activity, QuaraRenWebView view) {
		float density = activity.getResources().getDisplayMetrics().density;
		int width = (int) (THUMBNAIL_WIDTH * density);
		// Example: at density 1.5 the bitmap is 150x120, and a 480-wide view is scaled by 150/480
		// = 0.3125. The max(…, 1) avoids dividing by zero before layout.
		return drawPage(view, width, (int) (THUMBNAIL_HEIGHT * density), (float) width / Math.max(view.getWidth(), 1));
	}

	/**
	 * Saves the visible part of the page as a JPEG under the screenshot folder; returns its path,
	 * or null when it cannot be written.
	 */
	public static String createScreenshotToFile(Activity activity, QuaraRenWebView view) {
		// Full size at scale 1; the max(…, 1) keeps createBitmap from getting a zero size.
		Bitmap bm = drawPage(view, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), 1f);
		File dir = new File(QuararenConstants.SCREENSHOT_PATH);
		// The result of mkdirs is not checked; a missing folder shows up as the IOException below.
		dir.mkdirs();
		// Named by the current time in milliseconds, e.g. "1234567890123.jpg".
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, "cannot write " + file, e);
			return null;
		}
		return file.getPath();
	}

	private static Bitmap drawPage(QuaraRenWebView view, int width, int height, float scale) {
		// RGB_565 has no alpha and half the memory of ARGB_8888.
		Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bm);
		canvas.scale(scale, scale);
		// The translate comes after the scale, so the scroll offset is scaled too. This brings the
		// visible part of the page, not its top, to the bitmap's origin.
		canvas.translate(-view.getScrollX(), -view.getScrollY());
		view.draw(canvas);
		return bm;
	}

	/**
	 * Asks the launcher for a home-screen shortcut that opens the url in the browser; its icon is
	 * the touch icon, else the favicon, else the browser's icon.
	 */
	public static void createDesktopShortcut(Context context, String url, String title, Bitmap touchIcon, Bitmap favicon) {
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// An explicit class makes the shortcut open this browser instead of any app that views
		// urls.
		viewIntent.setClassName(context, QuaraRenBrowserActivity.class.getName());
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, viewIntent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		Bitmap icon = touchIcon != null ? touchIcon : favicon;
		if (icon != null) {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		} else {
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
		}
		context.sendBroadcast(shortcut);
	}

	/**
	 * Drops the fixed width and height of the images, so that the page fits them to the screen.
	 */
	public static String processImageElements(String html) {
		Matcher m = IMG_TAG.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// quoteReplacement keeps "$" or "\" in a tag from being read as group references.
			// Example: <img src="a.png" width="300" height=200> becomes <img src="a.png"  >.
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group().replaceAll(IMG_SIZE_ATTR, " ")));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The CSS font size of a text size, e.g. "150%" for LARGER.
	 */
	public static String transformTextSizeToString(WebSettings.TextSize size) {
		// The ordinal is the index: SMALLEST 0 gives "50%", NORMAL 2 gives "100%", LARGER 3 gives
		// "150%".
		return TEXT_SIZES[size.ordinal()] + "%";
	}

	/**
	 * A hidden view with script on and the agent of the given view, for loading pages in the
	 * background; null when no web view can be made.
	 */
	public static QuaraRenWebViewBase createBackgroundWebView(QuaraRenWebViewCore view) {
		try {
			QuaraRenWebViewBase background = new QuaraRenWebViewBase(view.getContext());
			background.getSettings().setJavaScriptEnabled(true);
			background.getSettings().setUserAgentString(view.getSettings().getUserAgentString());
			// The new view is registered with WebViewPoolManager before it is handed out.
			WebViewPoolManager.addCache(background);
			return background;
		} catch (RuntimeException e) {
			Log.e(LOG_TAG, "cannot create a background web view", e);
			return null;
		}
	}

	/**
	 * False for the titles of the error pages shown when a page cannot be loaded.
	 */
	public static boolean isValidTitle(Context context, String title) {
		for (String notFound : context.getResources().getStringArray(R.array.not_found_page_titles)) {
			// The title must not be null; it is trimmed and compared without case against each
			// listed title.
			if (notFound.equalsIgnoreCase(title.trim())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the url, by its extension, is a page or image that the browser shows itself
	 * rather than a file to download.
	 */
	public static boolean isBrowserHandledMimeType(String url) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
		String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		// An unknown or missing extension gives a null type and counts as browser-handled. For
		// example, "a.html" gives text/html and true, while "a.pdf" gives application/pdf and
		// false.
		return mime == null || mime.startsWith("text/") || mime.startsWith("image/") || mime.endsWith("xhtml+xml");
	}
}
