/*
 * Manages one browser tab, whose container holds a ViewFlipper, a text selection overlay, a lazily
 * inflated location prompt and an optional dialog sub-window. Navigation first passes through
 * preNavigation, which may hand the url to another screen or app. showPage then picks the flipper
 * child and the web view loads the url. As the web view's listener, the tab writes visits and
 * titles to history off the UI thread and tracks the lock icon. It forwards progress, prompts and
 * new windows to the activity only while the controller reports it as current. A tab may hold a
 * saved state bundle instead of a loaded page; title, url and saving read from that bundle, and
 * coming to the front replays it.
 */
package cn.quararen.browser.controller;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.BrowserBookmarksAdapter;
import cn.quararen.browser.model.QuaraRenProtocolUrlMapper;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenHomePage;
import cn.quararen.browser.ui.QuaraRenWebView;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.ui.QuaraRenWebViewListener;
import cn.quararen.browser.ui.TextSelectionView;

/**
 * One browser tab. Its container flips between the native home page, the web view and the
 * yellow-page list, by the url being shown; it listens to its web view and reports to the
 * activity, mostly only while it is the current tab.
 */
public class Tab implements QuaraRenWebViewListener {
	private final static String LOG_TAG = Tab.class.getCanonicalName();

	// children of the flipper
	private final static int PAGE_HOME = 0;
	private final static int PAGE_WEB = 1;
	private final static int PAGE_SITES = 2;

	private TabController mController;
	private QuaraRenBrowserActivity mActivity;
	private ViewGroup mContainer;
	private ViewFlipper mFlipper;
	private QuaraRenWebView mWebView;
	private QuaraRenHomePage mHomePage;
	private NavigationHomeController mHomePageController;
	private TextSelectionView mTextSelectionView;
	private View mGeolocationPrompt;
	private View mSubViewContainer;
	/**
	 * mSubView is non-null exactly while a dialog window is open, and mSubViewContainer is its
	 * inflated frame.
	 */
	private WebView mSubView;
	// saved state of a background tab, restored when it comes to the front
	private Bundle mStateToRestore;
	/**
	 * This is compared with the browser's own package in isCalledFromOtherApp.
	 */
	private String mAppId;
	private int mLockIconType = QuaraRenBrowserActivity.LOCK_ICON_UNSECURE;
	/**
	 * This holds the value from before the last resetLockIcon, so revertLockIcon can put it back.
	 */
	private int mPrevLockIconType = QuaraRenBrowserActivity.LOCK_ICON_UNSECURE;
	private boolean mClosed;
	/**
	 * Each doNavigation call sets this, and writeHistory checks it for every later visit.
	 * doNavigationWithSuggestedMode leaves it as it was.
	 */
	private boolean mNoHistory;

	public Tab(TabController controller, QuaraRenBrowserActivity activity) {
		mController = controller;
		mActivity = activity;
		LayoutInflater inflater = LayoutInflater.from(activity);
		mContainer = (ViewGroup) inflater.inflate(R.layout.webview, null);
		mFlipper = (ViewFlipper) mContainer.findViewById(R.id.WebViewFlipper);
		// The order of these three addView calls fixes the child indices that PAGE_HOME, PAGE_WEB
		// and PAGE_SITES name.
		mFlipper.addView(inflater.inflate(R.layout.webhomepage, mFlipper, false));
		mWebView = new QuaraRenWebView(activity);
		mWebView.setListener(this);
		mFlipper.addView(mWebView);
		mFlipper.addView(inflater.inflate(R.layout.webyellowpage, mFlipper, false));

		mHomePageController = new NavigationHomeController(activity);
		mHomePage = (QuaraRenHomePage) mFlipper.findViewById(R.id.home_page);
		mHomePage.setTab(this);
		initYellowPage();
		mTextSelectionView = (TextSelectionView) mContainer.findViewById(R.id.WebViewTextSelection);
		mTextSelectionView.attatchWebView(mWebView);
	}

	private void initYellowPage() {
		ExpandableListView list = (ExpandableListView) mFlipper.findViewById(R.id.yellowpage_folder);
		BrowserYellowPageAdapter adapter = new BrowserYellowPageAdapter(mActivity, list, 4);
		adapter.setTab(this);
		list.setAdapter(adapter);
		// Reopens the groups the adapter saved as open, without saving them again.
		String status = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("yellowPageExpandStatus", "") + "\t";
		adapter.setInitStatus(true);
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			if (status.contains("\t" + adapter.getGroupTitle(i) + "\t")) {
				list.expandGroup(i);
			}
		}
		adapter.setInitStatus(false);
		mFlipper.findViewById(R.id.BrowserYellowpageBackView).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Going back from the site list navigates to the home url, so the move also lands
				// in the web view's history.
				doNavigation(QuaraRenProtocolUrlMapper.HomePage);
			}
		});
	}

	/**
	 * The web view loads every url, quararen:home and quararen:sites included, so its history and
	 * loaded url stay whole; those two are shown by the native views in front of it.
	 */
	private void showPage(String url) {
		// A mapped url is compared in its mapped form, and an unmapped url as given. The home url
		// selects child 0, the yellow-page url child 2, and anything else the web view at child 1.
		String page = QuaraRenProtocolUrlMapper.getMappedQuaraRenUrl(url);
		if (page == null) {
			page = url;
		}
		int child = QuaraRenProtocolUrlMapper.HomePage.equalsIgnoreCase(page) ? PAGE_HOME
				: QuaraRenProtocolUrlMapper.HomePageYellowPage.equalsIgnoreCase(page) ? PAGE_SITES : PAGE_WEB;
		if (mFlipper.getDisplayedChild() != child) {
			mFlipper.setDisplayedChild(child);
		}
	}

	/**
	 * The page's context menu is the activity's; the view reports everything else to this tab.
	 */
	public void initWebView(QuaraRenWebView webView) {
		// The activity serves as the context menu listener.
		webView.setOnCreateContextMenuListener(mActivity);
	}

	public QuaraRenWebView getWebView() {
		return mWebView;
	}

	public ViewGroup getContainer() {
		return mContainer;
	}

	public int getIndex() {
		// updateTitle and onRequestFocus act only when this index is not negative.
		return mController.getTabIndex(this);
	}

	public NavigationHomeController getHomePageController() {
		return mHomePageController;
	}

	public void doNavigation(String url) {
		doNavigation(url, false);
	}

	/**
	 * aNoHistory keeps the pages out of the visited history, as for the hidden thumbnail tab.
	 */
	public void doNavigation(String url, boolean aNoHistory) {
		// This is set before loading, so the visits reported by this load are already filtered.
		mNoHistory = aNoHistory;
		// A pending saved state is dropped, so title and url come from the live page from now on.
		mStateToRestore = null;
		// When preNavigation takes the url, nothing is shown or loaded and the tab stays on its
		// current page.
		if (!preNavigation(url)) {
			showPage(url);
			mWebView.loadUrlWithPreprocess(url);
		}
	}

	public void doNavigationWithSuggestedMode(String url, int mode) {
		mStateToRestore = null;
		if (!preNavigation(url)) {
			showPage(url);
			mWebView.loadUrlWithPreprocess(url, mode);
		}
	}

	public boolean canGoBack() {
		return mWebView.canGoBack();
	}

	public void goBack() {
		mWebView.goBack();
	}

	public boolean canGoForward() {
		return mWebView.canGoForward();
	}

	public void goForward() {
		mWebView.goForward();
	}

	public void stopLoading() {
		mWebView.stopLoading();
	}

	public boolean isLoading() {
		return mWebView.isLoading();
	}

	public void clearHistory() {
		mWebView.clearHistory();
	}

	public String getTitle() {
		// While a saved state is waiting, its title is reported without touching the views.
		if (mStateToRestore != null) {
			return mStateToRestore.getString("title");
		}
		// The native pages report fixed string titles instead of the web view's title.
		switch (mFlipper.getDisplayedChild()) {
		case PAGE_HOME:
			return mActivity.getString(R.string.home_page_title);
		case PAGE_SITES:
			return mActivity.getString(R.string.yellow_page_title);
		}
		return mWebView.getTitle();
	}

	public String getLoadedUrl() {
		return mStateToRestore != null ? mStateToRestore.getString("url") : mWebView.getLoadedUrl();
	}

	public void onSwitchTab(boolean aToFront) {
		if (aToFront) {
			if (mStateToRestore != null) {
				// restoreState clears mStateToRestore before navigating, so the restore happens
				// only once.
				restoreState(mStateToRestore);
			}
			mWebView.onResume();
			mWebView.onSwitchToFront();
		} else {
			mWebView.onPause();
		}
	}

	public void onOrientationChanged(int orientation) {
		mHomePage.onOrientationChanged(orientation);
	}

	public void onLowMemory() {
		mWebView.freeMemory();
	}

	public void destroy() {
		mClosed = true;
		// The sub-window is destroyed before the main web view.
		dismissSubWindow();
		mWebView.destroy();
	}

	/**
	 * The state is the shown url with its mode, the title, the calling application and the
	 * back/forward list.
	 */
	public Bundle onSaveState(int index) {
		// A tab that was never restored returns its waiting bundle as it is, so the saved state
		// survives repeated saves.
		if (mStateToRestore != null) {
			return mStateToRestore;
		}
		Bundle b = new Bundle();
		b.putString("title", getTitle());
		b.putString("url", getLoadedUrl());
		b.putInt("mode", mWebView.getMode());
		b.putString("appid", mAppId);
		b.putString("history", mWebView.getBackForwardListState());
		return b;
	}

	public boolean restoreState(Bundle b) {
		mStateToRestore = null;
		// mStateToRestore is already cleared, so a bundle without a url leaves the tab with no
		// pending state.
		if (b == null || TextUtils.isEmpty(b.getString("url"))) {
			return false;
		}
		mAppId = b.getString("appid");
		// Navigation comes before restoring the back/forward list. The saved url passes through
		// preNavigation like any other url.
		doNavigationWithSuggestedMode(b.getString("url"), b.getInt("mode"));
		mWebView.restoreBackForwardList(b.getString("history"));
		return true;
	}

	public void setStateToRestore(Bundle b) {
		mStateToRestore = b;
	}

	public void resetLockIcon(String url) {
		// For example, moving from an https page to an http url stores SECURE as the previous
		// value and sets UNSECURE, and revertLockIcon then brings SECURE back.
		mPrevLockIconType = mLockIconType;
		mLockIconType = URLUtil.isHttpsUrl(url) ? QuaraRenBrowserActivity.LOCK_ICON_SECURE : QuaraRenBrowserActivity.LOCK_ICON_UNSECURE;
	}

	public void revertLockIcon() {
		mLockIconType = mPrevLockIconType;
	}

	public int getLockIconType() {
		return mLockIconType;
	}

	private void setLockIconType(int type) {
		mLockIconType = type;
		// A background tab only stores the new value.
		if (isCurrent()) {
			mActivity.updateLockIconToLatest();
		}
	}

	public void startTextSelection() {
		mTextSelectionView.startSelecting();
	}

	public void endTextSelection() {
		mTextSelectionView.endSelecting();
	}

	public boolean hasSubWindow() {
		return mSubView != null;
	}

	public void attachSubWindow(ViewGroup content) {
		// The container is added to fill content only when a sub-window exists.
		if (mSubView != null) {
			content.addView(mSubViewContainer, new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
	}

	public void removeSubWindow(ViewGroup content) {
		if (mSubView != null) {
			content.removeView(mSubViewContainer);
		}
	}

	public void dismissSubWindow() {
		if (mSubView != null) {
			// The references are dropped so hasSubWindow turns false. The container is not taken
			// out of its parent here; removeSubWindow does that.
			mSubView.destroy();
			mSubView = null;
			mSubViewContainer = null;
		}
	}

	/**
	 * A page's dialog window: a plain web view over the tab, closed by its button or by the page.
	 */
	private void createSubWindow() {
		mSubViewContainer = LayoutInflater.from(mActivity).inflate(R.layout.browser_subwindow, null);
		mSubView = (WebView) mSubViewContainer.findViewById(R.id.subwindow_webview);
		// A plain WebViewClient keeps link loads inside the dialog window.
		mSubView.getSettings().setJavaScriptEnabled(true);
		mSubView.getSettings().setBuiltInZoomControls(true);
		mSubView.setWebViewClient(new WebViewClient());
		mSubView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				// The activity receives this tab and closes its sub-window.
				mActivity.dismissSubWindow(Tab.this);
			}
		});
		mSubView.setDownloadListener(mActivity);
		mSubViewContainer.findViewById(R.id.subwindow_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mActivity.dismissSubWindow(Tab.this);
			}
		});
	}

	public boolean isCalledFromOtherApp() {
		// A null app id or the browser's own package counts as not called from another app.
		return mAppId != null && !mAppId.equals(mActivity.getPackageName());
	}

	public void setCallingApplicationId(String appId) {
		mAppId = appId;
	}

	/**
	 * A visit (visit true) or a title for a visited url, written off the UI thread; the quararen:
	 * pages are not history.
	 */
	private void writeHistory(final String url, final String title, final boolean visit) {
		// A title-only write with an empty title is skipped, while a visit is written even without
		// a title. Any url starting with the quararen protocol prefix is skipped.
		if (mNoHistory || TextUtils.isEmpty(url) || !visit && TextUtils.isEmpty(title)
				|| url.startsWith(QuaraRenProtocolUrlMapper.ProtocolNameWithSeperator)) {
			return;
		}
		// The mode is read on the UI thread before the task starts, so the background work never
		// touches the web view.
		final int mode = mWebView.getMode();
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ContentResolver cr = mActivity.getContentResolver();
				if (visit) {
					BrowserBookmarksAdapter.updateVisitedHistory(mActivity, cr, url, title, true, mode);
				} else {
					BrowserBookmarksAdapter.updateVisitedHistoryTitle(cr, url, title);
				}
				return null;
			}
		}.execute();
	}

	// QuaraRenWebViewListener

	public boolean isViewVisible(View view) {
		// A visible view inside a hidden tab container counts as not visible.
		return view.getVisibility() == View.VISIBLE && mContainer.getVisibility() == View.VISIBLE;
	}

	public void updateTitle() {
		// Only the activity title depends on the index. The title is written to history either
		// way.
		if (getIndex() >= 0) {
			mActivity.updateTitle(this);
		}
		writeHistory(mWebView.getLoadedUrl(), mWebView.getTitle(), false);
	}

	public void updateProgress(WebView view, int newProgress) {
		if (isCurrent()) {
			mActivity.updateProgress(newProgress);
		} else {
			// A background tab keeps the progress on its own web view.
			mWebView.setProgress(newProgress);
		}
	}

	public void updateUrl(String aUrl) {
		if (isCurrent()) {
			mActivity.updateUrl(aUrl);
		}
	}

	public void resetTitleAndRevertLockIcon() {
		if (isCurrent()) {
			mActivity.resetTitleAndRevertLockIcon();
		} else {
			// A background tab only restores its own previous lock icon.
			revertLockIcon();
		}
	}

	public void updateHistory(String url) {
		writeHistory(url, mWebView.getTitle(), true);
	}

	public void showHttpAuthentication(HttpAuthHandler handler, String host, String realm, String username,
			String password, String extra, int position) {
		if (isCurrent()) {
			mActivity.showHttpAuthentication(handler, host, realm, username, password, extra, position);
		} else {
			// A background tab cancels the authentication request instead of prompting.
			handler.cancel();
		}
	}

	public void addBackForwardList(String aTitle, int aIndex, String aUrl) {
		if (isCurrent()) {
			mActivity.refreshNavButtonStatus();
		}
	}

	public void validateHistory() {
		if (isCurrent()) {
			mActivity.refreshNavButtonStatus();
		}
	}

	public void onPageStarted(WebView view, String url) {
		// The flipper follows every page start, including back and forward moves to the quararen
		// pages. An open location prompt is hidden when a new page starts.
		showPage(url);
		onGeolocationPermissionsHidePrompt();
		// The lock state starts from the url scheme, and onLoadResource may later lower it to
		// mixed.
		resetLockIcon(url);
		if (isCurrent()) {
			mActivity.updateLockIconToLatest();
		}
	}

	public void onPageDataFinished() {
		if (isCurrent()) {
			mActivity.refreshNavButtonStatus();
		}
	}

	public void onPageFinished(WebView view, String url) {
		// updateTitle also writes the final title into history.
		updateTitle();
		if (isCurrent()) {
			mActivity.updateLockIconToLatest();
			mActivity.refreshNavButtonStatus();
		}
	}

	public void onLoadResource(WebView view, String url) {
		// A plain resource on a secure page makes it mixed.
		if (mLockIconType == QuaraRenBrowserActivity.LOCK_ICON_SECURE && !URLUtil.isHttpsUrl(url)
				&& !URLUtil.isDataUrl(url) && !URLUtil.isAboutUrl(url)) {
			setLockIconType(QuaraRenBrowserActivity.LOCK_ICON_MIXED);
		}
	}

	public void onFirstRender(WebView view) {
	}

	public void onGeolocationPermissionsHidePrompt() {
		if (mGeolocationPrompt != null) {
			mGeolocationPrompt.setVisibility(View.GONE);
		}
	}

	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		if (mGeolocationPrompt == null) {
			// The prompt is inflated from its stub on first use and reused afterwards.
			mGeolocationPrompt = ((ViewStub) mContainer.findViewById(R.id.geolocation_permissions_prompt)).inflate();
		}
		final CheckBox remember = (CheckBox) mGeolocationPrompt.findViewById(R.id.remember);
		remember.setChecked(true);
		((TextView) mGeolocationPrompt.findViewById(R.id.message)).setText(mActivity.getString(
				R.string.geolocation_permissions_prompt_message,
				"http".equals(Uri.parse(origin).getScheme()) ? origin.substring(7) : origin));
		View.OnClickListener l = new View.OnClickListener() {
			public void onClick(View v) {
				// One listener serves both buttons, and only share_button means allow.
				boolean allow = v.getId() == R.id.share_button;
				onGeolocationPermissionsHidePrompt();
				if (remember.isChecked()) {
					Toast.makeText(mActivity, allow ? R.string.geolocation_permissions_prompt_toast_allowed
							: R.string.geolocation_permissions_prompt_toast_disallowed, Toast.LENGTH_LONG).show();
				}
				// The toast appears only for a remembered choice, and the callback receives that
				// same choice.
				callback.invoke(origin, allow, remember.isChecked());
			}
		};
		mGeolocationPrompt.findViewById(R.id.share_button).setOnClickListener(l);
		mGeolocationPrompt.findViewById(R.id.dont_share_button).setOnClickListener(l);
		mGeolocationPrompt.setVisibility(View.VISIBLE);
	}

	public void onHideCustomView() {
		mActivity.getCustomViewApiWrapper().onHideCustomView();
	}

	public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		mActivity.getCustomViewApiWrapper().onShowCustomView(view, callback);
	}

	public void openFileChooser(ValueCallback<Uri> uploadMsg) {
		mActivity.openFileChooser(uploadMsg);
	}

	/**
	 * A dialog window opens over the tab (one at a time), any other window as a new tab. Only the
	 * current tab opens windows.
	 */
	public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
		// A background tab refuses, so the page's window request fails.
		if (!isCurrent()) {
			return false;
		}
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		if (dialog) {
			// Only one dialog window may be open, and a second one is refused with an alert.
			if (mSubView != null) {
				new AlertDialog.Builder(mActivity)
					.setTitle(R.string.too_many_subwindows_dialog_title)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(R.string.too_many_subwindows_dialog_message)
					.setPositiveButton(R.string.ok, null)
					.show();
				return false;
			}
			createSubWindow();
			mActivity.attachSubWindow(this);
			// The sub-window is created and attached before the transport receives its web view.
			transport.setWebView(mSubView);
		} else {
			// A non-dialog window becomes a new tab whose web view serves the request.
			transport.setWebView(mActivity.addTabNoBuffer(false, this).getWebView());
		}
		// The page receives the new view only when this message is sent, and true reports that a
		// window was made.
		resultMsg.sendToTarget();
		return true;
	}

	/**
	 * Lists the certificate's faults and lets the user go on, see the certificate or stop.
	 */
	public void onReceivedSslError(WebView view, final SslErrorHandler handler, final SslError error) {
		if (!isCurrent()) {
			// A background tab stops the load instead of asking.
			handler.cancel();
			return;
		}
		if (!BrowserSettings.getInstance().showSecurityWarnings()) {
			// With warnings off, every certificate error is accepted without a dialog and the lock
			// icon is left as it is.
			handler.proceed();
			return;
		}
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View warnings = inflater.inflate(R.layout.ssl_warnings, null);
		LinearLayout placeholder = (LinearLayout) warnings.findViewById(R.id.placeholder);
		// Each pair maps an SslError code to its message, and only the faults this error has are
		// listed, in this order.
		int[][] faults = { { SslError.SSL_UNTRUSTED, R.string.ssl_untrusted }, { SslError.SSL_IDMISMATCH, R.string.ssl_mismatch },
				{ SslError.SSL_EXPIRED, R.string.ssl_expired }, { SslError.SSL_NOTYETVALID, R.string.ssl_not_yet_valid } };
		for (int[] fault : faults) {
			if (error.hasError(fault[0])) {
				View warning = inflater.inflate(R.layout.ssl_warning, placeholder, false);
				((TextView) warning.findViewById(R.id.warning)).setText(fault[1]);
				placeholder.addView(warning);
			}
		}
		final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Continuing marks the page mixed, not secure.
					setLockIconType(QuaraRenBrowserActivity.LOCK_ICON_MIXED);
					handler.proceed();
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					// When the certificate is shown, the activity receives the handler to answer
					// it.
					mActivity.showSSLCertificateOnError(Tab.this, handler, error);
				} else {
					handler.cancel();
					// Stopping also resets the title and lock icon through the activity.
					mActivity.resetTitleAndRevertLockIcon();
				}
			}
		};
		new AlertDialog.Builder(mActivity)
			.setTitle(R.string.security_warning)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setView(warnings)
			.setPositiveButton(R.string.ssl_continue, l)
			.setNeutralButton(R.string.view_certificate, l)
			.setNegativeButton(R.string.cancel, l)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Dismissing the dialog counts as Cancel, so the handler always gets an
					// answer.
					l.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			})
			.show();
	}

	public void notifyDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
		mActivity.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength);
	}

	public Bitmap getDefaultVideoPoster() {
		return mActivity.getDefaultVideoPoster();
	}

	public View getVideoLoadingProgressView() {
		return mActivity.getVideoLoadingProgressView();
	}

	public void onRequestFocus(WebView view) {
		// A background tab asking for focus is brought to the front, but only if the controller
		// still lists it.
		if (!isCurrent() && getIndex() >= 0) {
			mActivity.switchToTab(this);
		}
	}

	public QuaraRenWebViewCore getNavigationTarget(String aKeyword, boolean aInFore) {
		// The same web view is returned whatever the keyword or foreground flag.
		return mWebView;
	}

	/**
	 * Takes over the quararen: pages that are screens rather than pages, and urls of other apps.
	 */
	public boolean preNavigation(final String url) {
		// These urls are compared whole and ignoring case, and they open native screens without
		// loading anything.
		if (QuaraRenProtocolUrlMapper.MusicCenterPage.equalsIgnoreCase(url)) {
			mHomePageController.launchMusicCenter();
			return true;
		}
		if (QuaraRenProtocolUrlMapper.ReaderCenterPage.equalsIgnoreCase(url)) {
			mHomePageController.launchReadingCenter();
			return true;
		}
		Uri uri = Uri.parse(url);
		String scheme = uri.getScheme();
		if (scheme != null && !scheme.matches("(?i)https?|file|about|javascript|data|content|quararen")) {
			try {
				mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
				return true;
			} catch (ActivityNotFoundException e) {
				// When no app handles the url, it falls through and the web view tries to load it.
				Log.w(LOG_TAG, "no application for " + url);
			}
		}
		return false;
	}

	public void switchTab(boolean isForward) {
		mActivity.switchBackForwardTab(isForward);
	}

	public boolean isClosed() {
		return mClosed;
	}

	public boolean isCurrent() {
		return mController.isCurrentTab(this);
	}
}
