/*
 * Every load goes through loadUrlInSpecialMode, which sets the mode and shown url and records the
 * url in its own back/forward list, as a new item or replacing the current one. It then either
 * hands the url to the WAP controller, loads a mode's asset page through loadModePage, or loads
 * the real url normally. When a page finishes, notifyPageFinished runs the pending mode callback
 * if that page was the mode page; otherwise it has a normal page checked for reading, forum and
 * feeds. Controllers call back to switch modes or fall back to normal through leaveMode. Back,
 * forward and reload replay items with mAddHistory false, and page events go to mWebListener,
 * which must be set before any load.
 */
package cn.quararen.browser.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.controller.ForumController;
import cn.quararen.browser.controller.QuaraRenBackForwardList;
import cn.quararen.browser.controller.ReadingModeController;
import cn.quararen.browser.controller.RssController;
import cn.quararen.browser.controller.SimpleModeController;
import cn.quararen.browser.controller.WapController;
import cn.quararen.browser.model.QuaraRenProtocolUrlMapper;
import cn.quararen.browser.model.RSSFeed;
import cn.quararen.browser.util.JavaScriptUtils;
import cn.quararen.common.Network;

import java.util.Locale;

/**
 * The web view of a page: reports the page's events to its listener, keeps the loaded url and
 * the page mode (0 normal, 1 reading, 2 WAP, 3 forum, 5 simple) with a back/forward list of its
 * own, and drives the controllers of the modes. A mode shows its own asset page, which its
 * controller fills once it has loaded.
 */
public class QuaraRenWebViewCore extends QuaraRenWebViewBase {
	/**
	 * Pages packaged with the app start with this prefix; when they finish they are not checked
	 * for modes or feeds.
	 */
	private static final String ASSET_URL = "file:///android_asset/";
	// Selects the text between two points of the view, given in page pixels, and reports it.
	private static final String HIGHLIGHT_JS = "(function(){var d=document,a=d.caretRangeFromPoint(%d,%d),"
			+ "b=d.caretRangeFromPoint(%d,%d);if(!a||!b)return;var r=d.createRange();"
			+ "r.setStart(a.startContainer,a.startOffset);r.setEnd(b.startContainer,b.startOffset);"
			+ "if(r.collapsed){r.setStart(b.startContainer,b.startOffset);r.setEnd(a.startContainer,a.startOffset);}"
			+ "var s=window.getSelection();s.removeAllRanges();s.addRange(r);"
			+ "window.textSelection.onHighlight(s.toString());})()";

	/**
	 * While on, long press is turned off so the view's own selection does not compete with
	 * highlight().
	 */
	protected boolean mTextSelectionMode = false;
	/**
	 * Holds the quararen: name of a mapped page rather than its real url, so history and the
	 * address bar show the name.
	 */
	protected String mLoadedUrl;
	/**
	 * Any number other than 1, 2, 3 or 5 that reaches loadUrlInSpecialMode is turned into 0.
	 */
	protected int mMode = 0;
	protected QuaraRenWebViewListener mWebListener;
	protected ReadingModeController mReadingModeController;
	protected ForumController mForumController;
	private WapController mWapController;
	private SimpleModeController mSimpleModeController;
	private RssController mRssController;
	private QuaraRenBackForwardList mBackForwardList = new QuaraRenBackForwardList();
	/**
	 * One-shot: the next loadUrlInSpecialMode reads it and sets it back to true.
	 */
	private boolean mAddHistory = true;
	// An own load that has not started yet: its start only follows a redirect.
	private boolean mPendingLoad = false;
	// Whether a page may enter reading or forum mode by itself; not after the user left the mode.
	private boolean mAutoEnter = true;
	/**
	 * True from a page start or a WAP load until the page finishes or stopLoading runs.
	 */
	private boolean mLoading = false;
	private int mProgress = 0;
	/**
	 * volatile because onHighlight is called from the script bridge on a thread other than the UI
	 * thread.
	 */
	private volatile String mHighlightedText;
	// The asset page of a mode being loaded, and what follows once it has finished.
	private String mModePage;
	private Runnable mOnModePageLoaded;

	public QuaraRenWebViewCore(Context context) {
		super(context);
		init();
	}

	public QuaraRenWebViewCore(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Scripts are needed for the mode pages and for HIGHLIGHT_JS, which calls the
		// "textSelection" object added below.
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new CoreWebViewClient());
		setWebChromeClient(new CoreChromeClient());
		setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				mWebListener.notifyDownload(url, userAgent, contentDisposition, mimetype, contentLength);
			}
		});
		addJavascriptInterface(new TextSelectionJSInterface(), "textSelection");
		mBackForwardList.setOnItemRemovedListener(new QuaraRenBackForwardList.OnBackforwardItemRemovedListener() {
			public void onItemRemovedInBackforwardList(String url) {
				mWebListener.validateHistory();
			}
		});
		// Each controller gets this view so it can load into it and call back.
		mReadingModeController = new ReadingModeController(this);
		mForumController = new ForumController(this);
		mWapController = new WapController(this);
		mSimpleModeController = new SimpleModeController(this);
		mRssController = new RssController(this);
	}

	public QuaraRenWebViewListener getListener() {
		return mWebListener;
	}

	public void setListener(QuaraRenWebViewListener listener) {
		mWebListener = listener;
	}

	/**
	 * The view that is to load the url, as the listener picks it; this view when it picks none.
	 */
	public QuaraRenWebViewCore getNavigationTarget(String url, boolean inFore) {
		// Lets the listener send a link to another view, for example another tab.
		QuaraRenWebViewCore target = mWebListener.getNavigationTarget(url, inFore);
		return target != null ? target : this;
	}

	public boolean isHomePage() {
		// A null or empty loaded url also counts as the home page.
		return TextUtils.isEmpty(mLoadedUrl) || QuaraRenProtocolUrlMapper.HomePage.equalsIgnoreCase(mLoadedUrl)
				|| QuaraRenProtocolUrlMapper.HomePage_RealUrl.equalsIgnoreCase(mLoadedUrl);
	}

	public int getMode() {
		return mMode;
	}

	/**
	 * The url of the page shown; in reading and forum mode the page the mode is at.
	 */
	public String getLoadedUrl() {
		// Only reading and forum mode follow pages of their own; when they return null, the loaded
		// url is used.
		String url = mMode == 1 ? mReadingModeController.getCurrentUrl() : mMode == 3 ? mForumController.getUrl() : null;
		return url != null ? url : mLoadedUrl;
	}

	@Override
	public String getTitle() {
		// An empty mode title falls back to the web view's own title.
		String title = mMode == 1 ? mReadingModeController.getCurrentTitle() : mMode == 3 ? mForumController.getTitle()
				: mMode == 5 ? mSimpleModeController.getTitle() : null;
		return !TextUtils.isEmpty(title) ? title : super.getTitle();
	}

	public boolean isLoading() {
		// In WAP mode the controller's load also counts, since it is not tracked by this view's
		// page events.
		return mLoading || mMode == 2 && mWapController.isLoading();
	}

	public void setProgress(int progress) {
		mProgress = progress;
	}

	@Override
	public int getProgress() {
		return mProgress;
	}

	/**
	 * Loads the url in the mode suggested, or, for 0, in the mode that the settings choose.
	 */
	public void loadUrlWithPreprocess(String url, int mode) {
		// 0 means "let the settings choose", so this method cannot force a normal load; reload
		// relies on this to choose again for simple mode.
		loadUrlInSpecialMode(url, mode != 0 ? mode : getPreferredMode(url));
	}

	public void loadUrlWithPreprocess(String url) {
		loadUrlWithPreprocess(url, 0);
	}

	private int getPreferredMode(String url) {
		// Urls that are not http or https, such as quararen: urls, always load normally.
		if (!URLUtil.isNetworkUrl(url)) {
			return 0;
		}
		BrowserSettings settings = BrowserSettings.getInstance();
		// The checks run in order: reading, forum, simple, then WAP. With reading set to automatic
		// but the url unsupported, and forum set to automatic and supported, the result is 3.
		if (settings.getReadingModeOption() == BrowserSettings.SpecialModeOption.ENTER_AUTOMATICALLY
				&& mReadingModeController.isReadingModeSupported(url)) {
			return 1;
		}
		if (settings.getForumModeOption() == BrowserSettings.SpecialModeOption.ENTER_AUTOMATICALLY
				&& mForumController.isForumSupported(url)) {
			return 3;
		}
		BrowserSettings.SimpleModeOption simple = settings.getSimpleModeChoice();
		// A url already on the simple-mode proxy domain is not put into simple mode again.
		if ((simple == BrowserSettings.SimpleModeOption.SIMPLE_MODE_ON
				|| simple == BrowserSettings.SimpleModeOption.SIMPLE_MODE_ON_FOR_NON_WIFI && !Network.isWifi(mContext))
				&& !url.contains(SimpleModeController.getSimpleModeProxyDomain())) {
			return 5;
		}
		return settings.getIsWAPSupport() ? 2 : 0;
	}

	/**
	 * Loads the url in the mode; a quararen: url loads its asset page. The url becomes a new
	 * history item unless setAddHistory(false) was called just before, when it replaces the
	 * current one.
	 */
	public void loadUrlInSpecialMode(final String url, int mode) {
		// Only reading and WAP work is stopped when another mode takes over.
		if (mMode == 1 && mode != 1) {
			mReadingModeController.setReadingModeOff();
		} else if (mMode == 2 && mode != 2) {
			mWapController.cancelLoad();
		}
		// Checked on every load, so moving between Wi-Fi and mobile data changes image blocking
		// from the next page on.
		if (BrowserSettings.getInstance().getLoadImageMode() == BrowserSettings.LoadImageModeOption.LOAD_IMAGE_MODE_ON_FOR_WIFI) {
			getSettings().setBlockNetworkImage(!Network.isWifi(mContext));
		}
		mMode = mode;
		mLoadedUrl = url;
		// Dropping the pending mode page means a late finish of an earlier asset page cannot run
		// an old callback.
		mModePage = null;
		mAutoEnter = true;
		// mMode is already set, so the history item gets the new mode.
		if (mAddHistory) {
			addBackForwardHistory(url);
		} else {
			mBackForwardList.updateCurrentItem(url, mode);
		}
		mAddHistory = true;
		switch (mode) {
		case 1:
			// The reading controller gets the url before its page loads. Once the page is there, a
			// url it cannot read goes back to normal mode without a new history item.
			mReadingModeController.setLoadedUrl(url);
			loadModePage(QuaraRenProtocolUrlMapper.ReadingPage_RealUrl, new Runnable() {
				public void run() {
					if (!mReadingModeController.onEnterReadingModeDirectly(url)) {
						leaveMode(url);
					}
				}
			});
			break;
		case 2:
			// There is no load of this view to start mLoading, so it is set here.
			mLoading = true;
			mWapController.doLoadWapSite(url);
			break;
		case 3:
			loadModePage(QuaraRenProtocolUrlMapper.ForumPage_RealUrl, new Runnable() {
				public void run() {
					mForumController.enterForumModeDirectly(url);
				}
			});
			break;
		case 5:
			loadModePage(QuaraRenProtocolUrlMapper.SimplePage_RealUrl, new Runnable() {
				public void run() {
					mSimpleModeController.Navigate(url);
				}
			});
			break;
		default:
			mMode = 0;
			// A quararen: url loads its real url, while mLoadedUrl keeps the quararen: name.
			String realUrl = QuaraRenProtocolUrlMapper.getMappedRealUrl(url);
			// Tells onPageStarted that this start belongs to the item just recorded, so it is
			// updated rather than added again.
			mPendingLoad = true;
			super.loadUrl(realUrl != null ? realUrl : url);
		}
	}

	/**
	 * Shows the html as the page of the url in the mode; the history is left to the caller.
	 */
	public void loadDataInSpecialMode(String url, String data, int mode) {
		mMode = mode;
		mLoadedUrl = url;
		mModePage = null;
		// The url is both the base and the history url, so relative links in the html resolve
		// against it.
		super.loadDataWithBaseURL(url, data, "text/html", "utf-8", url);
	}

	private void loadModePage(String page, Runnable onLoaded) {
		// The callback runs only when a page finishes whose url equals page exactly; any later
		// load that clears mModePage drops it.
		mModePage = page;
		mOnModePageLoaded = onLoaded;
		super.loadUrl(page);
	}

	// A mode that cannot show the url gives it back to the normal view.
	private void leaveMode(String url) {
		// Leaving a mode replaces the current item instead of adding one.
		mAddHistory = false;
		loadUrlInSpecialMode(url, 0);
	}

	/**
	 * A url loaded from outside the modes (not script) is a normal page.
	 */
	@Override
	public void loadUrl(String url) {
		// A javascript: url runs in the page shown, so the mode and any pending mode page stay.
		if (!url.startsWith("javascript:")) {
			mMode = 0;
			mModePage = null;
		}
		// No history is recorded here; mPendingLoad is false, so onPageStarted records the page as
		// a new item.
		super.loadUrl(url);
	}

	public void setAddHistory(boolean addHistory) {
		mAddHistory = addHistory;
	}

	/**
	 * Adds the url in the current mode after the current history item, or gives the current item
	 * this mode when it is the same url.
	 */
	public void addBackForwardHistory(String url) {
		QuaraRenBackForwardList.QuaraRenBackForwardListItem item = mBackForwardList.getCurrentItem();
		// Loading the current url again only updates that item's mode.
		if (item != null && url.equals(item.getUrl())) {
			mBackForwardList.updateCurrentItem(url, mMode);
		} else if (mBackForwardList.addItem(url, mMode, null) != null) {
			mWebListener.addBackForwardList(null, mBackForwardList.getCurrentPosition(), url);
		}
	}

	@Override
	public boolean canGoBack() {
		return mBackForwardList.canGoBack();
	}

	@Override
	public boolean canGoForward() {
		return mBackForwardList.canGoForward();
	}

	@Override
	public void goBack() {
		// The list moves first, and goToItem replays the item without adding history. At either
		// end the null item changes nothing.
		goToItem(mBackForwardList.goBack());
	}

	@Override
	public void goForward() {
		goToItem(mBackForwardList.goForward());
	}

	private void goToItem(QuaraRenBackForwardList.QuaraRenBackForwardListItem item) {
		if (item != null) {
			mAddHistory = false;
			loadUrlInSpecialMode(item.getUrl(), item.getMode());
		}
	}

	/**
	 * The back/forward list in its JSON form, as a tab saves it.
	 */
	public String getBackForwardListState() {
		return mBackForwardList.toString();
	}

	/**
	 * Puts back a list saved by getBackForwardListState; its current item is the page shown.
	 */
	public void restoreBackForwardList(String state) {
		if (state != null) {
			// Cleared first so the saved items replace the old ones; a null state keeps the list
			// as it is.
			mBackForwardList.clear();
			mBackForwardList.inflatFromString(state);
		}
	}

	/**
	 * Keeps only the page shown, as WebView does.
	 */
	@Override
	public void clearHistory() {
		super.clearHistory();
		mBackForwardList.clear();
		// With no loaded url the list stays empty.
		if (mLoadedUrl != null) {
			mBackForwardList.addItem(mLoadedUrl, mMode, null);
		}
	}

	/**
	 * A page in a mode is loaded again through its mode; a simple-mode page as the settings
	 * now choose.
	 */
	@Override
	public void reload() {
		if (mMode == 0) {
			super.reload();
		} else {
			mAddHistory = false;
			// Simple mode is passed as 0 so getPreferredMode chooses again; with
			// SIMPLE_MODE_ON_FOR_NON_WIFI, a reload after moving onto Wi-Fi loads the page
			// normally or as WAP.
			loadUrlWithPreprocess(getLoadedUrl(), mMode == 5 ? 0 : mMode);
		}
	}

	@Override
	public void stopLoading() {
		super.stopLoading();
		if (mMode == 1) {
			mReadingModeController.cancelLoad();
		} else if (mMode == 2) {
			mWapController.cancelLoad();
		} else if (mMode == 3) {
			mForumController.stopLoading();
		}
		mLoading = false;
		// Runs in every mode, after the mode's own loading has stopped.
		mWebListener.resetTitleAndRevertLockIcon();
	}

	public void updateProgress(int progress, String url) {
		// An empty url leaves the address bar as it is.
		if (!TextUtils.isEmpty(url)) {
			mWebListener.updateUrl(url);
		}
		mProgress = progress;
		mWebListener.updateProgress(this, progress);
	}

	public void notifyPageStarted(WebView view, String url) {
		mWebListener.onPageStarted(view, url);
		// The address bar shows getLoadedUrl, so mapped pages and mode pages show their own url
		// instead of the raw one.
		mWebListener.updateUrl(getLoadedUrl());
	}

	/**
	 * A finished mode page gets its content; a finished normal page is offered reading and forum
	 * mode as the settings say, and looked over for a feed.
	 */
	public void notifyPageFinished(String url) {
		mWebListener.onPageFinished(this, url);
		// Applied on every finish because the mode decides whether the view or a script sizes the
		// text.
		onTextSizeSettingChange(BrowserSettings.getInstance().getTextSize());
		// A null mModePage never matches. The fields are cleared before the callback runs, since
		// it may load another mode page and set new ones.
		if (url.equals(mModePage)) {
			Runnable onLoaded = mOnModePageLoaded;
			mModePage = null;
			mOnModePageLoaded = null;
			onLoaded.run();
		} else if (mMode == 0 && !mWebListener.isClosed()) {
			BrowserSettings settings = BrowserSettings.getInstance();
			boolean webPage = !isHomePage() && !url.startsWith(ASSET_URL);
			// A check runs only when its option is not OFF; otherwise its controller is reset.
			if (webPage && settings.getReadingModeOption() != BrowserSettings.SpecialModeOption.OFF) {
				mReadingModeController.queryReadingHTML();
			} else {
				mReadingModeController.reset();
			}
			if (webPage && settings.getForumModeOption() != BrowserSettings.SpecialModeOption.OFF) {
				mForumController.checkForumAvailable(this);
			} else {
				mForumController.reset();
			}
			if (webPage) {
				mRssController.tryDetectRssFeed(mContext);
			}
		}
	}

	public void onPageDataFinish() {
		mWebListener.onPageDataFinished();
	}

	public void onReadingModeDataReady(boolean aSupported) {
		// Automatic entry needs all four: support, still normal mode, no earlier exit by the user,
		// and ENTER_AUTOMATICALLY. Any other option that is not OFF only runs the check.
		if (aSupported && mMode == 0 && mAutoEnter
				&& BrowserSettings.getInstance().getReadingModeOption() == BrowserSettings.SpecialModeOption.ENTER_AUTOMATICALLY) {
			showReadingMode(true);
		}
	}

	public void onForumModeAvailable(boolean aAvailable) {
		if (aAvailable && mMode == 0 && mAutoEnter
				&& BrowserSettings.getInstance().getForumModeOption() == BrowserSettings.SpecialModeOption.ENTER_AUTOMATICALLY) {
			showForumMode(true);
		}
	}

	public void onForumModeNotAvailable() {
		// Ignored once the view is out of forum mode.
		if (mMode == 3) {
			leaveMode(getLoadedUrl());
		}
	}

	public void onSimpleModeNotAvailable(String url) {
		if (mMode == 5) {
			leaveMode(url);
		}
	}

	/**
	 * Shows the reading page built from the page shown, or the page being read as it is.
	 */
	public void showReadingMode(boolean on) {
		if (on) {
			mMode = 1;
			// Enters on the current item and changes its mode; no new history item is made.
			mBackForwardList.updateCurrentItem(mLoadedUrl, 1);
			loadModePage(QuaraRenProtocolUrlMapper.ReadingPage_RealUrl, new Runnable() {
				public void run() {
					mReadingModeController.setReadingModeOn();
				}
			});
		} else {
			leaveMode(getLoadedUrl());
			// Set after leaveMode because loadUrlInSpecialMode sets it back to true; the other
			// order would let the page enter the mode again.
			mAutoEnter = false;
		}
	}

	/**
	 * Shows the page in forum mode, entered directly: the forum's page is loaded again behind the
	 * forum page, whose forms then act on it; or shows the forum's page as it is.
	 */
	public void showForumMode(boolean on) {
		if (on) {
			// The url is loaded again as a forum page in place of the current item.
			mAddHistory = false;
			loadUrlInSpecialMode(getLoadedUrl(), 3);
		} else {
			leaveMode(getLoadedUrl());
			mAutoEnter = false;
		}
	}

	public void showForumPage() {
		// Unlike showForumMode, the url is not loaded again; the forum page is shown and the
		// controller fills it.
		mMode = 3;
		mBackForwardList.updateCurrentItem(mLoadedUrl, 3);
		loadModePage(QuaraRenProtocolUrlMapper.ForumPage_RealUrl, new Runnable() {
			public void run() {
				mForumController.show();
			}
		});
	}

	public ReadingModeController getReadingModeController() {
		return mReadingModeController;
	}

	/**
	 * A bookmark of a reading page follows the reading to its next pages.
	 */
	public void onBookmarkAdded(long id) {
		if (mMode == 1) {
			mReadingModeController.setBookmarkDBId(id);
		}
	}

	public RSSFeed getInlineRssFeed() {
		// Feeds are looked up for the url the mode shows.
		return mRssController.getDetectedRssFeeds(getLoadedUrl());
	}

	/**
	 * Reading and WAP pages size their text by script; the view's own text size is then normal.
	 */
	public void onTextSizeSettingChange(WebSettings.TextSize size) {
		boolean scripted = mMode == 1 || mMode == 2;
		// In reading mode with LARGER, the view stays NORMAL and the reading controller gets
		// LARGER.
		getSettings().setTextSize(scripted ? WebSettings.TextSize.NORMAL : size);
		if (mMode == 1) {
			mReadingModeController.setTextSize(size);
		} else if (mMode == 2) {
			mWapController.setTextSize(size);
		}
	}

	public void onNightModeSettingChange() {
		// Other modes need nothing here.
		if (mMode == 1) {
			mReadingModeController.updateNightMode();
		} else if (mMode == 2) {
			mWapController.updateNightMode();
		}
	}

	// Overridden by QuaraRenWebView, which keeps the activity's buttons.
	public void onSwitchToFront() {
	}

	public void refreshNavHomeButtonsStatus() {
	}

	public int getVerticalScrollRange() {
		// Makes the protected scroll range readable from outside.
		return computeVerticalScrollRange();
	}

	/**
	 * Lets the off-screen view draw its page into the screenshots' canvas.
	 */
	public void setHiddenViewDrawingMode() {
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Turns the web view's own long-press selection on or off.
	 */
	public void setEnableQuickSelection(boolean enable) {
		setLongClickable(enable);
	}

	public boolean isTextSelectionMode() {
		return mTextSelectionMode;
	}

	public void setTextSelectionMode(boolean on) {
		mTextSelectionMode = on;
		// Long press is off while selection mode is on, and back on when it ends.
		setEnableQuickSelection(!on);
	}

	/**
	 * Selects the page's text between two points of the view.
	 */
	public void highlight(int x1, int y1, int x2, int y2) {
		// View pixels divided by the scale give the page pixels caretRangeFromPoint expects: x 300
		// at scale 1.5 becomes 200. Locale.US keeps the digits ASCII.
		float scale = getScale();
		JavaScriptUtils.executeJSCode(this, String.format(Locale.US, HIGHLIGHT_JS, Math.round(x1 / scale),
				Math.round(y1 / scale), Math.round(x2 / scale), Math.round(y2 / scale)));
	}

	public void cancelHighlight() {
		mHighlightedText = null;
		// Clears the stored text and the page's selection together.
		JavaScriptUtils.executeJSCode(this, "window.getSelection().removeAllRanges();");
	}

	public void copyHighlighted() {
		if (!TextUtils.isEmpty(mHighlightedText)) {
			((ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE)).setText(mHighlightedText);
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The dispatcher gets each key first; the web view gets it only if the dispatcher did not
		// handle it.
		return KeyEventDispatcher.dispatchKeyEvent(event, mContext, this, mWebListener) || super.dispatchKeyEvent(event);
	}

	@Override
	public void onPause() {
		super.onPause();
		mReadingModeController.onWebViewPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mReadingModeController.onWebViewResume();
	}

	// The timers are paused and resumed with the browser.
	@Override
	public void pauseTimers() {
		super.pauseTimers();
		mReadingModeController.onBrowserPause();
	}

	@Override
	public void resumeTimers() {
		super.resumeTimers();
		mReadingModeController.onBrowserResume();
	}

	@Override
	public void destroy() {
		// The controllers and the WAP load are released before the web view is destroyed.
		mReadingModeController.onWebViewDestroy();
		mForumController.onWebViewDestroy();
		mWapController.cancelLoad();
		super.destroy();
	}

	private class TextSelectionJSInterface {
		public void onHighlight(String text) {
			// Keeps the latest selection for copyHighlighted.
			mHighlightedText = text;
		}
	}

	private class CoreWebViewClient extends WebViewClient {
		/**
		 * The listener may take the url over. A normal page follows its links itself; a mode
		 * page's links, and quararen: urls, go through the modes.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The listener gets every url first. Then a normal page's own links load in the web
			// view (false), while mode pages and quararen: urls are loaded through the modes,
			// possibly in another view, and the web view's load is cancelled (true).
			if (mWebListener.preNavigation(url)) {
				return true;
			}
			if (mMode == 0 && QuaraRenProtocolUrlMapper.getMappedRealUrl(url) == null) {
				return false;
			}
			getNavigationTarget(url, false).loadUrlWithPreprocess(url);
			return true;
		}

		/**
		 * A normal page that starts without an own load, as by a link, is a new history item.
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mLoading = true;
			// data: urls and mode pages leave the shown url and history as they are.
			if (mMode == 0 && !url.startsWith("data:")) {
				// A real url that maps to a quararen: name is recorded under that name.
				String page = QuaraRenProtocolUrlMapper.getMappedQuaraRenUrl(url);
				mLoadedUrl = page != null ? page : url;
				// An own load updates the item already recorded. A start without one, such as a
				// followed link, becomes a new item and may enter a mode by itself again.
				if (mPendingLoad) {
					mBackForwardList.updateCurrentItem(mLoadedUrl, 0);
				} else {
					mAutoEnter = true;
					addBackForwardHistory(mLoadedUrl);
				}
				mPendingLoad = false;
			}
			notifyPageStarted(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			mLoading = false;
			notifyPageFinished(url);
		}

		@Override
		public void onPageCommitVisible(WebView view, String url) {
			mWebListener.onFirstRender(view);
		}

		// Forum and simple mode report the visits of their own background pages.
		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			// Reloads are not recorded as visits.
			if (!isReload && mMode != 3 && mMode != 5) {
				mWebListener.updateHistory(getLoadedUrl());
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			mWebListener.onLoadResource(view, url);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			mWebListener.onReceivedSslError(view, handler, error);
		}

		/**
		 * Signs in with the saved name and password when the handler allows it, else asks.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
			// Saved credentials are used only when the handler allows it; otherwise the listener
			// asks, with empty fields.
			if (credentials != null && handler.useHttpAuthUsernamePassword()) {
				handler.proceed(credentials[0], credentials[1]);
			} else {
				mWebListener.showHttpAuthentication(handler, host, realm, null, null, null, 0);
			}
		}
	}

	private class CoreChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Kept so getProgress matches what the listener shows.
			mProgress = newProgress;
			mWebListener.updateProgress(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			mWebListener.updateTitle();
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
			return mWebListener.onCreateWindow(view, dialog, userGesture, resultMsg);
		}

		@Override
		public void onRequestFocus(WebView view) {
			mWebListener.onRequestFocus(view);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
			mWebListener.onGeolocationPermissionsShowPrompt(origin, callback);
		}

		@Override
		public void onGeolocationPermissionsHidePrompt() {
			mWebListener.onGeolocationPermissionsHidePrompt();
		}

		@Override
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			mWebListener.onShowCustomView(view, callback);
		}

		@Override
		public void onHideCustomView() {
			mWebListener.onHideCustomView();
		}

		@Override
		public Bitmap getDefaultVideoPoster() {
			return mWebListener.getDefaultVideoPoster();
		}

		@Override
		public View getVideoLoadingProgressView() {
			return mWebListener.getVideoLoadingProgressView();
		}

		// The page's file chooser picks one file.
		@Override
		public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback,
				FileChooserParams fileChooserParams) {
			mWebListener.openFileChooser(new ValueCallback<Uri>() {
				public void onReceiveValue(Uri value) {
					// A cancelled choice passes null; a picked file is wrapped in a one-element
					// array.
					filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
				}
			});
			// True tells the web view the chooser is handled and the callback will be answered.
			return true;
		}

		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize,
				long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Storage quota requests are decided by the settings' storage manager.
			BrowserSettings.getInstance().getWebStorageSizeManager().onExceededDatabaseQuota(url, databaseIdentifier,
					quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
		}

		@Override
		public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
			BrowserSettings.getInstance().getWebStorageSizeManager().onReachedMaxAppCacheSize(requiredStorage, quota,
					quotaUpdater);
		}
	}
}
