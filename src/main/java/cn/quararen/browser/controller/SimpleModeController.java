/*
 * Shows pages in a simplified form. The requested address is wrapped into a Baidu mobile
 * transcoding address and loaded in a hidden background WebView, while the visible
 * QuaraRenWebViewCore receives page events and the extracted content. Navigate creates and wires
 * the background view once, then starts a load; its clients pass start, finish, title, history and
 * progress to the visible view's listener only for the first page. After each page finishes,
 * detectContent runs xpath.js and simple_mode.js in the background view. The interface registered
 * as simple then takes content plus a next address, appends the content to the visible page, and
 * either loads the next page or shows the footer.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.quararen.browser.ui.QuaraRenWebViewBase;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.util.JavaScriptUtils;
import cn.quararen.browser.util.QuaraRenWebViewUtils;
import cn.quararen.common.Network;

import java.net.URI;
import java.net.URLEncoder;

public class SimpleModeController {
	/**
	 * Compared with the first page's received title. A match marks the page unavailable, stops
	 * loading and hands the original address to onSimpleModeNotAvailable.
	 */
	private static final String NOT_AVAILABLE_INDETIFIER = "网址无法访问";

	/**
	 * Prefix to which the URL-encoded original address is appended to build the address actually
	 * loaded.
	 */
	private static final String sUrlPattern = "http://m.baidu.com/ssid=0/from=0/bd_page_type=1/uid=frontui_1281662228_1477/pu=pd%401%2Csz%40176_208%2Cusm%403/t=wap/tc?src=";

	private QuaraRenWebViewBase mBackgroundView;
	private String mTitle;
	/**
	 * Address loaded in the background view, first the wrapped one from Navigate and then whatever
	 * the first page reports on start and finish. Relative next-page links are resolved against
	 * it.
	 */
	private String mTargetUrl;
	/**
	 * Address the caller asked for. Listeners and getUrl report this one.
	 */
	private String mOriUrl;
	/**
	 * True from Navigate until the first onPageFinished, so only the first page's events reach the
	 * visible view and later pagination loads stay silent.
	 */
	private boolean mFirstPage;
	private QuaraRenWebViewCore mWebView;
	private boolean mNotAvailable;

	public SimpleModeController(QuaraRenWebViewCore webView) {
		mWebView = webView;
	}

	public static String getSimpleModeProxyDomain() {
		return "m.baidu.com";
	}

	public void appendPageContent(String content) {
		// Content passes through preprocessJSParameters before it is placed between single quotes
		// in the appendContent call.
		String pattern = JavaScriptUtils.preprocessJSParameters(content);
		StringBuilder builder = new StringBuilder();
		builder.append("appendContent('").append(pattern).append("');");
		JavaScriptUtils.executeJSCode(mWebView, builder.toString());
	}

	public void detectContent() {
		String[] files = new String[] { "js/xpath.js", "js/simple_mode.js" };
		// Runs in the background view, where the source page is loaded, not in the visible one.
		JavaScriptUtils.callJSFunctionFromMultipleAssets(mBackgroundView, files, "detectSimpleData", "");
	}

	public String getUrl() {
		return mOriUrl;
	}

	public String getRealUrl() {
		return mTargetUrl;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public void Navigate(String url) {
		mFirstPage = true;
		mNotAvailable = false;
		// The background view and its clients are built on the first Navigate only. If creation
		// fails nothing is loaded, and a later call tries again.
		if (mBackgroundView == null) {
			mBackgroundView = QuaraRenWebViewUtils.createBackgroundWebView(mWebView);
			if (mBackgroundView == null) {
				return;
			}

			// customize webView client
			mBackgroundView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					if (mFirstPage) {
						mTargetUrl = url;
						mWebView.getListener().onPageStarted(mWebView, mOriUrl);
					}
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// A destroyed visible view or an unavailable page ends handling, including
					// content detection.
					if (mWebView.isDestroyed() || mNotAvailable) {
						return;
					}
					if (mFirstPage) {
						mTitle = view.getTitle();
						mTargetUrl = url;
						mWebView.getListener().updateTitle();
						mWebView.getListener().onPageFinished(mWebView, mOriUrl);
					}
					// Cleared after every finish, so later pagination loads no longer update
					// title, address or progress.
					mFirstPage = false;
					detectContent();
				}
				
				@Override
				public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
					if (mFirstPage) {
						mTitle = view.getTitle();
						mWebView.getListener().updateHistory(mOriUrl);
					}
				}
			});
			mBackgroundView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onReceivedTitle(WebView view, String title) {
					super.onReceivedTitle(view, title);
					if (mFirstPage) {
						if (title.equals(NOT_AVAILABLE_INDETIFIER)) {
							mNotAvailable = true;
							mBackgroundView.stopLoading();
							mWebView.onSimpleModeNotAvailable(mOriUrl);
						} else {
							mTitle = title;
							mWebView.getListener().updateTitle();
						}
					}
				}

				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					if (mFirstPage) {
						super.onProgressChanged(view, newProgress);
						mWebView.getListener().updateProgress(view, newProgress);						
					}
				}
			});
			
			//register JS Interface
			mBackgroundView.addJavascriptInterface(new SimpleModeJSInterface(), "simple");
		}

		mOriUrl = url;
		// The original address is percent-encoded and appended to sUrlPattern. setBaseUrl passes
		// the same address to the visible page before the background load starts.
		mTargetUrl = sUrlPattern + URLEncoder.encode(url);
		JavaScriptUtils.executeJSCode(mWebView, "setBaseUrl('" + mTargetUrl + "');");
		mBackgroundView.loadUrl(mTargetUrl);
	}

	private void showFooter() {
		JavaScriptUtils.executeJSCode(mWebView, "showFooter();");
	}

	private class SimpleModeJSInterface {
		/**
		 * Called from JavaScript rather than on the UI thread, so the work is posted to the UI
		 * thread through the visible view's context, which is cast to Activity.
		 */
		public void onContentDetected(final String content, final String next) {
			((Activity) mWebView.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					appendPageContent(content);
					
					// A non-empty next address means more content. A relative one is resolved
					// against mTargetUrl and loaded into the background view, whose finish
					// triggers detection again. An empty one ends the chain with the footer.
					if (!TextUtils.isEmpty(next)) {
						URI forum = Network.parseURI(next);
						if (!forum.isAbsolute()) {
							URI base = Network.parseURI(mTargetUrl);
							forum = base.resolve(forum);
						}
						String forumURL = forum.toString();
						
						mBackgroundView.loadUrl(forumURL);
					} else {
						showFooter();
					}
				}
			});
		}
	}
}
