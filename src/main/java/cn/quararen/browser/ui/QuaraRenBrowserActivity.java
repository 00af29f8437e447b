/*
 * Hosts the browser's main screen: it builds the layout, owns a TabController whose current Tab
 * supplies the web view that most methods act on, and routes URLs from intents, buttons and
 * context menus into that tab. Startup is split in two: initFirstStep loads settings and builds
 * receivers on the UI thread, then initAsync runs database, storage and import work in an
 * AsyncTask. initWebViewLayout runs before that task on later launches and only after it finishes
 * on the first launch. Visible state lives in screenMode, mFuncBtnType and mOriLock, and every
 * applied screen mode switch, like many other changes, ends in refreshNavButtonStatus, which
 * recomputes the bottom buttons from the current tab. Timers, sensor events and context-menu
 * results post message codes to mHandler so their UI work runs on the UI thread, while the page
 * info, certificate and HTTP authentication dialogs keep their inputs in fields so
 * onConfigurationChanged can dismiss and rebuild them.
 */
package cn.quararen.browser.ui;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebIconDatabase;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.api_v8.BrowserBookmarksAdapter;
import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.api_v8.DownloadTouchIcon;
import cn.quararen.browser.api_v8.PatternsInternal;
import cn.quararen.browser.controller.BookmarkHistory;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.controller.MainMenuController;
import cn.quararen.browser.controller.QuaraRenMonitoringAgent;
import cn.quararen.browser.controller.SystemAllowGeolocationOrigins;
import cn.quararen.browser.controller.Tab;
import cn.quararen.browser.controller.TabController;
import cn.quararen.browser.controller.TopsiteManager;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.BrowserYellowPageDataProvider;
import cn.quararen.browser.model.HttpHeaderDatabaseHelper;
import cn.quararen.browser.model.QuaraRenMonitoringData;
import cn.quararen.browser.model.QuaraRenProtocolUrlMapper;
import cn.quararen.browser.model.QuaraRenUrlDataProvider;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.model.RSSFeed;
import cn.quararen.browser.model.ThumbnailStorageManager;
import cn.quararen.browser.util.LanguageUtil;
import cn.quararen.browser.util.LauncherUtil;
import cn.quararen.browser.util.QuaraRenRefreshScheduler;
import cn.quararen.browser.util.QuaraRenVersionChecker;
import cn.quararen.browser.util.QuaraRenWebViewUtils;
import cn.quararen.browser.util.RSSUtil;
import cn.quararen.browser.util.ReflectUtil;
import cn.quararen.browser.util.RssFeedsRefreshScheduler;
import cn.quararen.browser.util.ValueCallbackHelper;
import cn.quararen.common.ExceptionHandler;
import cn.quararen.common.FileNameUtils;
import cn.quararen.common.UserInfo;
import cn.quararen.common2.downloadmanager.AppSettings;
import cn.quararen.common2.musicsearch.MusicInfoCenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

/**
 * As the DownloadListener, onDownloadStart receives download requests; as the context-menu
 * listener, onCreateContextMenu decides whether the page menu is built at all.
 */
@SuppressWarnings("deprecation")
public class QuaraRenBrowserActivity extends WebViewHolderActivity implements
		DownloadListener, View.OnCreateContextMenuListener {
	private static final String LOG_TAG = "browser/BrowserActivity";
	private static final String PLUGIN_PERMISSION = "android.webkit.permission.PLUGIN";
	private static final int READER_BRIGHTNESS_OPERATION = cn.quararen.browser.R.layout.brightness;
	
	public static boolean isInTest = false; 

	/**
	 * Request code passed to startActivityForResult by openFileChooser and matched in
	 * onActivityResult; it is not a handler message, so sharing the value 4 with FOCUS_NODE_HREF
	 * causes no clash.
	 */
	static final int FILE_SELECTED = 4;
	/**
	 * Message code posted by onContextItemSelected; mHandler answers it by opening the page info
	 * dialog for the current tab, if there is one.
	 */
	private static final int SHOW_PAGE_INFO_CONTEXT_MENU_ID = 13;
	/**
	 * Posted with a delay from onDestroy when the cache is cleared on exit, so the process lock
	 * acquired in onCreate is released EXIT_DELAY_FOR_CLEAR_CACHE later instead of at once.
	 */
	private static final int RELEASE_PROCESS_LOCK = 12;

	/**
	 * Message code handed to requestFocusNodeHref; the message comes back to mHandler with arg1
	 * holding the context menu item id and its data bundle holding "url", "src" and "title".
	 */
	public static final int FOCUS_NODE_HREF = 4;

	/**
	 * Sent by the timer in showOriLockBtn to hide the orientation lock button again.
	 */
	public static final int HIDE_ORI_LOCK_BUTTON = 5;
	
	/**
	 * The screen mode values double as mHandler message codes, because startTimer posts the mode
	 * itself as msg.what, so every code handled in mHandler's switch must stay distinct from these
	 * (RELEASE_PROCESS_LOCK is 12, one above the last mode 0x000B).
	 */
	public static final int FULL_SCREEN_MODE = 0x0001;
	public static final int TITLE_SCREEN_MODE = 0x0002;
	public static final int NORMAL_SCREEN_MODE = 0x0003;
	public static final int SHOW_BOTTOM_SCREEN_MODE = 0x0006;
	public static final int DONT_SHOW_BOTTOM_SCREEN_MODE = 0x0007;
	public static final int NO_AUTO_TITLE_SCREEN_MODE = 0x0008;
	/**
	 * Not a screen mode: postRefreshNavHomeStatusMessage sends this code so refreshNavButtonStatus
	 * runs on the UI thread even when requested from elsewhere.
	 */
	public static final int REFRESH_NAV_BUTTON_STATUS = 0x0009;
	public static final int NO_STATUS_TITLE_SCREEN_MODE = 0x000A;
	public static final int NO_STATUS_TITLE_SCREEN_MODE_TOP = 0x000B;
	
	public static final int SCROLL_TIMER_DELAY = 0;
	public static final int NEWTAB_TIMER_DELAY = 3000;
	/**
	 * Milliseconds the orientation lock button stays visible after showOriLockBtn before
	 * HIDE_ORI_LOCK_BUTTON hides it.
	 */
	public static final int BUTTON_SHOW_TIMER_DELAY = 3000;

	/**
	 * Lock icon types as returned by Tab.getLockIconType; updateLockIconImage shows mSecLockIcon
	 * for SECURE, mMixLockIcon for MIXED and clears the icon for UNSECURE or any other value.
	 */
	public static final int LOCK_ICON_UNSECURE = 0;
	public static final int LOCK_ICON_SECURE = 1;
	public static final int LOCK_ICON_MIXED = 2;
	
	/**
	 * Handled only while screenMode is FULL_SCREEN_MODE and the hide-buttons setting is not
	 * "NEEDED".
	 */
	public static final int HIDE_NAV_BUTTON = 100;

	/**
	 * Preference keys read with a default of true, so a fresh install takes the first-launch path
	 * in onCreate; FIRST_VISITED_R77 separately triggers a one-time resetHideButtonsInFullScreen
	 * on a later launch.
	 */
	private static final String FIRST_VISITED = "firstVisited";
	private static final String FIRST_VISITED_R77 = "firstVisited77";
	
	/**
	 * Handler codes for history navigation; each checks canGoBack or canGoForward first, so a
	 * request at either end of the history does nothing.
	 */
	public static final int GO_BACK = 14;
	public static final int GO_FORWARD = 15;
	
	public static final int NEXT_TAB = 16;
	public static final int PREVIOUS_TAB = 17;
	
	/**
	 * Goes to the separate Handler built in initializeNavigationHomeDataObserver, not to mHandler,
	 * so sharing the value 1 with FULL_SCREEN_MODE does not clash.
	 */
	private static final int MESSAGE_ID_HOME_DATA_CHANGED = 1;	
	
	/**
	 * 1000 * 15 = 15 000 ms between onDestroy and the delayed RELEASE_PROCESS_LOCK when the cache
	 * is cleared on exit.
	 */
	private static final int EXIT_DELAY_FOR_CLEAR_CACHE = 1000 * 15;
	
	private static final String[] FEEDBACK_EMAILS = new String[] { "feedback@browser.example" };

	/**
	 * One shared, immutable set of layout parameters that makes a full-screen custom view fill its
	 * container, centered.
	 */
	private static final FrameLayout.LayoutParams COVER_SCREEN_GRAVITY_CENTER = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

	/**
	 * Shows one web-supplied custom view at a time in mCustomViewContainer above the page; it is
	 * created in initWebViewLayout only on SDK 7 or later, so getCustomViewApiWrapper returns null
	 * on older platforms.
	 */
	public class CustomViewApiWrapper {
		/**
		 * Kept from onShowCustomView so onHideCustomView can tell the web page that the view was
		 * closed.
		 */
		private WebChromeClient.CustomViewCallback mCustomViewCallback;
		public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
			// A second view arriving while one is showing is refused by reporting it hidden right
			// away, leaving the first view and its callback in place.
			if (QuaraRenBrowserActivity.this.mCustomView != null) {
				callback.onCustomViewHidden();
			} else {
				QuaraRenBrowserActivity.this.mCustomViewContainer.addView(view, COVER_SCREEN_GRAVITY_CENTER);
				QuaraRenBrowserActivity.this.mCustomView = view;
				this.mCustomViewCallback = callback;
				// The main content is made invisible rather than removed, so onHideCustomView can
				// bring it back without rebuilding it.
				QuaraRenBrowserActivity.this.findViewById(cn.quararen.browser.R.id.FrameLayout).setVisibility(View.INVISIBLE);
				hideStatusBar();
				QuaraRenBrowserActivity.this.mCustomViewContainer.setVisibility(View.VISIBLE);
				QuaraRenBrowserActivity.this.mCustomViewContainer.bringToFront();
			}
		}

		/**
		 * Does nothing if no custom view is showing, so repeated calls (back key plus page
		 * request) are harmless.
		 */
		public void onHideCustomView() {
			if (QuaraRenBrowserActivity.this.mCustomView != null) {
				QuaraRenBrowserActivity.this.mCustomView.setVisibility(View.GONE);
				QuaraRenBrowserActivity.this.mCustomViewContainer.removeView(QuaraRenBrowserActivity.this.mCustomView);
				QuaraRenBrowserActivity.this.mCustomView = null;
				QuaraRenBrowserActivity.this.mCustomViewContainer.setVisibility(View.GONE);
				this.mCustomViewCallback.onCustomViewHidden();
				QuaraRenBrowserActivity.this.findViewById(cn.quararen.browser.R.id.FrameLayout).setVisibility(View.VISIBLE);
				// Passing false lets the "hide status bar always" setting keep the bar hidden
				// after leaving the custom view.
				showStatusBar(false);
			}
		}
	}

	/**
	 * Selects the drawable and the action of mFuncBtn: refreshNavButtonStatus picks the icon from
	 * it and the button's click listener toggles between each _On and _Off pair; FuncButton_none
	 * hides the button.
	 */
	public enum FuncButtonTypeEnum {
		FuncButton_none, ReadingMode_On, ReadingMode_Off, ForumMode_Off, ForumMode_On, SimpleMode_On
	}
	
	
	/**
	 * Starts at 0, which matches no screen mode constant, so the first
	 * switchScreenMode(NORMAL_SCREEN_MODE) call in initWebViewLayout passes the same-mode check
	 * and lays out the views.
	 */
	public int screenMode = 0;
	/**
	 * Package names that are forwarded to the web view when installed or removed; packages outside
	 * this set are not reported by getInstalledPackages or packageChanged.
	 */
	private static Set<String> sGoogleApps = new HashSet<String>();
	static {
		sGoogleApps.add("com.google.android.youtube");
	}
	/**
	 * True while the user has locked the orientation; addTab reapplies the lock to each new tab
	 * and the sensor listener acts only while it is set.
	 */
	private boolean mOriLock = false;
	private float curBrightness;
	private boolean curNightMode;
	/**
	 * Set in onPause and cleared in onResume; registerNetworkState refuses to register while it is
	 * true.
	 */
	private boolean mActivityPaused = false;
	/**
	 * Holds the pending delayed screen mode task; startTimer replaces it with a new Timer each
	 * time, because a cancelled Timer cannot schedule again.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Each showOriLockBtn cancels the previous timer and creates a new one, so the 3000 ms hiding
	 * delay restarts from the latest rotation.
	 */
	private Timer mHideOriBtnTimer;

	private BroadcastReceiver mNetworkStateIntentReceiver;
	private BroadcastReceiver mPackageInstallationReceiver;
	private IntentFilter mNetworkStateChangedFilter;
	private boolean mShowStatusBar = true;
	
	/**
	 * Last orientation seen in the configuration; onConfigurationChanged compares against it, and
	 * the lock button uses it to pick portrait or landscape.
	 */
	private int mCurrentOri;
	/**
	 * Orientation guessed from the orientation sensor by BrowserSensorEventListener, independent
	 * of the configuration while the orientation is locked.
	 */
	private int mPhysicalOri;
	/**
	 * Stays false if there is no active network at startup; onNetworkToggle updates it and passes
	 * only real changes on to the web view.
	 */
	private boolean mIsNetworkUp;
	/**
	 * Set as the last step of initWebViewLayout; registerNetworkState waits for it because the
	 * network receiver reads mTabController's current tab.
	 */
	private boolean mContentLayoutInitialized = false;
	private boolean mNetworkStateRegistered = false;
	private MainMenuController mMenuController;
	private TabController mTabController;
	private BrowserSettings mSettings;
	/**
	 * Pending file chooser callback, typed Object so it can be passed to ValueCallbackHelper; it
	 * is non-null while a chooser is open and is reset after the result or in onDestroy.
	 */
	private Object mUploadMessage;
	/**
	 * The page info dialog and its tab stay set while the dialog is showing, and are cleared by
	 * every button and cancel path.
	 */
	private AlertDialog mPageInfoDialog;
	private Tab mPageInfoView;
	// As mPageInfoView is only kept as long as the dialog, we must statically
	// remember if we
	// called showSSLCertificateOnError from showPageInfo.
	private boolean mPageInfoFromShowSSLCertificateOnError;
	/**
	 * Certificate, SSL error and HTTP auth dialogs keep the arguments they were built from so
	 * onConfigurationChanged can dismiss and show them again with the same inputs.
	 */
	private AlertDialog mSSLCertificateDialog;
	private Tab mSSLCertificateView;
	private AlertDialog mSSLCertificateOnErrorDialog;
	private Tab mSSLCertificateOnErrorTab;
	private SslErrorHandler mSSLCertificateOnErrorHandler;
	private SslError mSSLCertificateOnErrorError;
	private AlertDialog mHttpAuthenticationDialog;
	private HttpAuthHandler mHttpAuthHandler;
	
	/**
	 * mTitleView and mFakeTitleView receive every title, URL, progress and lock update in
	 * parallel; only mFakeTitleView is added to LinearLayoutFakeTitleView, and the screen modes
	 * switch its visibility.
	 */
	private TitleView mTitleView;
	
	private TitleView mFakeTitleView;

	private Drawable mSecLockIcon;
	private Drawable mMixLockIcon;

	private FrameLayout mLoadingFrameLayout;
	
	private ImageView mLoadingFullScreenBtn;
	
	private FrameLayout mSubWindowFrameLayout;
	
	/**
	 * Private FrameLayout to hold full-screen video playing views
	 */
	private FrameLayout mCustomViewContainer;

	private View mCustomView;
	
	/**
	 * Bottom bar shown by SHOW_BOTTOM_SCREEN_MODE and hidden by every other mode.
	 */
	private LinearLayout mBottomView;
	private LinearLayout mFakeTitleViewLayout;
	private QuaraRenViewFlipperWrapper mViewFlipper;
	
	private ImageButton mBackBtn;
	private ImageButton mForwardBtn;
	private ImageButton mFullScreenBtn;

	private ImageButton mFeedbackBtn;
	private ImageButton mOriLockBtn;
	private ImageButton mRssBtn;
	private ImageButton mMusicBtn;
	private ImageButton mHouHouBtn;
	private ImageButton mFuncBtn;
	
	private ProgressBar mLoadingProgressBar;
	
	private CustomViewApiWrapper mCustomViewApiWrapper;
	
	private SensorEventListener mSensorEventListener;
	private boolean mSensorListenerRegistered = false;

	private SystemAllowGeolocationOrigins mSystemAllowGeolocationOrigins;

	private View mVideoProgressView;

	private int mWebViewPaddingTop;
	private int mWebViewPaddingTopNoUrlBar;
	
	private Bitmap mDefaultVideoPoster;
	
	private BrowserNavigationHomeDataObserver mNavigationHomeDataObserver;
	
	/**
	 * Screen mode saved when the menu key is pressed, so switchToPreviousScreenMode can restore it
	 * after the menu.
	 */
	private int preScreenMode;
	
	/**
	 * Current function button kind; refreshNavButtonStatus resets it to FuncButton_none on the
	 * sites page.
	 */
	private FuncButtonTypeEnum mFuncBtnType = FuncButtonTypeEnum.FuncButton_none;

	/**
	 * Created with no Looper argument on the UI thread, so messages from Timer threads, sensor
	 * callbacks and the web view are handled on the UI thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FULL_SCREEN_MODE:
			{
				switchScreenMode(FULL_SCREEN_MODE, true);
			}
			break;
			case TITLE_SCREEN_MODE:
			{
				switchScreenMode(TITLE_SCREEN_MODE, true);
			}
			break;
			case NORMAL_SCREEN_MODE:
			{
				switchScreenMode(NORMAL_SCREEN_MODE, true);
			}
			break;
			case SHOW_BOTTOM_SCREEN_MODE:
			{
				switchScreenMode(SHOW_BOTTOM_SCREEN_MODE, true);
			}
			break;
			case HIDE_ORI_LOCK_BUTTON:
			{
				mOriLockBtn.setVisibility(View.INVISIBLE);
			}
			break;
			case DONT_SHOW_BOTTOM_SCREEN_MODE:
			{
				switchScreenMode(DONT_SHOW_BOTTOM_SCREEN_MODE, true);
			}
			break;
			case REFRESH_NAV_BUTTON_STATUS:
			{
				refreshNavButtonStatus();
			}
			break;
			case NO_AUTO_TITLE_SCREEN_MODE:
			{
				switchScreenMode(NO_AUTO_TITLE_SCREEN_MODE, true);
			}
			break;
			case NO_STATUS_TITLE_SCREEN_MODE:
			{
				switchScreenMode(NO_STATUS_TITLE_SCREEN_MODE, true);
			}
			break;
			case NO_STATUS_TITLE_SCREEN_MODE_TOP:
			{
				switchScreenMode(NO_STATUS_TITLE_SCREEN_MODE_TOP, true);
			}
			break;
			case RELEASE_PROCESS_LOCK:
			{
				LauncherUtil.ProcessAliveLock.getInstance().release(QuaraRenBrowserActivity.this.getClass().getName());
			}
			break;
			// arg1 is the context menu item id; for web view items the data bundle is filled by
			// requestFocusNodeHref, for address bar items onContextItemSelected fills it directly.
			case FOCUS_NODE_HREF: {
				// Share image shares the image itself ("src"), the other items the link.
				String url = (String) msg.getData().get(msg.arg1 == R.id.share_image_context_menu_id ? "src" : "url");
				String title = (String) msg.getData().get("title");
				// A long-press that found no link or image leaves the URL empty, and the message
				// is dropped without action.
				if (url == null || url.length() == 0) {
					break;
				}
				switch (msg.arg1) {
				case R.id.open_newtab_context_menu_id:
					openUrlInNewTab(url, false);
					break;
				case R.id.open_in_background_menu_id:
					openUrlInNewTab(url, true);
					break;
				case R.id.copy_link_context_menu_id:
				case R.id.copy_addressbar_link_context_menu_id:
					copy(url);
					break;
				case R.id.save_link_context_menu_id:
				case R.id.download_context_menu_id:
					try {
						// Unknown user agent, disposition and type are passed as null and the
						// content length as -1, so the download code has to work them out itself.
						onDownloadStartNoStream(url, null, null, null, -1);
					} catch (FileNameUtils.WebAddressParserException e) {
						Log.e(LOG_TAG, "can't parse url", e);
					}
					break;
				case R.id.share_link_context_menu_id:
				case R.id.share_image_context_menu_id:
				case R.id.share_urltitlebar_link_context_menu_id:
					sharePage(QuaraRenBrowserActivity.this, title, url);
					break;
				case R.id.view_image_context_menu_id:
				case R.id.open_context_menu_id:
				{
					mTabController.getCurrentTab().doNavigation(url);
				}
					break;
				case R.id.bookmark_context_menu_id:
				{
					doAddBookmarkWithTitleUrl(title, url);
				}
				break;
				}
			} break;
			case GO_BACK:
			{
				if(mTabController.getCurrentTab().canGoBack())
				{
					mTabController.getCurrentTab().goBack();
				}
			}
			break;
			case GO_FORWARD:
			{
				if(mTabController.getCurrentTab().canGoForward())
				{
					mTabController.getCurrentTab().goForward();
				}
			}
			break;
			case NEXT_TAB:
			{
				switchBackForwardTab(true);
			}
			break;
			case PREVIOUS_TAB:
			{
				switchBackForwardTab(false);
			}
			break;
			case HIDE_NAV_BUTTON:
			{
				// Auto-hiding is ignored outside full screen and when the hide-buttons setting is
				// "NEEDED".
				if(screenMode == FULL_SCREEN_MODE)
				{
					if(! mSettings.getHideButtonsInFullScreen().equals("NEEDED"))
					{
						hideNavButtons();
					}
				}
			}
			break;
			case SHOW_PAGE_INFO_CONTEXT_MENU_ID:
			{
				if (mTabController != null && mTabController.getCurrentTab() != null) 
				{
					showPageInfo(mTabController.getCurrentTab(), false);
				}
			};
			break;
			}
			// Messages with unknown codes fall through the switch and reach the base Handler.
			super.handleMessage(msg);
		}
	};
	
	
	/**
	 * Startup order: layout, crash handler, process lock, then the first-launch or later-launch
	 * path, then the geolocation origins watcher.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browsermain);
		
		// Crash reporting is registered for every channel except Debug.
		if(QuaraRenVersionChecker.ChannelType.Debug != QuaraRenVersionChecker.getChannelType())
		{
			ExceptionHandler.registerExceptionHandler(getApplicationContext(), UserInfo.getUserId(this), "1-android");
		}
		
		// Acquired under the class name; onDestroy releases it either at once or through the
		// delayed RELEASE_PROCESS_LOCK.
		LauncherUtil.ProcessAliveLock.getInstance().acquire(this.getClass().getName());
		
		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		View welcomePage = findViewById(R.id.LinearLayoutLoading);
		// On first launch the welcome page covers the screen and initAsync(true) postpones
		// building the web view layout until the background import has finished.
		if (pre.getBoolean(FIRST_VISITED, true)) {
			welcomePage.setVisibility(View.VISIBLE);
			
			initFirstStep();
			initAsync(true);
			
			// WAP support defaults to on for the domestic build and off for the international one.
			ed.putBoolean(BrowserSettings.Keys.PREF_WAP_SUPPORT.name, !LanguageUtil.isInternationalVersion());
			ed.putBoolean(FIRST_VISITED, false);
			ed.commit();
		} else {
			welcomePage.setVisibility(View.GONE);
			
			initFirstStep();
			
			// mSettings is only set by initFirstStep, so this one-time reset has to come after
			// that call.
			if (pre.getBoolean(FIRST_VISITED_R77, true)) {
				ed.putBoolean(FIRST_VISITED_R77, false);
				ed.commit();
				mSettings.resetHideButtonsInFullScreen();
			}
			
			initAsync(false);
		}
		
		// Compares against the raw API level 5; onDestroy stops the watcher behind the same check,
		// so start and stop stay paired.
		if(Build.VERSION.SDK_INT >= 5)
		{
			mSystemAllowGeolocationOrigins = new SystemAllowGeolocationOrigins(this.getApplicationContext());
			mSystemAllowGeolocationOrigins.start();
		}
	}

	
	/**
	 * Runs before any tab exists: settings come from the database, the lock drawables and menu
	 * controller are created, and the network and package receivers are prepared.
	 */
	private void initFirstStep() {
		mSettings = BrowserSettings.getInstance();
		mSettings.loadFromDb(this);
		mSettings.setActivity(this);
		
		// System drawables may be missing, so each icon is null-checked; bounds are set to the
		// minimum size so the icons draw at their natural size when passed to setLock.
		mSecLockIcon = Resources.getSystem().getDrawable(android.R.drawable.ic_secure);
		if (mSecLockIcon != null) {
			mSecLockIcon.setBounds(0, 0, mSecLockIcon.getMinimumWidth(),
					mSecLockIcon.getMinimumHeight());
		}
		mMixLockIcon = Resources.getSystem().getDrawable(
				android.R.drawable.ic_partial_secure);
		if (mMixLockIcon != null) {
			mMixLockIcon.setBounds(0, 0, mMixLockIcon.getMinimumWidth(),
					mMixLockIcon.getMinimumHeight());
		}

		// MenuControllerCallback reads the current tab at call time, so the controller can be
		// created before mTabController exists.
		mMenuController = new MainMenuController(this, this,
				new MenuControllerCallback());
		
		initializeNetworkStateChangeFilter();
		
		initializePackageInstallationEventHooker();
	}

	
	private void initializeNetworkStateChangeFilter() {
		// create a network state change intent filter and receiver
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the initial mIsNetworkUp stays false until the first connectivity
		// broadcast.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			mIsNetworkUp = info.isAvailable();
		}

		mNetworkStateChangedFilter = new IntentFilter();
		mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Only built here; it is registered by registerNetworkState while the activity is in the
		// foreground and removed in onPause.
		mNetworkStateIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
					Log.v(LOG_TAG, "CONNECTIVITY_ACTION: onReceive");					
				
					NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
					if (info != null) {
						String type = info.getTypeName();
						if (type != null) {
							String subtype = info.getSubtypeName();
							// Type and subtype are lowercased, and a missing subtype becomes "",
							// before they reach the web view through reflection.
							sendNetworkType(type.toLowerCase(), (subtype != null ? subtype.toLowerCase() : ""));
						}

						// onNetworkToggle ignores broadcasts that repeat the current state.
						onNetworkToggle(info.isAvailable());
					}
				}
			}
		};
		
		getInstalledPackages();
	}
	
	
	/**
	 * Unlike the network receiver, this one is registered at once and stays active until
	 * onDestroy; both ends are gated on FROYO so they pair.
	 */
	private void initializePackageInstallationEventHooker() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{			
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
			intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			intentFilter.addDataScheme("package");
			mPackageInstallationReceiver = new BroadcastReceiver() {
	
				@Override
				public void onReceive(Context context, Intent intent) 
				{	
					String action = intent.getAction();
					// For package broadcasts the data URI is "package:<name>", so the
					// scheme-specific part is the package name.
					String packageName = intent.getData().getSchemeSpecificPart();
					boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
					
					// A package replace sends REMOVED with EXTRA_REPLACING set, followed by ADDED;
					// skipping that removal keeps the package listed across an upgrade.
					if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && replacing) {
						return;
					}
					
					// Only packages in sGoogleApps are reported to the web view; the plugin check
					// below applies to every package.
					if (sGoogleApps.contains(packageName)) {
						packageChanged(packageName, Intent.ACTION_PACKAGE_ADDED.equals(action));
					}
					
					PackageManager pm = getPackageManager();
					PackageInfo pkgInfo = null;
					try {
						pkgInfo = pm.getPackageInfo(packageName,
								PackageManager.GET_PERMISSIONS);
					} catch (PackageManager.NameNotFoundException e) {
						return;
					}
	
					if (pkgInfo == null) {
						return;
					}
	
					// Plugin refresh is limited to packages that request PLUGIN_PERMISSION; any
					// other package, or one with no requested permissions, stops here.
					String[] permissions = pkgInfo.requestedPermissions;
					if (permissions == null) {
						return;
					}
					boolean permissionOk = false;
					for (String permit : permissions) {
						if (PLUGIN_PERMISSION.equals(permit)) {
							permissionOk = true;
							break;
						}
					}
					if (!permissionOk) {
						return;
					}
	
					Class c = null;
					try 
					{
						// The plugin manager is looked up by name and called through ReflectUtil,
						// so a platform without it only logs and returns.
						c = Class.forName("android.webkit.PluginManager");
					} catch (ClassNotFoundException e) {
						Log.e(LOG_TAG, e.toString());
						return;
					}
					
					Object obj = ReflectUtil.invokeMethod(ReflectUtil.LogFlag.LogError, c, "getInstance", new Class[] { Context.class }, null, QuaraRenBrowserActivity.this);
					if (obj != null) {
						// The boolean passed to refreshPlugins is true for an added package and
						// false for a removed one.
						ReflectUtil.invokeMethod(ReflectUtil.LogFlag.LogError, c, "refreshPlugins", new Class[] { boolean.class }, obj, Intent.ACTION_PACKAGE_ADDED.equals(action));
						Log.v(LOG_TAG, "refreshPlugins...");
					}
				}
			};
			
			// Unregistered in onDestroy under the same FROYO check.
			registerReceiver(mPackageInstallationReceiver, intentFilter);
		}
	}
	
	
	/**
	 * Scans installed packages off the UI thread and hands the matching names to the current web
	 * view in onPostExecute, which runs on the UI thread.
	 */
	private void getInstalledPackages() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			final AsyncTask<Void, Void, Set<String>> asyncTask = new AsyncTask<Void, Void, Set<String>>() {
				@Override
				protected Set<String> doInBackground(Void... params) 
				{
					Set<String> installedPackages = new HashSet<String>();
					PackageManager pm = getPackageManager();
					if (pm != null) 
					{
						// Flags 0: only package names are needed, not permissions or other
						// details.
						List<PackageInfo> packages = pm.getInstalledPackages(0);
						for (PackageInfo p : packages) 
						{
							if (sGoogleApps.contains(p.packageName)) {
								installedPackages.add(p.packageName);
							}
						}
					}
					return installedPackages;
				}
				
				
				// If the tab controller does not exist yet, addPackageNames returns and this set
				// is not delivered.
				protected void onPostExecute(Set<String> installedPackages) {
					addPackageNames(installedPackages);
				}
			};
			
			asyncTask.execute();
		}
	}

	
	/**
	 * Calls addPackageName or removePackageName on the current web view through reflection;
	 * nothing happens before a tab exists.
	 */
	private void packageChanged(String packageName, boolean wasAdded) {
		if (mTabController == null || 
			mTabController.getCurrentTab() == null) {
			return;
		}
		
		WebView w = mTabController.getCurrentTab().getWebView();
		if (w != null) {
			String s = wasAdded ? "addPackageName" : "removePackageName";
			ReflectUtil.invokeMethod(ReflectUtil.LogFlag.LogError, WebView.class, s, new Class[] { String.class }, w, packageName);
		}
	}

	
	/**
	 * Returns without effect when the set is null or no current tab exists yet.
	 */
	private void addPackageNames(Set<String> packageNames) {
		if (packageNames == null || 
			mTabController == null ||
			mTabController.getCurrentTab() == null)	{
			return;
		}
			
		WebView w = mTabController.getCurrentTab().getWebView();
		if (w != null) {
			ReflectUtil.invokeMethod(ReflectUtil.LogFlag.LogError, WebView.class, "addPackageNames", new Class[] { Set.class }, w, packageNames);
		}
	}
	
	
	/**
	 * Registers the network receiver only while in the foreground and after the layout is built;
	 * the flag is checked again inside the lock so two callers cannot register it twice.
	 */
	private void registerNetworkState() {
		if (!mActivityPaused && mContentLayoutInitialized) {
			if (!mNetworkStateRegistered) {
				// Locks on the receiver object, which is created once in initFirstStep and shared
				// by register and unregister.
				synchronized (mNetworkStateIntentReceiver) {
					if (!mNetworkStateRegistered) {
						// only register if we are foreground
						registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
						WebView.enablePlatformNotifications();
						mNetworkStateRegistered = true;
					}
				}
			}
		}
	}

	
	/**
	 * Mirror of registerNetworkState: the second check under the lock keeps a double call from
	 * unregistering twice, which would throw.
	 */
	private void unregisterNetworkState() {
		if (mNetworkStateRegistered) {
			synchronized (mNetworkStateIntentReceiver) {
				if (mNetworkStateRegistered) {
					unregisterReceiver(mNetworkStateIntentReceiver);
					WebView.disablePlatformNotifications();
					mNetworkStateRegistered = false;
				}
			}
		}
	}

	/**
	 * Only a change in state is stored and passed on; destroyed web views are skipped.
	 */
	public void onNetworkToggle(boolean up)	{
		// Transmit the network state to the current web view
		if (up != mIsNetworkUp) {
			mIsNetworkUp = up;
			QuaraRenWebViewBase w = mTabController.getCurrentTab().getWebView();
			if(w != null && !w.isDestroyed()) w.setNetworkAvailable(up);
		}
	}


	boolean isNetworkUp() {
		return mIsNetworkUp;
	}

	private void sendNetworkType(String type, String subtype) {
		WebView w = mTabController.getCurrentTab().getWebView();
		if (w != null) {
			setNetworkTypeByReflection(w, type, subtype);
		}
	}
	
	/**
	 * The cast assumes every web view given here is a QuaraRenWebViewBase; a destroyed view is
	 * left alone.
	 */
	public void setNetworkTypeByReflection(WebView w, String type, String subtype) {
		if(((QuaraRenWebViewBase)w).isDestroyed() == false) {
			ReflectUtil.invokeMethod(ReflectUtil.LogFlag.LogError, WebView.class, "setNetworkType", new Class[] { String.class, String.class }, w, type, subtype);
		}
	}

	
	/**
	 * Builds the main layout once: finds the views, wires the buttons, creates both title views
	 * and the tab controller, opens the first tab and sets the initial screen mode.
	 */
	private void initWebViewLayout() {
		if (Build.VERSION.SDK_INT >= 7) {
			mCustomViewApiWrapper = new CustomViewApiWrapper();
		}
		
		// Padding for the title, scaled by the display density
		mWebViewPaddingTop = Float.valueOf(90.0f * getResources().getDisplayMetrics().density).intValue();
		// Paddings scale with display density and are truncated by intValue; at density 1.5 the
		// top padding is 90 × 1.5 = 135 px and the no-URL-bar padding is 45.333 × 1.5 = 67.9995,
		// stored as 67.
		mWebViewPaddingTopNoUrlBar = Float.valueOf((float) (45.333 * getResources().getDisplayMetrics().density)).intValue();

		mSubWindowFrameLayout = (FrameLayout) findViewById(R.id.TabSubWindowFrameLayout);
		// construct the contentview
		mCustomViewContainer = (FrameLayout) findViewById(R.id.CustomViewsFrameLayout);
		
		mViewFlipper = (QuaraRenViewFlipperWrapper) findViewById(R.id.ViewFlipper);

		mBackBtn = (ImageButton) findViewById(R.id.ImageButtonBack);
		mForwardBtn = (ImageButton) findViewById(R.id.ImageButtonGo);
		mFeedbackBtn = (ImageButton) findViewById(R.id.ImageButtonFeedBack);
		// The feedback button starts hidden and this code does not show it again.
		mFeedbackBtn.setVisibility(View.GONE);
		mFullScreenBtn = (ImageButton) findViewById(R.id.ImageButtonMenu);
		mRssBtn = (ImageButton) findViewById(R.id.ImageButtonRss);
		mMusicBtn = (ImageButton) findViewById(R.id.ImageButtonMusic);
		mFuncBtn = (ImageButton) findViewById(R.id.ImageButtonFunc);
		mHouHouBtn = (ImageButton) findViewById(R.id.ImageButtonHouHou);
		mOriLockBtn = (ImageButton) findViewById(R.id.ImageButtonOriLock);
		// The orientation lock button stays hidden until a rotation calls showOriLockBtn.
		mOriLockBtn.setVisibility(View.GONE);
		mOriLockBtn.setBackgroundResource(R.drawable.browser_lock_ori);
		mLoadingProgressBar = (ProgressBar) findViewById(R.id.browsermain_webpage_loading_progressbar);
		mLoadingFrameLayout = (FrameLayout) findViewById(R.id.browsermain_webpage_loading_framelayout);
		
		mFakeTitleViewLayout = (LinearLayout) findViewById(R.id.LinearLayoutFakeTitleView);
		mLoadingFullScreenBtn = (ImageView) findViewById(R.id.browsermain_webpage_loading_fullscreenbutton);

		registerNavButtonEvents();

		mTitleView = new TitleView(QuaraRenBrowserActivity.this);
		mFakeTitleView = new TitleView(QuaraRenBrowserActivity.this);
		
		mFakeTitleViewLayout.addView(mFakeTitleView);
		mFakeTitleView.setVisibility(View.GONE);

		// The tab controller must exist before addTab below, which returns null without it.
		mTabController = new TabController(QuaraRenBrowserActivity.this);

		mBottomView = (LinearLayout) findViewById(R.id.LinearLayoutBottom);
		ImageButton mAddBtn = (ImageButton) mTitleView.findViewById(R.id.ImageButtonAddNewTab);
		mAddBtn.setOnClickListener(new View.OnClickListener()
				{

					public void onClick(View v) {
						addTab(true);
					}
					
				});
		
		ImageButton mFakeAddBtn = (ImageButton) mFakeTitleView.findViewById(R.id.ImageButtonAddNewTab);
		mFakeAddBtn.setOnClickListener(new View.OnClickListener() { 
			public void onClick(View v) {
				addTab(true);
			}
		});
		
		// A URL from the launching intent opens in a new tab without the home page; with no URL
		// the first tab loads the home page.
		UrlData urlData = getUrlDataFromIntent(getIntent());
		if (!urlData.isEmpty()) {
			addTab(false);
			loadUrlDataIn(urlData);
		} else {
			addTab(true);
		}

		// Works because screenMode still holds 0 here, which is never equal to NORMAL_SCREEN_MODE.
		switchScreenMode(NORMAL_SCREEN_MODE, false);
		if (handleWebSearchIntent(getIntent())) {
			finish();
		} 

		// The sensor listener is created only once even if this method is called again.
		mCurrentOri = getResources().getConfiguration().orientation;
		if (mSensorEventListener == null) {
			mSensorEventListener = new BrowserSensorEventListener();
		}
		
		// Set last so the registerNetworkState call that follows in initAsync can register the
		// receiver.
		mContentLayoutInitialized = true;
	}

	
	/**
	 * firstLaunch decides whether the layout is built before the background task (later launches)
	 * or in onPostExecute (first launch, after importing the system bookmarks and history).
	 */
	private void initAsync(final boolean firstLaunch) {
		if(!firstLaunch){
			initWebViewLayout();
			registerNetworkState();
		}
		
		// doInBackground runs off the UI thread, so it must not touch views; everything that does
		// lives in onPostExecute.
		new AsyncTask<Void, Void, Set<String>>() {
			
			@Override
			protected Set<String> doInBackground(Void... params) {					
				
				HttpHeaderDatabaseHelper.upgradeDatabaseAsync(getApplicationContext());
				new TopsiteManager(QuaraRenBrowserActivity.this).upgrade(getContentResolver());
				ThumbnailStorageManager.syncThumbnailStorage(getApplicationContext(), true);
				startDownloaderService();
				Set<String> allNewHistoryUrls = null;
				// Only the first launch imports the system bookmarks and history; the imported
				// history URLs are returned so their icons can be retained afterwards.
				if (firstLaunch) {
					allNewHistoryUrls = new HashSet<String>();
					Bookmarks.importSystemDatabase(getContentResolver(), QuaraRenBrowserActivity.this, false);
					Set<String> importedUrls = BookmarkHistory.importSystemDatabaseHistory(getApplicationContext(),
							getContentResolver(), false);
					if (importedUrls != null) {
						allNewHistoryUrls.addAll(importedUrls);
					}
				}
				BrowserYellowPageDataProvider.getCategories(QuaraRenBrowserActivity.this);
				QuaraRenVersionChecker.cleanupTemporaryFile(getApplicationContext());

				QuaraRenMonitoringAgent.getInstance(QuaraRenBrowserActivity.this).report(QuaraRenMonitoringData.createFeatureUsageRecord("HomePage"));
				return allNewHistoryUrls;

			}
			
			@Override
			protected void onPostExecute(Set<String> results) {
				super.onPostExecute(results);
				
				if(firstLaunch){
					initWebViewLayout();
					registerNetworkState();
				}
				
				// results is null on later launches, since allNewHistoryUrls is only created on
				// the first launch.
				if (results != null) {
					for (String result : results)
					{
						 WebIconDatabase.getInstance().retainIconForPageUrl(result);
					}
				}
				
				// The observer is registered here, after the layout exists, because its
				// notifications go to mTabController.
				retainIconsOnStartup();
				initializeNavigationHomeDataObserver();
				QuaraRenMonitoringAgent.getInstance(QuaraRenBrowserActivity.this)
						.tryUploadStatData(QuaraRenBrowserActivity.this, null, "1-android");
				QuaraRenVersionChecker.logCurrentVersionFirstUsage(getApplicationContext());
				
				QuaraRenRefreshScheduler refreshScheduler = new QuaraRenRefreshScheduler(QuaraRenBrowserActivity.this);
				refreshScheduler.refresh(0, 0);

				// On the first launch the welcome page is hidden and tips are shown only now;
				// later launches showed them right after starting the task.
				if (firstLaunch) {
					findViewById(R.id.LinearLayoutLoading).setVisibility(View.GONE);
					showTips();
				}
			 	
			}

		}.execute(new Void[] {});

		if (!firstLaunch) {
			showTips();
		}

	}

	/**
	 * Chains two prompts: the launcher shortcut question is asked when the tips dialog is
	 * dismissed, or at once if no tips can be shown.
	 */
	private void showTips() {
		if (TipsDialogBuilder.canShow(QuaraRenBrowserActivity.this)) {
			TipsDialogBuilder.showTipsDialogAsNeeded(QuaraRenBrowserActivity.this, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					askForLauncherSettingsAsNeeded();
				}
			});
		} else {
			askForLauncherSettingsAsNeeded();
		}
	}
	
	/**
	 * Thumbnail data is refreshed on every start, in the background.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		refreshThumbnailData();
	}
	
	/**
	 * Asks once: the flag is cleared if a shortcut already exists or when either button is
	 * pressed, while dismissing with back touches neither button and leaves the prompt for a later
	 * start.
	 */
	private void askForLauncherSettingsAsNeeded() {
		if (BrowserSettings.getInstance().getAskForLauncherSettings()) {
			if (LauncherUtil.alreadyHasApplicationShortcutAtHome(QuaraRenBrowserActivity.this)) {
				BrowserSettings.getInstance().setAskForLauncherSettings(getApplicationContext(), false);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(QuaraRenBrowserActivity.this)
					.setTitle(R.string.create_home_shortcut_title)
					.setMessage(R.string.create_home_shortcut)
					.setCancelable(true)
					.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							LauncherUtil.addApplicationShortcutAtHome(QuaraRenBrowserActivity.this);
							BrowserSettings.getInstance().setAskForLauncherSettings(getApplicationContext(), false);
						}
					})
					.setNegativeButton(R.string.create_home_shortcut_action_giveup, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							BrowserSettings.getInstance().setAskForLauncherSettings(getApplicationContext(), false);
						}
					});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	/**
	 * Starts the downloader service by explicit component name taken from AppSettings.
	 */
	private void startDownloaderService() {
		Intent intent = new Intent();
		intent.setClassName(AppSettings.getAppPackageName(), AppSettings.getDownloadServiceClassName());
		startService(intent);
	}
	
	
	/**
	 * Opens the bookmark editor for a home page item, passing its id, title and a folder list,
	 * then resyncs thumbnail storage in the background.
	 */
	public void openEditHomeItemDialog(String url) {
		ContentResolver cr = getContentResolver();
		int id = Bookmarks.getBookmarkIdFromUrl(QuaraRenBrowserActivity.this, cr, url);
		String bookmarkTitle = Bookmarks.getTitle(QuaraRenBrowserActivity.this, cr, id);
		
		// get system folders
		// TODO: move this to a thread
		List<String> folderNames = new ArrayList<String>();
		folderNames.add(getResources().getText(R.string.bookmark_default_folder).toString());
		
		// Index of the one-click launcher folder in folderNames, or -1 if the query returns no
		// such folder.
		int oneClickFolderPosition = -1;
		// Only folders with created > 0 are listed; column 1 is read as the folder name and column
		// 2 as the folder type.
		Cursor cursorFolder = managedQuery(BrowserHistoryDataProvider.FOLDER_URI, 
				BrowserInternal.HISTORY_FOLDER_PROJECTION, 
				"created> 0", null, null);
		cursorFolder.moveToFirst();
		while (!cursorFolder.isAfterLast()) {
			// folder type 1 is the one-click launcher system folder
			if (cursorFolder.getInt(2) == 1) {
				// Example: default folder, a folder "News", then the one-click folder gives
				// folders of size 3 and oneclick_position 2.
				folderNames.add(getResources().getText(R.string.system_folder_one_click_launcher).toString());
				oneClickFolderPosition = folderNames.size() - 1;
			} else {
				folderNames.add(cursorFolder.getString(1));
			}
			cursorFolder.moveToNext();
		}

		// The editor is started by class name with the folder list as a String array.
		Intent intent = new Intent();
		intent.setClassName(QuaraRenBrowserActivity.this, EditBookmarkActivity.class.getName());
		intent.putExtra("websiteId", String.valueOf(id));
		intent.putExtra("url", url);
		intent.putExtra("title", bookmarkTitle);
		intent.putExtra("folders", folderNames.toArray(new String[0]));
		intent.putExtra("folderTitle", getResources().getString(R.string.system_folder_one_click_launcher));
		intent.putExtra("entryMode", 0);
		intent.putExtra("oneclick_position", oneClickFolderPosition);
		startActivity(intent);

		// sync automatically
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ThumbnailStorageManager.syncThumbnailStorage(QuaraRenBrowserActivity.this.getApplicationContext(), false);
				return null;
			}
			
		}.execute(new Void[] {});
	}
	
	/**
	 * Removes every bookmark matching the URL by similarity, then resyncs thumbnail storage in the
	 * background so the home page reflects the removal.
	 */
	public void deleteHomeQuickAccessItem(String url) {
		ContentResolver cr = getContentResolver();
		Bookmarks.removeFromBookmarkBySimilarUrl(QuaraRenBrowserActivity.this, cr, url);

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				ThumbnailStorageManager.syncThumbnailStorage(QuaraRenBrowserActivity.this.getApplicationContext(), false);
				return null;
			}
		}.execute(new Void[] {});
	}
	
	/**
	 * Runs ThumbnailStorageManager.refreshThumbnailData off the UI thread; called from onStart.
	 */
	public void refreshThumbnailData() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				ThumbnailStorageManager.refreshThumbnailData(QuaraRenBrowserActivity.this);
				return null;
			}
		}.execute(new Void[] {});
	}

	/**
	 * Releases foreground-only resources: sensor listener, web view timers, thread priority, menu,
	 * network receiver and cookie sync.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		
		mActivityPaused = true;
		// The sensor listener is registered only while the orientation is locked, so it is removed
		// here and re-added in onResume only if still locked.
		if (mSensorListenerRegistered)
		{
			SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			sensorManager.unregisterListener(mSensorEventListener);
			mSensorListenerRegistered = false;
		}
		
		// pauseTimers is skipped for a destroyed web view.
		if (mTabController != null && 
			mTabController.getCurrentTab() != null &&
			mTabController.getCurrentTab().getWebView() != null &&
			mTabController.getCurrentTab().getWebView().isDestroyed() == false) {
			mTabController.getCurrentTab().getWebView().pauseTimers();
		}
		
		// Restores the normal priority raised to 8 in onResume.
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
		
		mMenuController.hide(false);
		
		// Network broadcasts are not received while paused; onResume registers the receiver again.
		unregisterNetworkState();
		
		CookieSyncManager.getInstance().stopSync();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		mActivityPaused = false;

		refreshNavButtonStatus();

		// Priority 8 lies between Thread.NORM_PRIORITY (5) and Thread.MAX_PRIORITY (10) while the
		// activity is in front.
		Thread.currentThread().setPriority(8);
		
		// Sensor tracking resumes only if the orientation is still locked.
		if(mOriLock)
		{
			if(mSensorListenerRegistered == false)
			{
				SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
				Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
				sensorManager.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
				mSensorListenerRegistered = true;
			}
		}
		if (mTabController != null && 
			mTabController.getCurrentTab() != null &&
			mTabController.getCurrentTab().getWebView() != null) {
			mTabController.getCurrentTab().getWebView().resumeTimers();
		}
		
		registerNetworkState();

		CookieSyncManager.getInstance().startSync();
		QuaraRenMonitoringAgent.getInstance(this).tryPingServer(this, "1-android");
	}
	
	/**
	 * Lets callers request a button refresh through mHandler, so refreshNavButtonStatus runs on
	 * the UI thread.
	 */
	public void postRefreshNavHomeStatusMessage() {
		Message message = mHandler.obtainMessage(REFRESH_NAV_BUTTON_STATUS);
		mHandler.sendMessage(message);
	}
	
	/**
	 * The Handler is created in onPostExecute on the UI thread, so observer notifications reach
	 * onNavigationHomeDataChanged there.
	 */
	private void initializeNavigationHomeDataObserver() {
		mNavigationHomeDataObserver = new BrowserNavigationHomeDataObserver(new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MESSAGE_ID_HOME_DATA_CHANGED) {
					onNavigationHomeDataChanged();
				}
				super.handleMessage(msg);
			}
		});
		// Unregistered in onDestroy if it was created.
		ThumbnailStorageManager.ThumbnailStorageChangeObservable.getInstance().registerObserver(mNavigationHomeDataObserver);		
	}
	
	
	private void onNavigationHomeDataChanged() {
		mTabController.onNavigationHomeDataChanged();
	}
	
	/**
	 * Shows the lock button and (re)starts a timer that hides it after BUTTON_SHOW_TIMER_DELAY;
	 * two rotations 2 s apart keep it visible 3 s after the second.
	 */
	private void showOriLockBtn()
	{
		if(mOriLockBtn != null)
		{
			if(mHideOriBtnTimer != null)
			{
				mHideOriBtnTimer.cancel();
			}
			mHideOriBtnTimer = new Timer();			
			mOriLockBtn.setVisibility(View.VISIBLE);
			TimerTask task = new TimerTask() {
				
				@Override
				public void run() {
					Message message = new Message();
					message.what = QuaraRenBrowserActivity.HIDE_ORI_LOCK_BUTTON;
					mHandler.sendMessage(message);
				}
			};
			// The TimerTask runs on the timer's thread, so hiding goes through mHandler.
			mHideOriBtnTimer.schedule(task, BUTTON_SHOW_TIMER_DELAY);
		}
	}
	
	/**
	 * Rotation is handled in place: the lock button is shown, the tab controller is told the new
	 * orientation, and any open dialog is dismissed and rebuilt from its saved inputs.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Other configuration changes, such as keyboard changes, skip the orientation work but
		// still rebuild the dialogs below.
		if(newConfig.orientation != mCurrentOri)
		{
			showOriLockBtn();

			mCurrentOri = newConfig.orientation;

			if(mTabController != null)
			{
				mTabController.onConfigurationChanged(mCurrentOri);
			}

		}

		// Dismiss the popup if the user has changed orientation.
		if (mPageInfoDialog != null) {
			// Dismissing does not run the cancel listener, so the saved tab and flag survive for
			// the rebuild.
			mPageInfoDialog.dismiss();
			showPageInfo(mPageInfoView, mPageInfoFromShowSSLCertificateOnError);
		}

		if (mSSLCertificateDialog != null) {
			mSSLCertificateDialog.dismiss();
			showSSLCertificate(mSSLCertificateView);
		}
		if (mSSLCertificateOnErrorDialog != null) {
			mSSLCertificateOnErrorDialog.dismiss();
			showSSLCertificateOnError(mSSLCertificateOnErrorTab, mSSLCertificateOnErrorHandler, mSSLCertificateOnErrorError);
		}
		if (mHttpAuthenticationDialog != null) {
			// Need to remember the text that was entered by the user as
			// updateDialogs will reset it.
			String name = ((TextView) mHttpAuthenticationDialog.findViewById(R.id.username_edit)).getText().toString();
			// Entered text and the focused field are read before dismissing so the rebuilt dialog
			// can restore them.
			String password = ((TextView) mHttpAuthenticationDialog.findViewById(R.id.password_edit)).getText().toString();
			// focusId is passed on so showHttpAuthentication can move focus back to the same
			// field.
			int focusId = mHttpAuthenticationDialog.getCurrentFocus().getId();
			mHttpAuthenticationDialog.dismiss();
			showHttpAuthentication(mHttpAuthHandler, null, null, null, name, password, focusId);
		}
	}

	
	/**
	 * Main intents and launches from recents only bring the activity forward; view and search
	 * intents load a URL in the current tab or in a new tab.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		String action = intent.getAction();
		int flags = intent.getFlags();
		// ACTION_MAIN and relaunches from history keep the current tabs untouched.
		if (Intent.ACTION_MAIN.equals(action) ||
		        (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			// just resume this activity
			return;
		}
		
		((SearchManager) getSystemService(Context.SEARCH_SERVICE)).stopSearch();

		// Only view and search actions load anything; other actions go straight to super.
		if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEARCH.equals(action) || MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action) || Intent.ACTION_WEB_SEARCH.equals(action)) {
			if (handleWebSearchIntent(intent)) {
				return;
			}
			UrlData urlData = getUrlDataFromIntent(intent);

			// An intent without a usable URL opens the home page instead.
			if (urlData.isEmpty()) {
				urlData = new UrlData("quararen:home");
			}

			// In case the intent was created from another app, find out if it was created by the Browser search dialog.
			String appId = intent.getStringExtra(Browser.EXTRA_APPLICATION_ID);
			// Same-package requests, and intents that did not bring an existing task to front,
			// reuse the current tab; others open a new tab tagged with the caller's id.
			if (getPackageName().equals(appId) || (flags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == 0) {
				// about:debug dumps the current web view instead of loading a page.
				if (!urlData.isEmpty() && urlData.mUrl.startsWith("about:debug")) {
					mTabController.getCurrentTab().getWebView().debugDump();
					return;
				} else {
					loadUrlDataIn(urlData);
				}
			} else {
				// The new tab remembers the calling application, so when its history runs out the
				// back key sends the task to the back rather than closing the tab.
				Tab tab = addTab(false);
				if (tab == null) {
					return;
				}
				tab.setCallingApplicationId(appId);
				loadUrlDataIn(urlData);
			}
		}
		super.onNewIntent(intent);
	}

	
	/**
	 * Tab state is saved only after the layout has created the tab controller.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (mTabController != null) {
			mTabController.onSaveState(outState);
		}
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (mTabController != null) {
			mTabController.onRestoreState(savedInstanceState);
		}
	}

	
	/**
	 * Clears the cache if configured, releases callbacks, observers, icon database, thumbnails and
	 * tabs, then releases the process lock and the receivers.
	 */
	@Override
	protected void onDestroy() {
		Log.v(LOG_TAG, "BrowserActivity.onDestroy: this=" + this);
		super.onDestroy();

		// The preference is read through the application context with a default of false.
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean clearCacheBeforeExit = p.getBoolean(BrowserSettings.Keys.PREF_AUTO_CLEAR_CACHE_EXIT.name, false);
		if (clearCacheBeforeExit) {
			BrowserSettings.getInstance().clearCache(this);
		}
		// Only this exact class turns night mode off; subclasses leave it as it is.
		if (this.getClass().equals(QuaraRenBrowserActivity.class))
		{
			BrowserSettings.getInstance().setIsInNightMode(false);
		}
		// A pending file chooser is answered with null so the web page is not left waiting for a
		// file.
		if (mUploadMessage != null) {
			// Intent was null, we're shutting down and not interested in opening
			// the file
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
				ValueCallbackHelper.onReceiveValue(mUploadMessage, null);
			}
			mUploadMessage = null;
		}
		if (mNavigationHomeDataObserver != null) {
			ThumbnailStorageManager.ThumbnailStorageChangeObservable.getInstance().unregisterObserver(mNavigationHomeDataObserver);
		}
		WebIconDatabase.getInstance().close();
		ThumbnailStorageManager.purgeThumbnailStorage(QuaraRenBrowserActivity.this);
		if (mTabController != null) {
			for(int i=0; i<mTabController.getTabCount(); i++) {
				Tab tab = mTabController.getTabAt(i);
				mSettings.deleteObserver(tab.getWebView());
			}
			mTabController.destroy();
		}
		// Without cache clearing the lock is released now; with it, RELEASE_PROCESS_LOCK releases
		// it 15 000 ms later.
		if (clearCacheBeforeExit == false) {
			LauncherUtil.ProcessAliveLock.getInstance().release(this.getClass().getName());
		} else {
			Message msg = mHandler.obtainMessage();
			msg.what = RELEASE_PROCESS_LOCK;
			mHandler.sendMessageDelayed(msg, EXIT_DELAY_FOR_CLEAR_CACHE);
		}
		// Pairs with the FROYO-gated registration in initializePackageInstallationEventHooker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			unregisterReceiver(mPackageInstallationReceiver);
		}
		if(Build.VERSION.SDK_INT >= 5) {
			this.mSystemAllowGeolocationOrigins.stop();
			this.mSystemAllowGeolocationOrigins = null;
		}
	}

	
	/**
	 * Forwards low memory to the tab controller; before the layout exists it does nothing.
	 */
	@Override
	public void onLowMemory() {
		if (mTabController != null) {
			mTabController.onLowMemory();
		}
	}

	
	/**
	 * Back goes to onBackKeyDown, menu opens the main menu, and any other key hides the menu and
	 * goes to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				ret = onBackKeyDown();
				break;
			case KeyEvent.KEYCODE_MENU:
				// The menu is ignored while the welcome page covers the screen.
				if(findViewById(R.id.LinearLayoutLoading).getVisibility() == View.VISIBLE)
				{
					return false;
				}
				// Saved so switchToPreviousScreenMode can return to it after the menu.
				preScreenMode = screenMode;
				// In full screen, or with the status bar always hidden, the title and status bar
				// are brought back first so the menu has room.
				if(screenMode == FULL_SCREEN_MODE ||
						mSettings.getHideStatusBarAlways() == true)
				{
					switchScreenMode(NO_AUTO_TITLE_SCREEN_MODE, false);
				}
				ret = mMenuController.onMenuKeyDown();
				break;
			default:
				// hide(false) is also called on every other key press.
				mMenuController.hide(false);
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	/**
	 * Handles the back key. Returns true if the key was consumed.
	 */
	private boolean onBackKeyDown() {
		// do/while(false) lets each handled case break out to return true; only falling through
		// all checks, or having no current tab, reaches return false.
		do {
			{
				if (mMenuController != null && mMenuController.hide(true)) {
					break;
				}	
			}
			if (mTabController != null && mTabController.getCurrentTab() != null) {
				Tab cTab = mTabController.getCurrentTab();
				QuaraRenWebViewCore webview = cTab.getWebView();
				// The order sets priority: menu, text selection, custom view, title modes, sub
				// window, history, calling app, extra tabs, and finally the exit dialog.
				if (webview != null && webview.isTextSelectionMode()) {
					cTab.endTextSelection();
					break;
				} else if (mCustomView != null) {
					getCustomViewApiWrapper().onHideCustomView();
					break;
				} else if (mTitleView != null && mFakeTitleView != null) {
					// Title modes 1, 2 and 5 drop back to 0, and mode 4 drops back to 3, on both
					// title views.
					int titleMode = mTitleView.getMode();
					int fakeTitleMode = mFakeTitleView.getMode();
					if (titleMode == 1 || 
						fakeTitleMode == 1 ||
						titleMode == 2 ||
						fakeTitleMode == 2 ||
						titleMode == 5 ||
						fakeTitleMode == 5) {
						mTitleView.switchMode(0);
						mFakeTitleView.switchMode(0);
						break;
					} else if (titleMode == 4 || fakeTitleMode == 4) {
						mTitleView.switchMode(3);	
						mFakeTitleView.switchMode(3);
						break;
					} else if (cTab.hasSubWindow()) {
						dismissSubWindow(cTab);
						break;
					} else if (cTab.canGoBack()) {
						cTab.goBack();
						setBackForwardButtonVisibility();
						break;
					} else if (cTab.isCalledFromOtherApp()) {
						cTab.setCallingApplicationId(getPackageName());
						moveTaskToBack(true);
						break;
					} else if (mTabController.getTabCount() > 1)
					{
						// With more than one tab the current one is closed; with a single tab the
						// exit dialog is shown instead.
						removeTab(cTab);
						break;
					} else {
						MainMenuController.showAlertDialogBeforeExiting(this);
						break;
					}
				}
			}
			// Reached only when there is no tab controller, no current tab, or either title view
			// is null.
			return false;
		} while (false);

		return true;
	}

	/**
	 * Only outside normal mode are back and forward shown or hidden from the tab's history.
	 */
	private void setBackForwardButtonVisibility()
	{
		if(screenMode != NORMAL_SCREEN_MODE)
		{
			mBackBtn.setVisibility(mTabController.getCurrentTab().canGoBack() ? View.VISIBLE : View.GONE);
			mForwardBtn.setVisibility(mTabController.getCurrentTab().canGoForward() ? View.VISIBLE : View.GONE);
		}
	}

	
	/**
	 * Reads the touch icon URL through a declared-method call by reflection on the current web
	 * view.
	 */
	private String getWebViewTouchIconUrl()	{
		return (String) ReflectUtil.invokeDeclaredMethod(ReflectUtil.LogFlag.LogError, WebView.class, "getTouchIconUrl", null, mTabController.getCurrentTab().getWebView());
	}
	
	
	/**
	 * Hands the page to AddBookmarkActivity with title, URL, tag, XPath, touch icon URL and a
	 * screenshot; the activity does the saving.
	 */
	public void doAddBookmark(String tag, String xpath) {
		Intent i = new Intent(Intent.ACTION_INSERT, BrowserHistoryDataProvider.HISTORY_URI);
        i.setClassName(this, AddBookmarkActivity.class.getName());
        i.putExtra("title", mTabController.getCurrentTab().getTitle());
        i.putExtra("url", mTabController.getCurrentTab().getLoadedUrl());
        i.putExtra("tag", tag);
        i.putExtra("xpath", xpath);
        
        String touchIconUrl = getWebViewTouchIconUrl();
        Log.d(LOG_TAG, "touch icon url: " + touchIconUrl);
        i.putExtra("touch_icon_url", touchIconUrl);

        // If the screenshot runs out of memory the error is logged and the bookmark is opened
        // without a thumbnail.
        Bitmap thumbnail = null;
        try {
			thumbnail = QuaraRenWebViewUtils.createScreenshot(this, mTabController.getCurrentTab().getWebView());
			i.putExtra("thumbnail", thumbnail);
        } catch (OutOfMemoryError e) {
        	Log.e(LOG_TAG, "error", e);
        }


        startActivity(i);
	}

	
	/**
	 * Saves a bookmark for a link at once, using the current web view's mode, and starts a
	 * background download of the touch icon when one is known.
	 */
	public void doAddBookmarkWithTitleUrl(String title, String url) {
		int mode = mTabController.getCurrentTab().getWebView().getMode();
		String touchIconUrl = getWebViewTouchIconUrl();
		Log.d(LOG_TAG, "touch icon url: " + touchIconUrl);
		long id = Bookmarks.addBookmark(QuaraRenBrowserActivity.this,
				getContentResolver(), url, title, null, null, true, mode);
		mTabController.getCurrentTab().getWebView().onBookmarkAdded(id);
		// With no touch icon URL the bookmark is saved without one.
		if (touchIconUrl != null) {
			DownloadTouchIcon downloadTouchIcon = new DownloadTouchIcon(getContentResolver(), url);
			downloadTouchIcon.execute(touchIconUrl);
		}
	}

	
	/**
	 * Saves the current page with a screenshot thumbnail and optional touch icon, then creates a
	 * home screen shortcut with the favicon when asked.
	 */
	public void doAddBookmark(boolean bNeedAddDesktopShortcut) {
		String title = mTabController.getCurrentTab().getTitle();
		String url = mTabController.getCurrentTab().getLoadedUrl();
		int mode = mTabController.getCurrentTab().getWebView().getMode();
		String touchIconUrl = getWebViewTouchIconUrl();
		Log.d(LOG_TAG, "touch icon url: " + touchIconUrl);

		Bitmap thumbnail = QuaraRenWebViewUtils.createScreenshot(this, mTabController.getCurrentTab().getWebView());
		long id = Bookmarks.addBookmark(QuaraRenBrowserActivity.this, getContentResolver(), url, title, thumbnail, null, true, mode);
		mTabController.getCurrentTab().getWebView().onBookmarkAdded(id);
		if (touchIconUrl != null) {
			DownloadTouchIcon downloadTouchIcon = new DownloadTouchIcon(getContentResolver(), url);
			downloadTouchIcon.execute(touchIconUrl);
		}
		// The shortcut uses the page favicon, which may be null.
		if (bNeedAddDesktopShortcut) {
			Bitmap favIcon = mTabController.getCurrentTab().getWebView().getFavicon();
			QuaraRenWebViewUtils.createDesktopShortcut(QuaraRenBrowserActivity.this, url, title, null, favIcon);
		}
	}

	
	public void doRemoveBookmark(String url) {
		Bookmarks.removeFromBookmarkByUrl(QuaraRenBrowserActivity.this, getContentResolver(), url);
	}
	
	
	public void updateBookmark(long id, String url, String title) {
		Bookmarks.updateUrlAndTitleById(QuaraRenBrowserActivity.this, id, getContentResolver(), url, title);
	}


	/**
	 * Toggles: from full screen or SHOW_BOTTOM_SCREEN_MODE it goes to title mode, from any other
	 * mode to full screen.
	 */
	private void onFullScreenModeButtonClick() {
		if(screenMode != FULL_SCREEN_MODE &&
				screenMode != SHOW_BOTTOM_SCREEN_MODE)
		{
			switchScreenMode(FULL_SCREEN_MODE, false);
		}
		else {
			switchScreenMode(TITLE_SCREEN_MODE, false);
		}
	}


	/**
	 * Wires the bottom bar buttons; each acts on the tab current at the time of the click.
	 */
	private void registerNavButtonEvents() {
		mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mTabController.getCurrentTab().goBack();
				setBackForwardButtonVisibility();
			}
		});
		
		mForwardBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mTabController.getCurrentTab().goForward();
				setBackForwardButtonVisibility();
			}
		});
		
		mFullScreenBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				onFullScreenModeButtonClick();
			}
		});
		
		mLoadingFullScreenBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFullScreenModeButtonClick();
			}
		});
		
		// The music provider for the current URL, possibly empty, is passed to the music activity.
		mMusicBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent musicCenterIntent = new Intent(QuaraRenBrowserActivity.this, OnlineMusicActivityWithBangdan.class);
				String provider = MusicInfoCenter.isSupportedMusicWebSite(mTabController.getCurrentTab().getLoadedUrl());
				musicCenterIntent.putExtra("browser/OnlineMusicActivity/provider", provider);
				startActivity(musicCenterIntent);
			}
		});
		
		// Adds the feed found in the page, or re-enables it if known but disabled, on a background
		// thread, with a toast before and after.
		mRssBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				final RSSFeed feed = mTabController.getCurrentTab().getWebView().getInlineRssFeed();
				if (feed != null && !TextUtils.isEmpty(feed.getUrl())) {
					Toast.makeText(QuaraRenBrowserActivity.this, R.string.rss_feed_add_in_progress, Toast.LENGTH_SHORT).show();
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								// Looks the feed up by URL; a new feed gets type 0 and is marked
								// custom unless it matches a built-in feed, whose title then
								// replaces the page's title.
								RSSFeed oldfeed = RSSDatabaseHelper.getFeed(QuaraRenBrowserActivity.this, feed.getUrl(), false);
								if (oldfeed == null) {
									RSSFeed newFeed = new RSSFeed();
									newFeed.setUrl(feed.getUrl());
									newFeed.enable();
									newFeed.setTitle(feed.getTitle());
									newFeed.setType(0);
									newFeed.setImage(feed.getImage());
									HashMap<String, String> builtinFeed = RSSUtil.getQuararenBuiltinFeedInfo(QuaraRenBrowserActivity.this
											.getApplicationContext(), feed.getUrl());
									if (builtinFeed != null) {
										newFeed.setFlag(RSSFeed.Flag.IS_CUSTOM_FEED, false);
										newFeed.setTitle(builtinFeed.get("title"));
									} else {
										newFeed.setFlag(RSSFeed.Flag.IS_CUSTOM_FEED, true);
									}
									RSSDatabaseHelper.addFeed(QuaraRenBrowserActivity.this, newFeed);
									// Clearing the last refresh time makes the scheduler treat the
									// new feed as due for refresh.
									RssFeedsRefreshScheduler.clearLastRefreshTime(QuaraRenBrowserActivity.this);
								} else if (!oldfeed.isEnabled()) {
									// An enabled feed already present needs no change, and the
									// task still reports success.
									oldfeed.enable();
									RSSDatabaseHelper.updateFeed(QuaraRenBrowserActivity.this.getApplicationContext(), oldfeed.getId(),
											RSSDatabaseHelper.getContentValues(oldfeed), oldfeed.getItems());
								}
							} catch (SQLiteException e) {
								Log.e(LOG_TAG, "error", e);
								return false;
							}
							// Only an SQLiteException is turned into false and the failure toast.
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							super.onPostExecute(result);
							if (result) {
								Toast.makeText(QuaraRenBrowserActivity.this, R.string.rss_feed_add_successful_verbose, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(QuaraRenBrowserActivity.this, R.string.rss_feed_add_failed, Toast.LENGTH_SHORT).show();
							}
						}
					}.execute();
				}
			}

		});

		// Emails a screenshot of the page with the URL formatted into the body; nothing happens if
		// the screenshot file could not be written.
		mFeedbackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String fileName = QuaraRenWebViewUtils.createScreenshotToFile(QuaraRenBrowserActivity.this, mTabController.getCurrentTab().getWebView());
				if (!TextUtils.isEmpty(fileName)) {
					Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.email_subject));
					intent.putExtra(Intent.EXTRA_EMAIL, FEEDBACK_EMAILS);
					intent.putExtra(Intent.EXTRA_TEXT, String.format(getResources().getString(R.string.email_body),
							mTabController.getCurrentTab().getLoadedUrl()));
					intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
					intent.setType("image/jpg");
					startActivity(Intent.createChooser(intent, null));
				}
			}
		});

		// Locks the orientation to the current one and starts sensor tracking, or unlocks it and
		// stops tracking; the icon shows the action the next click will take.
		mOriLockBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mOriLock == false)
				{
					// 锁定横竖屏
					if (mCurrentOri == Configuration.ORIENTATION_LANDSCAPE) {
						QuaraRenBrowserActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					} else {
						QuaraRenBrowserActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					mOriLock = true;
					mOriLockBtn.setBackgroundResource(R.drawable.browser_unlock_ori);
					// Sensor tracking lets BrowserSensorEventListener show the button again when
					// the device is physically turned while locked.
					if (mSensorListenerRegistered == false)
					{
						SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
						Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
						sensorManager.registerListener(mSensorEventListener, sensor, SensorManager.SENSOR_DELAY_UI);
						mSensorListenerRegistered = true;
					}
				}
				else
				{
					// 解锁横竖屏
					QuaraRenBrowserActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					mOriLockBtn.setBackgroundResource(R.drawable.browser_lock_ori);
					mOriLock = false;
					if (mSensorListenerRegistered)
					{
						SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
						sensorManager.unregisterListener(mSensorEventListener);
						mSensorListenerRegistered = false;
					}
				}
			}
		});

		// Shares the current URL unless it is empty.
		mHouHouBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				String url = mTabController.getCurrentTab().getLoadedUrl();
				if (!TextUtils.isEmpty(url)) {
					String title = mTabController.getCurrentTab().getTitle();
					sharePage(QuaraRenBrowserActivity.this, title, url);
				}
			}
		});
		
		// Toggles the web view mode named by mFuncBtnType and switches the button to the matching
		// _On or _Off state.
		mFuncBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The web view's current mode decides the direction: already in the mode means
				// turn it off.
				int newMode = mTabController.getCurrentTab().getWebView().getMode();
				switch (mFuncBtnType) {
				case ReadingMode_On:
				case ReadingMode_Off:
					// mode 1: reading mode
					if (newMode == 1) {
						mTabController.getCurrentTab().getWebView().showReadingMode(false);
						setFuncButtonType(FuncButtonTypeEnum.ReadingMode_Off);
					} else {
						mTabController.getCurrentTab().getWebView().showReadingMode(true);
						setFuncButtonType(FuncButtonTypeEnum.ReadingMode_On);
					}
					break;
				case ForumMode_Off:
				case ForumMode_On:
					// mode 3: forum mode
					if (newMode == 3) {
						mTabController.getCurrentTab().getWebView().showForumMode(false);
						setFuncButtonType(FuncButtonTypeEnum.ForumMode_Off);
					} else {
						mTabController.getCurrentTab().getWebView().showForumMode(true);
						setFuncButtonType(FuncButtonTypeEnum.ForumMode_On);
					}
					break;
				// Simple mode can only be turned off here: the setting is cleared, the page
				// reloaded and the button hidden.
				case SimpleMode_On: {
					// mode 5: simple mode
					if (newMode == 5) {
						mSettings.setSimpleModeOff(QuaraRenBrowserActivity.this);
						mTabController.getCurrentTab().getWebView().reload();
						setFuncButtonType(FuncButtonTypeEnum.FuncButton_none);
					}
					break;
				}
				default:
					break;
				}
			}
		});
	}
	
	
	public void gotoNavigationHomePage(Tab thisTab) {
		// With a single tab the configured home page is loaded; additional tabs open quararen:home.
		if (mTabController.getTabCount() == 1) {
			mTabController.getCurrentTab().doNavigation(mSettings.getHomePage());
		} else {
			mTabController.getCurrentTab().doNavigation("quararen:home");
		}
	}

	/**
	 * Takes the URL from the data of a view intent or from the QUERY extra of a search intent and
	 * passes it on with the search app data.
	 */
	private boolean handleWebSearchIntent(Intent intent) {
		if (intent == null)
		{
			return false;
		}
		String url = null;
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action))
		{
			Uri data = intent.getData();
			if (data != null)
			{
				url = data.toString();
			}
		} else if (Intent.ACTION_SEARCH.equals(action) || MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action) || Intent.ACTION_WEB_SEARCH.equals(action))
		{
			url = intent.getStringExtra(SearchManager.QUERY);
		}
		
		return handleWebSearchRequest(url, intent.getBundleExtra(SearchManager.APP_DATA), intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
	}

	private boolean handleWebSearchRequest(String inUrl, Bundle appData, String extraData)
	{
		if (inUrl != null ) {
			String url = fixUrl(inUrl).trim();
			
			if (!PatternsInternal.WEB_URL.matcher(url).matches()
					&& !PatternsInternal.ACCEPTED_URI_SCHEMA.matcher(url).matches()
					&& parseUrlShortcut(url) == Consts.SHORTCUT_INVALID) {
				// plain search terms are left to the regular intent handling
			}
		}
		
		return false;
	}
	
	/**
	 * Loads UrlData into the current tab.
	 * 
	 * @param data
	 *            UrlData for the tab.
	 */
	private void loadUrlDataIn(UrlData data) {
		// The address bar is updated before navigation starts.
		updateUrl(data.mUrl);
		if (data.mMode != -1) {
			mTabController.getCurrentTab().doNavigationWithSuggestedMode(data.mUrl, data.mMode);
			if (data.mMode == 1) {	// reading mode: set the reading mode controller's bookmark db id
				mTabController.getCurrentTab().getWebView().getReadingModeController().setBookmarkDBId(data.mId);
			}
		} else {
			mTabController.getCurrentTab().doNavigation(data.mUrl);
		}
	}

	
	/**
	 * Load UrlData from a view intent.
	 * 
	 * @param intent
	 *            The view intent.
	 */
	private UrlData getUrlDataFromIntent(Intent intent) {
		// Defaults: empty URL, mode and id -1, no headers; the empty URL makes the result report
		// isEmpty.
		String url = "";
		int mode = -1;
		int defaultMode = -1;
		long id = -1;
		Map<String, String> headers = null;
		if (intent != null) {
			final String action = intent.getAction();
			if (Intent.ACTION_VIEW.equals(action))
			{
				// smartUrlFilter returns null for an intent with no data, and a null URL also
				// counts as empty.
				url = smartUrlFilter(intent.getData());
				mode = defaultMode;
				mode = intent.getIntExtra("mode", defaultMode);
				id = intent.getLongExtra("id", -1);
				if (url != null && url.startsWith("content:"))
				{
					String mimeType = intent.resolveType(QuaraRenBrowserActivity.this.getContentResolver());
					if (mimeType != null)
					{
						url += "?" + mimeType;
					}
				}
				// Extra HTTP headers are collected only for URLs starting with "http", which
				// covers https too.
				if (url != null && url.startsWith("http"))
				{
					// Extract http headers
					Bundle pairs = intent.getBundleExtra(Browser.EXTRA_HEADERS);
					if (pairs != null && !pairs.isEmpty()) {
						headers = new HashMap<String, String>();
						for (String key : pairs.keySet()) {
							headers.put(key, pairs.getString(key));
						}
					}
				}
				
				// Mapped QuaraRen protocol URLs are returned without the extra HTTP headers.
				String mappedRealUrl = QuaraRenProtocolUrlMapper.getMappedRealUrl(url);
				// A URL with a mapped real URL keeps its mode and id but drops the headers.
				if(!TextUtils.isEmpty(mappedRealUrl))
				{
					return new UrlData(url, mode, id);
				}

				return new UrlData(url, headers, mode, id);
			}
			else if (Intent.ACTION_SEARCH.equals(action) || MediaStore.INTENT_ACTION_MEDIA_SEARCH.equals(action)	|| Intent.ACTION_WEB_SEARCH.equals(action)) {
				
				// For search intents the query is first checked against the protocol mapper,
				// before any filtering.
				String queryurl = intent.getStringExtra(SearchManager.QUERY);
				String mappedRealUrl = QuaraRenProtocolUrlMapper.getMappedRealUrl(queryurl);
				
				if(!TextUtils.isEmpty(mappedRealUrl))
				{
					// When the query maps to a QuaraRen protocol URL, url is still "" here, so the
					// returned UrlData is empty. onNewIntent then loads quararen:home.
					return new UrlData(url, headers);
				}
				
				// The intent's data string wins over the query when both are present.
				url = intent.getDataString();
				if (TextUtils.isEmpty(url))
					url = queryurl;
				if (url != null) {
					// fixUrl repairs the scheme and smartUrlFilter turns the text into a URL or a
					// search URL.
					url = smartUrlFilter(fixUrl(url));
					final ContentResolver cr = QuaraRenBrowserActivity.this.getContentResolver();
					
					// Stays 0 when there is no tab or web view yet; the NullPointerException is
					// caught and logged.
					int visitMode = 0;
					try
					{
						visitMode = QuaraRenBrowserActivity.this.mTabController.getCurrentTab().getWebView().getMode();
					} catch (NullPointerException e) {
						Log.e(LOG_TAG, "", e);
					}
					
					final String visitUrl;
					// in reading mode the loaded url is recorded
					if (visitMode == 1 && QuaraRenBrowserActivity.this.mTabController.getCurrentTab().getLoadedUrl() != null)
					{
						visitUrl = mTabController.getCurrentTab().getLoadedUrl();
					} else {
						visitUrl = url;
					}
					// Copied into a final variable so the background task can use it.
					final int visitModeCopy = visitMode;
					AsyncTask<Void, Void, Void> historyTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... unused) {
							BrowserBookmarksAdapter.updateVisitedHistory(QuaraRenBrowserActivity.this, cr, visitUrl, null,
									false, visitModeCopy);
							return null;
						}
					};

					historyTask.execute(new Void[] {});
					
					// Rewrites the source tag of suggested searches: with app data source
					// "browser-key", "&source=android-browser-suggest&" becomes
					// "&source=android-browser-key&".
					String searchSource = "&source=android-browser-suggest&";
					if (url.contains(searchSource)) {
						String source = null;
						Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
						if (appData != null) {
							source = appData.getString(Consts.SEARCH_SOURCE);
						}
						// A missing source becomes "unknown".
						if (TextUtils.isEmpty(source)) {
							source = Consts.GOOGLE_SEARCH_SOURCE_UNKNOWN;
						}
						searchSource = "&source=android-" + source + "&";
						url = url.replace("&source=android-browser-suggest&", searchSource);
					}
				}
			}

		}
		return new UrlData(url, headers, mode, id);
	}

	/**
	 * Same repair and filtering as for search intents, but a suggested search is retagged as
	 * typed: "&source=android-browser-suggest&" becomes "&source=android-browser-type&".
	 */
	public static String fixUserTypedUrl(String url) {
		url = smartUrlFilter(fixUrl(url));
		String searchSource = "&source=android-browser-suggest&";
		if (url.contains(searchSource)) {
			searchSource = "&source=android-browser-type&";
			url = url.replace("&source=android-browser-suggest&", searchSource);
		}
		
		return url;
	}
	
	static String fixUrl(String inUrl) {
		// FIXME: Converting the scheme to lower case uses the default locale,
		// which may not work elsewhere.
		int colon = inUrl.indexOf(':');
		// Lowercasing happens only when every character before the first colon is a letter and at
		// least one is uppercase; "a1:b" is left alone, and without a colon the loop does not run.
		boolean allLower = true;
		// The check runs while walking the scheme, and the rewrite happens on its last letter.
		for (int index = 0; index < colon; index++) {
			char ch = inUrl.charAt(index);
			if (!Character.isLetter(ch)) {
				break;
			}
			allLower &= Character.isLowerCase(ch);
			// Only the part before the colon is lowercased; the rest keeps its case.
			if (index == colon - 1 && !allLower) {
				inUrl = inUrl.substring(0, colon).toLowerCase()	+ inUrl.substring(colon);
			}
		}
		// Well-formed http and https URLs return here unchanged.
		if (inUrl.startsWith("http://") || inUrl.startsWith("https://")) {
			return inUrl;
		}
		// A single slash gets a second one; no slash gets "//" after the colon. Both replaceFirst
		// patterns contain no regex metacharacters.
		if (inUrl.startsWith("http:") || inUrl.startsWith("https:")) {
			if (inUrl.startsWith("http:/") || inUrl.startsWith("https:/")) {
				inUrl = inUrl.replaceFirst("/", "//");
			} else {
				inUrl = inUrl.replaceFirst(":", "://");
			}
		}
		return inUrl;
	}

	/**
	 * Null-safe entry point: a null Uri gives a null result.
	 */
	private static String smartUrlFilter(Uri inUri) {
		String returnString = null;
		if (inUri != null) {
			returnString = smartUrlFilter(inUri.toString());
		}
		return returnString;
	}

	/**
	 * Turns typed text into a URL: accepted schemes are normalized, shortcuts such as "w term"
	 * fill a template, bare web addresses get a scheme, and anything else becomes a search with
	 * the default engine.
	 */
	private static String smartUrlFilter(String url) {
		String inUrl = url.trim();
		boolean hasSpace = inUrl.indexOf(' ') != -1;

		// Group 1 is the scheme and group 2 the rest; only the scheme is lowercased, and spaces
		// become %20.
		Matcher matcher = PatternsInternal.ACCEPTED_URI_SCHEMA.matcher(inUrl);
		if (matcher.matches()) {
			String scheme = matcher.group(1);
			String lcScheme = scheme.toLowerCase();
			if (!lcScheme.equals(scheme)) {
				inUrl = lcScheme + matcher.group(2);
			}
			if (hasSpace) {
				inUrl = inUrl.replace(" ", "%20");
			}
			return inUrl;
		}
		// Text with spaces is a shortcut only if parseUrlShortcut recognizes its first two
		// characters; otherwise it falls through to a search.
		if (hasSpace) {
			int shortcutType = parseUrlShortcut(inUrl);
			if (shortcutType != Consts.SHORTCUT_INVALID) {
				// substring(2) drops the letter and the space: "w android" searches for "android"
				// via the QuickSearch_W template.
				String query = inUrl.substring(2);
				switch (shortcutType) {
				case Consts.SHORTCUT_GOOGLE_SEARCH:
					inUrl = URLUtil.composeSearchUrl(query,
							Consts.QuickSearch_G, Consts.QUERY_PLACE_HOLDER);
					break;
				case Consts.SHORTCUT_WIKIPEDIA_SEARCH:
					inUrl = URLUtil.composeSearchUrl(query,
							Consts.QuickSearch_W, Consts.QUERY_PLACE_HOLDER);
					break;
				case Consts.SHORTCUT_DICTIONARY_SEARCH:
					inUrl = URLUtil.composeSearchUrl(query,
							Consts.QuickSearch_D, Consts.QUERY_PLACE_HOLDER);
					break;
				case Consts.SHORTCUT_GOOGLE_MOBILE_LOCAL_SEARCH:
					inUrl = URLUtil.composeSearchUrl(query,
							Consts.QuickSearch_L, Consts.QUERY_PLACE_HOLDER);
					break;
				}
	            return inUrl;
			}
		} else {
			// Text without spaces that matches WEB_URL gets a guessed scheme from
			// URLUtil.guessUrl.
			if (PatternsInternal.WEB_URL.matcher(inUrl).matches()) {
				inUrl = URLUtil.guessUrl(inUrl);
				return inUrl;
			}
		}
		
		// Engine ids 0, 2 and 3 go through QuaraRenUrlDataProvider. Any other id, including 1, falls
		// back to the Google quick-search template.
		if(BrowserSettings.getInstance().getDefaultSearchEngine() == 0)
		{
			// Engine ids 0, 2 and 3 build their search URL through QuaraRenUrlDataProvider.
			inUrl = QuaraRenUrlDataProvider.getSearchUrl(0, inUrl);
		}else if(BrowserSettings.getInstance().getDefaultSearchEngine() == 2)
		{
			inUrl = QuaraRenUrlDataProvider.getSearchUrl(2, inUrl);
		}else if(BrowserSettings.getInstance().getDefaultSearchEngine() == 3)
		{
			inUrl = QuaraRenUrlDataProvider.getSearchUrl(3, inUrl);
		}else{
			inUrl = URLUtil.composeSearchUrl(inUrl, Consts.QuickSearch_G, Consts.QUERY_PLACE_HOLDER); 
		}
		
		return inUrl;
	}

	/**
	 * Recognizes a one-letter shortcut followed by a space; the result is one of the SHORTCUT_ ids
	 * in Consts, or SHORTCUT_INVALID.
	 */
	private static int parseUrlShortcut(String url) {
		if (url == null)
		{
			return Consts.SHORTCUT_INVALID;
		}
		
		// Needs at least three characters: "g" followed by a space alone is invalid, "g x" is a
		// search, and any letter other than g, l, w or d is invalid.
		if (url.length() > 2 && (url.charAt(1) == ' ')) {
			switch (url.charAt(0)) {
			case 'g':
				return Consts.SHORTCUT_GOOGLE_SEARCH;
			case 'l':
				return Consts.SHORTCUT_GOOGLE_MOBILE_LOCAL_SEARCH;
			case 'w':
				return Consts.SHORTCUT_WIKIPEDIA_SEARCH;
			case 'd':
				return Consts.SHORTCUT_DICTIONARY_SEARCH;
			}
		}
		return Consts.SHORTCUT_INVALID;
	}
	
	// -------------------------------------------------------------------------
	// TabControl handling code
	// -------------------------------------------------------------------------

	public Tab addTab(boolean fromHomePage) {
		// Times the default tab creation (from the home page, switched to) and logs the duration
		// in ms.
		long start = new Date().getTime();
		Tab ret = addTab(fromHomePage, (Tab) null); 
		long end = new Date().getTime();
		Log.d(LOG_TAG, "adding a new tab takes time (in ms): " + (end - start));
		return ret;
	}
	
	/**
	 * No parent tab, buffered home page allowed, switching optional.
	 */
	public Tab addTab(boolean fromHomePage, boolean needSwitchToTab) {
		return addTab(fromHomePage, null, needSwitchToTab, true);
	}

	/**
	 * Always switches to the new tab and allows the buffered home page.
	 */
	public Tab addTab(boolean fromHomePage, Tab parentTab) {
		return addTab(fromHomePage, parentTab, true, true);
	}

	/**
	 * Same as addTab(fromHomePage, parentTab) except the tab does not use the buffered home page.
	 */
	public Tab addTabNoBuffer(boolean fromHomePage, Tab parentTab) {
		return addTab(fromHomePage, parentTab, true, false);
	}

	/**
	 * Creates a tab, subscribes its web view to settings changes and applies them right away,
	 * reapplies the orientation lock, initializes it and optionally switches to it.
	 */
	public Tab addTab(boolean fromHomePage, Tab parentTab, boolean needSwitchToTab, boolean useBufferedHomePage) {
		// Returns null before initWebViewLayout has created the tab controller; callers such as
		// onNewIntent check for it.
		if (mTabController == null) {
			return null; 
		} else { 
			Tab t = mTabController.addTab(fromHomePage, parentTab, needSwitchToTab, useBufferedHomePage);
			
			// addObserver returns the observer, so update can push the current settings into the
			// new web view immediately.
			mSettings.addObserver(t.getWebView()).update(mSettings, null);
			
			// Each new tab locks the requested orientation again from mCurrentOri.
			if (mOriLock == true) {
				// 锁定横竖屏
				if (mCurrentOri == Configuration.ORIENTATION_LANDSCAPE) {
					QuaraRenBrowserActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					QuaraRenBrowserActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
			
			// initWebView clears the history and, for home-page tabs, starts loading the home
			// page.
			initWebView(t, fromHomePage);
			if (needSwitchToTab) {
				switchToTab(t);
			}
			return t;
		}
	 }

	/**
	 * The web view stops observing settings before the controller removes the tab.
	 */
	public void removeTab(Tab t) {
		mSettings.deleteObserver(t.getWebView());
		mTabController.removeTab(t);
	 }
	
	/**
	 * Makes the tab current, cancels any pending timed screen mode, forces normal mode for the
	 * home page and full screen for the sites page, then refreshes the title, URL, lock icon and
	 * buttons.
	 */
	public void switchToTab(Tab tab) {
		mTabController.switchToTab(tab);
		initTitleView();

		// Since screenMode equals itself, switchScreenMode returns at once and only the timer
		// cancel takes effect.
		stopTimer(screenMode);
		// The home page forces normal mode and the sites page forces fullscreen. Both the asset
		// file and the quararen: alias are matched, ignoring case.
		if(!TextUtils.isEmpty(mTabController.getCurrentTab().getLoadedUrl()))
		{
			// The home page is recognized by its asset path or its quararen: alias, ignoring case.
			if(mTabController.getCurrentTab().getLoadedUrl().equalsIgnoreCase("file:///android_asset/mindex.html") ||
					mTabController.getCurrentTab().getLoadedUrl().equalsIgnoreCase("quararen:home"))
			{
				switchScreenMode(NORMAL_SCREEN_MODE, false);
			}
		}
		
		// Checked separately, so only one of the two forced modes can apply to a given URL.
		if(!TextUtils.isEmpty(mTabController.getCurrentTab().getLoadedUrl()))
		{
			if(mTabController.getCurrentTab().getLoadedUrl().equalsIgnoreCase("file:///android_asset/navigationHome.html")
					|| mTabController.getCurrentTab().getLoadedUrl().equalsIgnoreCase("quararen:sites"))
			{
				switchScreenMode(FULL_SCREEN_MODE, false);
			}
		}
		
		// Title views are refreshed after the forced mode so they show the new tab's data.
		updateUrl(mTabController.getCurrentTab().getLoadedUrl());
		updateTitle(mTabController.getCurrentTab());
		updateUrlTitle(tab);
		this.updateLockIconToLatest();
		
		refreshNavButtonStatus();
	}

	/**
	 * Moves to the neighbouring tab without wrapping: at the last tab, forward does nothing, and
	 * at the first, back does nothing.
	 */
	public void switchBackForwardTab(boolean isForward) {
		int curTabIdx = mTabController.getCurrentIndex();
		int totalCnt = mTabController.getTabCount();
		Tab newTab = null;
		if(isForward && curTabIdx < totalCnt - 1) {
			newTab = mTabController.getTabAt(curTabIdx + 1);
		}else if(!isForward && curTabIdx > 0) {
			newTab = mTabController.getTabAt(curTabIdx - 1);
		}
		if(newTab != null) {
			switchToTab(newTab);
		}
	}
	
	/**
	 * Prepares a new or reused tab: history is cleared, the tab is marked as switched in, buttons
	 * are refreshed, and the home page is loaded when requested.
	 */
	private void initWebView(Tab tab, boolean fromHomePage) {
		// Also used by the menu's goHomepage, so going home there clears the tab's history as
		// well.
		tab.clearHistory();
		tab.onSwitchTab(true);

		refreshNavButtonStatus();
		initTitleView();

		tab.initWebView(tab.getWebView());

		if (fromHomePage)
		{
			gotoNavigationHomePage(tab);
		}
	}

	
	private void initTitleView() {
	}

	
	/**
	 * Height of the main title view; 0 before it has been laid out.
	 */
	public int getTitleViewHeight() {
		return mTitleView.getHeight();
	}

	
	/**
	 * Stores the new function button kind and redraws the buttons at once.
	 */
	public void setFuncButtonType(FuncButtonTypeEnum woyaoBtnType) {
		mFuncBtnType = woyaoBtnType;
		this.refreshNavButtonStatus();
	}
	
	
	/**
	 * Both title views show the tab's own title at the tab's index.
	 */
	public void updateTitle(Tab tab) {
		mTitleView.setTitle(tab.getIndex(), tab.getTitle());
		mFakeTitleView.setTitle(tab.getIndex(), tab.getTitle());
		updateUrlTitle(tab);
	}
	
	
	/**
	 * Like updateTitle(Tab), but with a title supplied by the caller.
	 */
	public void updateTitle(String title, Tab tab) {
		mTitleView.setTitle(tab.getIndex(), title);
		mFakeTitleView.setTitle(tab.getIndex(), title);
		updateUrlTitle(tab);
	}
	
	
	/**
	 * Pushes progress to both title views and the web view, then sets the progress bar and redraws
	 * the buttons.
	 */
	public void updateProgress(int newProgress) {
		this.mTitleView.setLoadingProgress(newProgress, mTabController.getCurrentTab().getWebView());
		this.mFakeTitleView.setLoadingProgress(newProgress, mTabController.getCurrentTab().getWebView());
		this.mTabController.getCurrentTab().getWebView().setProgress(newProgress);
		
		// Below 10 % or at 100 % the bar spins indeterminately: progress 5 spins, progress 50
		// shows half the bar.
		this.mLoadingProgressBar.setIndeterminate(mTabController.getCurrentTab().getWebView().getProgress() < 10 || mTabController.getCurrentTab().getWebView().getProgress() >= 100);
		this.mLoadingProgressBar.setProgress(newProgress);
		
		this.refreshNavButtonStatus();
	}
	
	
	/**
	 * Null-safe, since it can be called before the title views exist.
	 */
	public void updateUrl(String url) {
		if (mTitleView != null) {
			mTitleView.setUrl(url);
		}
		if (mFakeTitleView != null) {
			mFakeTitleView.setUrl(url);
		}
	}

	
	/**
	 * Nothing is shown while the page loads or has no title, and background tabs never change the
	 * title views.
	 */
	public void updateUrlTitle(Tab tab) {
		if (tab.isLoading() || TextUtils.isEmpty(tab.getTitle())) {
			return;
		}

		// A background tab's title is ignored until it becomes current.
		if (mTabController.isCurrentTab(tab)) {
			mTitleView.setUrlTitle(tab.getTitle());
			mFakeTitleView.setUrlTitle(tab.getTitle());
		}
	}

	/**
	 * Reverts the lock icon of the current tab and resets its title, url and progress.
	 */
	public void resetTitleAndRevertLockIcon() {
		// Does nothing without a current tab.
		if (mTabController != null && mTabController.getCurrentTab() != null) {	
			mTabController.getCurrentTab().revertLockIcon();
			updateLockIconToLatest();
			resetTitleIconAndProgress();
		}
	}

	
	/**
	 * Replays the current progress through the web chrome client so the progress UI matches the
	 * current tab again.
	 */
	private void resetTitleIconAndProgress() {
		if (mTabController != null && 
			mTabController.getCurrentTab() != null) {
			QuaraRenWebView current = mTabController.getCurrentTab().getWebView();
			if (current != null) {
				Tab currentTab = mTabController.getCurrentTab();			
				updateUrl(currentTab.getLoadedUrl());
				updateUrlTitle(currentTab);
				int progress = current.getProgress();
				// The chrome client updates the progress UI from the same value the web view
				// already holds.
				current.getWebChromeClient().onProgressChanged(current, progress);
			}
		}
	}

	
	/**
	 * The tab's lock state is reset when a tab exists; the icon is cleared either way.
	 */
	public void resetLockIcon(String url) {
		if (mTabController != null && mTabController.getCurrentTab() != null) {
			mTabController.getCurrentTab().resetLockIcon(url);
		}
		// LOCK_ICON_UNSECURE maps to no drawable, which removes the icon.
		updateLockIconImage(LOCK_ICON_UNSECURE);
	}

	/**
	 * Update the lock icon to correspond to our latest state. 
	 */
	public void updateLockIconToLatest() {
		// Without a current tab the icon keeps its last state.
		if (mTabController != null && mTabController.getCurrentTab() != null) {
			updateLockIconImage(mTabController.getCurrentTab().getLockIconType());
		}
	}
	
	/**
	 * A null drawable removes the lock from both title views.
	 */
	private void updateLockIconImage(int lockIconType) {
		Drawable d = null;
		if (lockIconType == LOCK_ICON_SECURE) {
			d = mSecLockIcon;
		} else if (lockIconType == LOCK_ICON_MIXED) {
			d = mMixLockIcon;
		}

		mTitleView.setLock(d);
		mFakeTitleView.setLock(d);
	}

	/**
	 * Applies a screen mode to the title bar, status bar, padding, fullscreen button icons and
	 * bottom bar; autoMode marks automatic requests, which the auto-fullscreen setting may refuse.
	 */
	public void switchScreenMode(int modeType, boolean autoMode)
	{
		// With auto fullscreen off, automatic requests are dropped except NORMAL, SHOW_BOTTOM and
		// DONT_SHOW_BOTTOM; e.g. a timed TITLE_SCREEN_MODE request is ignored.
		if(autoMode && BrowserSettings.getInstance().getAutoEnterFullscreen() == false && modeType != NORMAL_SCREEN_MODE &&
				modeType != SHOW_BOTTOM_SCREEN_MODE && modeType != DONT_SHOW_BOTTOM_SCREEN_MODE)
		{
			return;
		}
		
		// Switching to the current mode returns before refreshNavButtonStatus.
		if(screenMode == modeType)
		{
			return;
		}
		
		// The full screen tip is shown once, on the first entry into full screen, and the setting
		// is cleared right away.
		if(BrowserSettings.getInstance().getShowExitFullScreenTip() == true && screenMode != FULL_SCREEN_MODE &&
				modeType == FULL_SCREEN_MODE)
		{
			Toast.makeText(QuaraRenBrowserActivity.this, getString(R.string.tip_enter_full_screen_mode), Toast.LENGTH_LONG).show();
			BrowserSettings.getInstance().setShowExitFullScreenTip(QuaraRenBrowserActivity.this, false);
		}
		
		// Modes set screenMode to themselves, except DONT_SHOW_BOTTOM_SCREEN_MODE, which can fall
		// back to FULL_SCREEN_MODE.
		switch(modeType)
		{
			case FULL_SCREEN_MODE:
			{
				// With the tab bar always shown, full screen keeps the fake title but hides its
				// URL bar and pads the content by the shorter height.
				if(mSettings.getAlwaysShowTabBar())
				{
					mFakeTitleView.setVisibility(View.VISIBLE);
					mFakeTitleView.hideUrlbar();
				}
				else
				{
					mFakeTitleView.setVisibility(View.GONE);
				}
				hideStatusBar();
				
				// Padding follows the tab bar decision above, so content starts just below
				// whatever stays visible.
				if(mSettings.getAlwaysShowTabBar()) {
					mViewFlipper.setPadding(0, mWebViewPaddingTopNoUrlBar, 0, 0);
				} else {
					mViewFlipper.setPadding(0, 0, 0, 0);
				}
		
				this.mFullScreenBtn.setBackgroundResource(R.drawable.browser_exit_fullscreen);
				this.mLoadingFullScreenBtn.setBackgroundResource(R.drawable.web_button_loading_no_fullscreen);

				mBottomView.setVisibility(View.GONE);

				screenMode = FULL_SCREEN_MODE;
			}
			break;
			case TITLE_SCREEN_MODE:
			{
				mFakeTitleView.setVisibility(View.VISIBLE);
				if(mSettings.getAlwaysShowTabBar())
				{
					mFakeTitleView.showUrlbar();
				}
				
				showStatusBar(false);

				mViewFlipper.setPadding(0, mWebViewPaddingTop, 0, 0);
				
				mFullScreenBtn.setBackgroundResource(R.drawable.browser_enter_fullscreen);
				this.mLoadingFullScreenBtn.setBackgroundResource(R.drawable.web_button_loading_fullscreen);

				mBottomView.setVisibility(View.GONE);

				screenMode = TITLE_SCREEN_MODE;
			}
			break;
			case NORMAL_SCREEN_MODE:
			{
				mFakeTitleView.setVisibility(View.VISIBLE);
				if(mSettings.getAlwaysShowTabBar())
				{
					mFakeTitleView.showUrlbar();
				}
				
				showStatusBar(false);
				
				mViewFlipper.setPadding(0, mWebViewPaddingTop, 0, 0);
		
				this.mFullScreenBtn.setBackgroundResource(R.drawable.browser_enter_fullscreen);
				this.mLoadingFullScreenBtn.setBackgroundResource(R.drawable.web_button_loading_fullscreen);

				mBottomView.setVisibility(View.GONE);

				screenMode = NORMAL_SCREEN_MODE;
			}
			break;
			case SHOW_BOTTOM_SCREEN_MODE:
			{
				// Only reveals the bottom bar; titles, padding and status bar stay as they were.
				mBottomView.setVisibility(View.VISIBLE);
				screenMode = SHOW_BOTTOM_SCREEN_MODE;
			}
			break;
			case DONT_SHOW_BOTTOM_SCREEN_MODE:
			{
				// If the fake title is already gone the screen counts as full screen, so later
				// full screen checks still apply.
				mBottomView.setVisibility(View.GONE);
				// This check reads visibility left by the previous mode.
				if (mFakeTitleView.getVisibility() == View.GONE) {
					screenMode = FULL_SCREEN_MODE;
				}
				else
				{
					screenMode = DONT_SHOW_BOTTOM_SCREEN_MODE;
				}
			}
			break;
			case NO_AUTO_TITLE_SCREEN_MODE:
			{
				mFakeTitleView.setVisibility(View.VISIBLE);
				if(mSettings.getAlwaysShowTabBar())
				{
					mFakeTitleView.showUrlbar();
				}
				
				showStatusBar(true);
				
				mViewFlipper.setPadding(0, mWebViewPaddingTop, 0, 0);
		
				this.mFullScreenBtn.setBackgroundResource(R.drawable.browser_enter_fullscreen);
				this.mLoadingFullScreenBtn.setBackgroundResource(R.drawable.web_button_loading_fullscreen);
				
				mBottomView.setVisibility(View.GONE);
		
				screenMode = NO_AUTO_TITLE_SCREEN_MODE;
			}
			break;
			case NO_STATUS_TITLE_SCREEN_MODE:
			{
				mFakeTitleView.setVisibility(View.VISIBLE);
				if(mSettings.getAlwaysShowTabBar())
				{
					mFakeTitleView.showUrlbar();
				}
				
				hideStatusBar();
				
				mViewFlipper.setPadding(0, 0, 0, 0);
		
				this.mFullScreenBtn.setBackgroundResource(R.drawable.browser_enter_fullscreen);
				this.mLoadingFullScreenBtn.setBackgroundResource(R.drawable.web_button_loading_fullscreen);
				
				mBottomView.setVisibility(View.GONE);
		
				screenMode = NO_STATUS_TITLE_SCREEN_MODE;
			}
			break;
			case NO_STATUS_TITLE_SCREEN_MODE_TOP:
			{
				mFakeTitleView.setVisibility(View.VISIBLE);
				if(mSettings.getAlwaysShowTabBar())
				{
					mFakeTitleView.showUrlbar();
				}
				
				hideStatusBar();
				
				mViewFlipper.setPadding(0, mWebViewPaddingTop, 0, 0);
		
				this.mFullScreenBtn.setBackgroundResource(R.drawable.browser_enter_fullscreen);
				this.mLoadingFullScreenBtn.setBackgroundResource(R.drawable.web_button_loading_fullscreen);
				
				mBottomView.setVisibility(View.GONE);
		
				screenMode = NO_STATUS_TITLE_SCREEN_MODE;
			}
			break;
		}
		
		// Reached only when a mode was actually applied.
		refreshNavButtonStatus();
	}

	/**
	 * Goes to full screen when auto fullscreen is on, unless the screen is in normal mode.
	 */
	public void switchAutoFullScreenMode() {
		if (mSettings.getAutoEnterFullscreen())	{
			if (screenMode != NORMAL_SCREEN_MODE) {
				switchScreenMode(FULL_SCREEN_MODE, false);
			}
		}
	}

	/**
	 * Uses autoMode true, so the auto-fullscreen setting can keep the restore from happening.
	 */
	public void switchToPreviousScreenMode()
	{
		if(preScreenMode != screenMode)
		{
			switchScreenMode(preScreenMode, true);
		}
	}

	/**
	 * Hides the navigation and action buttons; the loading frame stays visible while the current
	 * tab is loading.
	 */
	private void hideNavButtons()
	{
		mBackBtn.setVisibility(View.GONE);
		mForwardBtn.setVisibility(View.GONE);
		mFuncBtn.setVisibility(View.GONE);
		// The loading frame stays up during a load even with the other buttons hidden.
		if(mTabController.getCurrentTab().isLoading() == true)
		{
			mLoadingFrameLayout.setVisibility(View.VISIBLE);
		}
		else {
			mLoadingFrameLayout.setVisibility(View.GONE);
		}
		mMusicBtn.setVisibility(View.GONE);
		mFullScreenBtn.setVisibility(View.GONE);
		mRssBtn.setVisibility(View.GONE);
		mHouHouBtn.setVisibility(View.GONE);
	}

	/**
	 * Asks the fake title view, which is the one the screen modes change.
	 */
	public boolean isHideUrlBar() {
		return mFakeTitleView.isHideUrlBar();
	}

	/**
	 * Recomputes every bottom button from the current tab, screen mode and hide-buttons setting;
	 * returns if there is no tab yet.
	 */
	public void refreshNavButtonStatus() {
		if (mTabController == null || mTabController.getCurrentTab() == null) {
			return;
		}
		Tab tab = mTabController.getCurrentTab();
		QuaraRenWebView view = tab.getWebView();

		// A portrait configuration with a web view wider than tall hides the buttons.
		if (mCurrentOri == Configuration.ORIENTATION_PORTRAIT && view != null && view.getWidth() > view.getHeight()) {
			// hide the nav buttons
			hideNavButtons();
		} else {
			// Setting values checked below: "NEVER_SHOW", "ALL" and "EXCEPT_FULLSCREEN".
			String hideButtongSetting = mSettings.getHideButtonsInFullScreen();
			if (hideButtongSetting.equals("NEVER_SHOW")) {
				hideNavButtons();
			} else {
				// Home and sites pages are recognized by their quararen: alias or asset path,
				// ignoring case.
				boolean isHomePage = false;
				boolean isHomeSitesPage = false;
				String currentLoadedUrl = tab.getLoadedUrl();
				if (!TextUtils.isEmpty(currentLoadedUrl)) {
					if (currentLoadedUrl.equalsIgnoreCase("quararen:sites") || currentLoadedUrl.equalsIgnoreCase("file:///android_asset/navigationHome.html")) {
						isHomeSitesPage = true;
					
						this.mFuncBtnType = FuncButtonTypeEnum.FuncButton_none;
					} else if (currentLoadedUrl.equalsIgnoreCase("quararen:home") || currentLoadedUrl.equalsIgnoreCase("file:///android_asset/mindex.html")) {
						isHomePage = true;
					}
				} else {
					// An empty loaded URL is treated as the home page.
					isHomePage = true;
				}
			
				if (!isHomePage) {
					// mode 1: reading mode
					if (view != null && view.getMode() == 1 && screenMode == FULL_SCREEN_MODE || hideButtongSetting.equals("ALL")) {
						// Because && binds tighter than ||, "ALL" hides the buttons on every
						// non-home page, while reading mode hides them only in full screen.
						hideNavButtons();
					} else if (!isHomeSitesPage && (screenMode == FULL_SCREEN_MODE && hideButtongSetting.equals("EXCEPT_FULLSCREEN"))) {
						// "EXCEPT_FULLSCREEN" hides the buttons in full screen on pages other than
						// the sites page.
						hideNavButtons();
					} else {
						// With no forward history, back is shown only if it can go back; with
						// forward history, back is always shown but disabled when there is nothing
						// behind.
						boolean canGoForward = tab.canGoForward();
						if (!canGoForward) {
							mBackBtn.setBackgroundResource(R.drawable.browser_button_back);
							mBackBtn.setVisibility(tab.canGoBack() ? View.VISIBLE : View.GONE);
							mBackBtn.setEnabled(true);
							mForwardBtn.setVisibility(View.GONE);
						} else {
							// Example: a tab that went back once from its second page has no back
							// history but has forward history, so back shows its disabled drawable
							// and forward is visible.
							if (tab.canGoBack()) {
								mBackBtn.setBackgroundResource(R.drawable.browser_button_back);
								mBackBtn.setVisibility(View.VISIBLE);
								mBackBtn.setEnabled(true);
							} else {
								mBackBtn.setBackgroundResource(R.drawable.browser_reader_back_3);
								mBackBtn.setVisibility(View.VISIBLE);
								mBackBtn.setEnabled(false);
							}
							mForwardBtn.setVisibility(View.VISIBLE);
						}
						// The function button's drawable follows mFuncBtnType; FuncButton_none
						// hides it.
						switch (mFuncBtnType) {
						case ReadingMode_On:
							mFuncBtn.setVisibility(View.VISIBLE);
							mFuncBtn.setBackgroundResource(R.drawable.browser_reading_on);
							break;
						case ReadingMode_Off:
							mFuncBtn.setVisibility(View.VISIBLE);
							mFuncBtn.setBackgroundResource(R.drawable.browser_reading_off);
							break;
						case ForumMode_Off:
							mFuncBtn.setVisibility(View.VISIBLE);
							mFuncBtn.setBackgroundResource(R.drawable.bbs_mode_off);
							break;
						case ForumMode_On:
							mFuncBtn.setVisibility(View.VISIBLE);
							mFuncBtn.setBackgroundResource(R.drawable.bbs_mode_on);
							break;
						case SimpleMode_On:
							mFuncBtn.setVisibility(View.VISIBLE);
							mFuncBtn.setBackgroundResource(R.drawable.simple_mode_on);
							break;
						case FuncButton_none:
							mFuncBtn.setVisibility(View.GONE);
							break;
						}
						String url = currentLoadedUrl;
						// The share button is limited to Debug and ReleaseDev channels and to
						// non-empty URLs without a mapped real URL.
						boolean showFeedbackBtn = (!TextUtils.isEmpty(url) && 
								(QuaraRenVersionChecker.getChannelType() == QuaraRenVersionChecker.ChannelType.Debug || QuaraRenVersionChecker.getChannelType() == QuaraRenVersionChecker.ChannelType.ReleaseDev)
								&& (QuaraRenProtocolUrlMapper.getMappedRealUrl(url) == null)) ? true : false;
						mHouHouBtn.setVisibility(showFeedbackBtn ? View.VISIBLE : View.GONE);
					}
					// Loading state, music provider and inline feed are refreshed on every call,
					// even when the buttons above were hidden.
					mLoadingFrameLayout.setVisibility(view.isLoading() ? View.VISIBLE : View.GONE);
					String musicProvider = MusicInfoCenter.isSupportedMusicWebSite(currentLoadedUrl);
					mMusicBtn.setVisibility(!TextUtils.isEmpty(musicProvider) ? View.VISIBLE : View.GONE);
					
					// The fullscreen button is hidden on the sites page, with "ALL", and while
					// loading.
					mFullScreenBtn.setVisibility(isHomeSitesPage || mSettings.getHideButtonsInFullScreen().equals("ALL") ? View.GONE : (view.isLoading() ? View.GONE : View.VISIBLE));
									
					if (view.getInlineRssFeed() != null) {
						mRssBtn.setVisibility(View.VISIBLE);
					} else {
						mRssBtn.setVisibility(View.GONE);
					}
				} else {
					// On the home page only back and forward are shown; every other button is
					// hidden.
					boolean canGoForward = tab.canGoForward();
					if (!canGoForward) {
						mBackBtn.setBackgroundResource(R.drawable.browser_button_back);
						mBackBtn.setVisibility(tab.canGoBack() ? View.VISIBLE : View.GONE);
						mBackBtn.setEnabled(true);
						mForwardBtn.setVisibility(View.GONE);
					} else {
						if (tab.canGoBack()) {
							
							mBackBtn.setBackgroundResource(R.drawable.browser_button_back);
							mBackBtn.setVisibility(View.VISIBLE);
							mBackBtn.setEnabled(true);
						}
						else
						{
							mBackBtn.setBackgroundResource(R.drawable.browser_reader_back_3);
							mBackBtn.setVisibility(View.VISIBLE);
							mBackBtn.setEnabled(false);
						}
						
						mForwardBtn.setVisibility(View.VISIBLE);
					}
					mLoadingFrameLayout.setVisibility(View.GONE);
					mMusicBtn.setVisibility(View.GONE);
					mFuncBtn.setVisibility(View.GONE);
					mFullScreenBtn.setVisibility(View.GONE);
					mRssBtn.setVisibility(View.GONE);
					mHouHouBtn.setVisibility(View.GONE);
				}
			}
		}

	}


	/**
	 * Cancels any pending screen mode timer before scheduling the new one.
	 */
	public void startTimer(int timerDelay, final int mode) {
		startTimer(timerDelay, mode, true);
	}

	/**
	 * Posts mode as a message code to mHandler after timerDelay ms.
	 */
	public void startTimer(int timerDelay, final int mode, boolean needCancel) {
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = mode;
				mHandler.sendMessage(message);
			}
		};
		// With needCancel false the earlier Timer keeps its task, but only the new one stays
		// reachable through mTimer.
		if(needCancel) {
			mTimer.cancel();
		}
		// A new Timer is needed because a cancelled Timer refuses further tasks.
		mTimer = new Timer();
		mTimer.schedule(task, timerDelay);
	}
	
	
	/**
	 * Cancels the pending timed mode, then applies delayScreenMode as an automatic request.
	 */
	public void stopTimer(int delayScreenMode) {
		mTimer.cancel();
		switchScreenMode(delayScreenMode, true);
	}
	
	/**
	 * Opens the web icon database in the app's private "icons" directory and retains the icon of
	 * every bookmarked URL.
	 */
	private void retainIconsOnStartup() {
		final WebIconDatabase db = WebIconDatabase.getInstance();
		// MODE_PRIVATE keeps the directory readable only by this app.
		db.open(getDir("icons", MODE_PRIVATE).getPath());

		Cursor c = null;
		try {
			c = BrowserInternal.getAllBookmarks(getContentResolver());
			if (c == null) return;
			if (c.moveToFirst()) {
				int urlIndex = c.getColumnIndex("url");
				do {
					String url = c.getString(urlIndex);
					// continue in a do/while jumps to the moveToNext condition, so empty URLs are
					// skipped without ending the loop.
					if (TextUtils.isEmpty(url)) continue;
					db.retainIconForPageUrl(url);
				} while (c.moveToNext());
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG, "retainIconsOnStartup", e);
		} finally {
			// The cursor is closed on success, on an IllegalStateException and on an early return.
			if (c != null) c.close();
		}
	}
		
	/**
	 * The main web view of the current tab, as opposed to its sub window.
	 */
	private WebView getTopWindow() {
		return mTabController.getCurrentTab().getWebView();
	}
	
	
	/**
	 * Focus returns to the main web view once the sub window is attached.
	 */
	public void attachSubWindow(Tab tab) {
		tab.attachSubWindow(mSubWindowFrameLayout);
		getTopWindow().requestFocus();
	}

	/**
	 * The sub window is removed from the layout before it is dismissed, and focus goes back to the
	 * main web view.
	 */
	public void dismissSubWindow(Tab tab) {
		tab.removeSubWindow(mSubWindowFrameLayout);
		tab.dismissSubWindow();
		getTopWindow().requestFocus();
	}

	/**
	 * Content that is not an attachment is first offered to another app that can view the MIME
	 * type; otherwise, or if none can, it is downloaded.
	 */
	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
	{
		// Unless the content is an attachment, try to hand it to an
		// application that can view this mimetype.
		if(contentDisposition == null || !contentDisposition.regionMatches(true, 0, "attachment", 0, 10))
		{
			// The match covers the first 10 characters ignoring case, so "Attachment;
			// filename=a.zip" goes straight to the download.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse(url), mimetype);
			ResolveInfo info = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (info != null)
			{
				// If the only viewer is this activity, starting it would bring the same URL back
				// here, so the download path is taken instead.
				ComponentName myName = getComponentName();
				// If we resolved to ourselves, we don't want to attempt to load
				// the url only to try and download it again.
				if (!myName.getPackageName().equals(info.activityInfo.packageName) || !myName.getClassName().equals(info.activityInfo.name))
				{
					// If the viewer cannot be started the error is logged and the download
					// follows.
					try
					{
						startActivity(intent);
						return; // the resolved activity will start the download.
					} catch (ActivityNotFoundException ex) {
						// No applications can handle it. Fall through to
						// download the data.
						Log.d(LOG_TAG, "activity not found for " + mimetype + " over " + Uri.parse(url).getScheme(), ex);
					}
				}
			}
		}
		// Reached for attachments, for content no other app can view, and when the viewer is this
		// activity.
		onDownloadStartNoStream(url, userAgent, contentDisposition, mimetype, contentLength);
	}
	
	private static String encodePath(String path) {
		char[] chars = path.toCharArray();

		boolean needed = false;
		for (char c : chars)
		{
			if (c == '[' || c == ']')
			{
				needed = true;
				break;
			}
		}
		if (needed == false)
		{
			return path;
		}

		StringBuilder sb = new StringBuilder("");
		for (char c : chars)
		{
			if (c == '[' || c == ']')
			{
				sb.append('%');
				sb.append(Integer.toHexString(c));
			} else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The page menu is built only when the current tab has a web view and a loaded URL, and never
	 * on the navigationHome asset page.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The URL is checked for emptiness before the case-insensitive asset check reads it.
		if (mTabController.getCurrentTab() != null
				&& mTabController.getCurrentTab().getWebView() != null
				&& !TextUtils.isEmpty(mTabController.getCurrentTab()
						.getLoadedUrl())) {
			if (!mTabController.getCurrentTab().getLoadedUrl()
					.equalsIgnoreCase(
							"file:///android_asset/navigationHome.html")) {
				super.onCreateContextMenu(menu, v, menuInfo);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean result = true;
		switch (id) {
		//sendMessage to further processed under case FOCUS_NODE_HREF
		case R.id.open_context_menu_id:
		// Link and image items ask the web view for the focused node; it sends the FOCUS_NODE_HREF
		// message back with the link data filled in.
		case R.id.open_newtab_context_menu_id:
		case R.id.open_in_background_menu_id:
		case R.id.bookmark_context_menu_id:
		case R.id.save_link_context_menu_id:
		case R.id.share_link_context_menu_id:
		case R.id.copy_link_context_menu_id:
		case R.id.share_image_context_menu_id: {
			// The menu item id travels in arg1 so mHandler can tell the items apart.
			Message msg = mHandler.obtainMessage(FOCUS_NODE_HREF, id, 0, null);
			mTabController.getCurrentTab().getWebView().requestFocusNodeHref(msg);
		}
			break;
		case R.id.share_urltitlebar_link_context_menu_id:
		case R.id.copy_addressbar_link_context_menu_id:{
			// Address bar items already know the page URL and title, so they fill the bundle and
			// send the message directly.
			Message sendmsg = mHandler.obtainMessage(FOCUS_NODE_HREF, id, 0, null);
			sendmsg.getData().putString("url", mTabController.getCurrentTab().getLoadedUrl());
			sendmsg.getData().putString("title", mTabController.getCurrentTab().getTitle());
			sendmsg.sendToTarget();
		}
			break;
		case R.id.show_page_info_context_menu_id: {
			// Page info is posted instead of shown directly, so it opens after the context menu
			// has closed.
			Message msgshowpageinfo = mHandler.obtainMessage(SHOW_PAGE_INFO_CONTEXT_MENU_ID, 0, 0, null);
			mHandler.sendMessage(msgshowpageinfo);
		}
			break;
		default:
			// Other items fall back to the options menu handling.
			result = onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Shares the URL as plain text through a chooser.
	 */
	public static final void sharePage(Context c, String title, String url) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_TEXT, url);
		
		// When no app can handle the share, nothing is shown.
		try	{
			c.startActivity(Intent.createChooser(send, c.getString(R.string.choosertitle_sharevia)));
		} catch(android.content.ActivityNotFoundException ex) {
			// if no app handles it, do nothing
		}
	}

	/**
	 * Both title views always switch together, so their modes stay equal for onBackKeyDown.
	 */
	public void switchTitleViewMode(int titleMode) {
		mTitleView.switchMode(titleMode);
		mFakeTitleView.switchMode(titleMode);

	}

	/**
	 * Reads the mode from the main title view only.
	 */
	public int getTitleViewMode() {
		return mTitleView.getMode();
	}

	// The callback is checked for null, so that a file is only uploaded once
	@Override
	public void openFileChooser(Object uploadMsg) {
		// A second request while a chooser is open is ignored; the web view keeps waiting for the
		// first.
		if (mUploadMessage == null) {
			mUploadMessage = uploadMsg;
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.addCategory(Intent.CATEGORY_OPENABLE);
			i.setType("*/*");
			// Any MIME type may be chosen; the result comes back under FILE_SELECTED.
			startActivityForResult(Intent.createChooser(i, getString(R.string.choose_upload)), FILE_SELECTED);
		}
	}

	/**
	 * Delivers the chosen file to the pending upload callback, then gives focus back to the web
	 * view.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Results that arrive while the current tab has no web view are dropped.
		if (mTabController.getCurrentTab().getWebView() == null) {
			return;
		}
		switch (requestCode) {
		case FILE_SELECTED:
			// Chose a file from the file picker.
			if (mUploadMessage != null) {
				// Cancel or a null intent yields null, which tells the web page no file was
				// chosen.
				Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
					ValueCallbackHelper.onReceiveValue(mUploadMessage, result);
				}
				mUploadMessage = null;
			}
			break;
		}

		// Runs for every request code, not only FILE_SELECTED.
		mTabController.getCurrentTab().getWebView().requestFocus();
	}

	/**
	 * Bridge used by MainMenuController to reach the current tab; each call reads the tab at call
	 * time.
	 */
	class MenuControllerCallback implements MainMenuController.IMainMenuControllerCallback {

		public QuaraRenWebViewCore getCurrentWebView() {
			return mTabController.getCurrentTab().getWebView();
		}

		public void goHomepage() {
			// Going home through the menu reinitializes the current tab, which also clears its
			// history.
			initWebView(mTabController.getCurrentTab(), true);
		}

		public void lockOrientation() {
			if (mOriLockBtn != null) {
				// Goes through the lock button's click listener so menu and button share one code
				// path, including sensor registration.
				mOriLockBtn.performClick();
			}
		}
		
		public boolean isOrientationLocked(){
			return mOriLock;
		}

		public void startSelectingText() {
			mTabController.getCurrentTab().startTextSelection();
		}

		public String getCurrentTitle() {
			return mTabController.getCurrentTab().getTitle();
		}

		public String getCurrentLoadedUrl() {
			return mTabController.getCurrentTab().getLoadedUrl();
		}
	}

	public TabController getTabController() {
		return mTabController;
	}

	public QuaraRenViewFlipperWrapper getViewFlipper() {
		return mViewFlipper;
	}

	public TitleView getTitleView() {
		return mTitleView;
	}

	public TitleView getFakeTitleView() {
		return mFakeTitleView;
	}
	
	/**
	 * Does nothing when the status bar is set to show always.
	 */
	public void hideStatusBar() {
		if (mSettings.getShowStatusBarAlways() == false) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			mShowStatusBar = false;
		}
	}
	
	/**
	 * "Hide always" wins unless forceShow is true, as in NO_AUTO_TITLE_SCREEN_MODE used by the
	 * menu.
	 */
	public void showStatusBar(boolean forceShow) {
		if (mSettings.getHideStatusBarAlways() && !forceShow) {
			hideStatusBar();
		} else {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mShowStatusBar = true;
		}
	}
	
	public boolean isShowStatusBar() {
		return mShowStatusBar;
	}

	/**
	 * Shows the page address and title, with a button to view the certificate; when opened from
	 * the SSL error dialog, closing it returns to that dialog.
	 */
	private void showPageInfo(final Tab tab, final boolean fromShowSSLCertificateOnError)
	{

		final LayoutInflater factory = LayoutInflater.from(QuaraRenBrowserActivity.this);

		final View pageInfoView = factory.inflate(R.layout.page_info, null);

		// The web view's own URL and title come first; if the URL is empty the tab's loaded URL
		// and title are used, and nulls become "".
		final WebView view = tab.getWebView();
		String url = null;
		String title = null;
		
		if (view != null) {
			url = view.getUrl();
			title = view.getTitle();
		}
		
		if (TextUtils.isEmpty(url)) {
			url = tab.getLoadedUrl();
			title = tab.getTitle();
		}
		
		if (url == null) {
			url = "";
		}
		
		if (title == null) {
			title = "";
		}
		
		((TextView) pageInfoView.findViewById(R.id.address)).setText(url);
		((TextView) pageInfoView.findViewById(R.id.title)).setText(title);

		// Remembered so onConfigurationChanged can rebuild the dialog for the same tab and origin.
		mPageInfoView = tab;
		mPageInfoFromShowSSLCertificateOnError = fromShowSSLCertificateOnError;

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(QuaraRenBrowserActivity.this)
			.setTitle(cn.quararen.browser.R.string.page_info)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setView(pageInfoView)
			.setPositiveButton(cn.quararen.browser.R.string.save,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mPageInfoDialog = null;
							mPageInfoView = null;
							// If we got here from the SSL error dialog, let it 
							// reappear.
							if (fromShowSSLCertificateOnError) {
								showSSLCertificateOnError(mSSLCertificateOnErrorTab,
										mSSLCertificateOnErrorHandler,
										mSSLCertificateOnErrorError);
							}
						}
					}
			)
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					mPageInfoDialog = null;
					mPageInfoView = null;
					// If we got here from the SSL error dialog, let it 
					// reappear.
					if (fromShowSSLCertificateOnError) {
						showSSLCertificateOnError(mSSLCertificateOnErrorTab,
								mSSLCertificateOnErrorHandler, mSSLCertificateOnErrorError);
					}
				}
			});
		// The certificate button appears when coming from an SSL error or when the page has a
		// certificate.
		if (fromShowSSLCertificateOnError || view != null && view.getCertificate() != null) {
			alertDialogBuilder.setNeutralButton(cn.quararen.browser.R.string.view_certificate, 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							mPageInfoDialog = null;
							mPageInfoView = null;
							
							if (fromShowSSLCertificateOnError) {
								// Go back to the SSL dialog 
								showSSLCertificateOnError(mSSLCertificateOnErrorTab,
										mSSLCertificateOnErrorHandler,
										mSSLCertificateOnErrorError);
							} else if (view.getCertificate() != null) {
								showSSLCertificate(tab);
							}
						}
					}
			);
		}

		// The dialog is kept so a rotation can dismiss and rebuild it.
		mPageInfoDialog = alertDialogBuilder.show();
	}

	// Show a dialog allowing user to examine the details of a secure connection's certificate.
	private void showSSLCertificate(final Tab tab)
	{
		// A page without a certificate gives a null view and no dialog.
		View certificateView = inflateCertificateView(tab.getWebView().getCertificate());
		if(certificateView != null)
		{
			LayoutInflater factory = LayoutInflater.from(this);
			LinearLayout placeholder = (LinearLayout) certificateView.findViewById(R.id.placeholder);		
			// The success text is inflated into the placeholder of the certificate layout.
			LinearLayout inflated = (LinearLayout) factory.inflate(R.layout.ssl_success, placeholder);
			((TextView) inflated.findViewById(R.id.success))
					.setText(cn.quararen.browser.R.string.ssl_certificate_is_valid);
			
			// Closing by button or cancel reopens page info for the same tab.
			mSSLCertificateView = tab;
			mSSLCertificateDialog = new AlertDialog.Builder(this)
				.setTitle(cn.quararen.browser.R.string.ssl_certificate)
				.setIcon(cn.quararen.browser.R.drawable.ic_dialog_browser_certificate_secure)
				.setView(certificateView)
				.setPositiveButton(cn.quararen.browser.R.string.save, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mSSLCertificateDialog = null;
								mSSLCertificateView = null;
								// Page info opened from here has fromShowSSLCertificateOnError
								// false, so it does not return to the SSL error dialog.
								showPageInfo(tab, false);
							}
						}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mSSLCertificateDialog = null;
						mSSLCertificateView = null;
						showPageInfo(tab, false);
					}
				})
				.show();
		}
	}
	

	/**
	 * Shows the certificate of a page whose SSL verification failed, together
	 * with the reason of the failure. Closing the dialog passes the error back
	 * to the web view client of the tab.
	 * 
	 * @param tab Tab form which the error originated.
	 * @param handler The hander to notify when the user cancels the load, or loads anyway.
	 * @param error SSL error information.
	 */
	public void showSSLCertificateOnError
		(final Tab tab, final SslErrorHandler handler, final SslError error) {
		// No dialog is shown if the error carries no certificate.
		View certificateView = inflateCertificateView(error.getCertificate());
		if (certificateView != null) {
			LayoutInflater factory = LayoutInflater.from(this);

			LinearLayout placeholder = (LinearLayout) certificateView.findViewById(R.id.placeholder);
			
			// Only the first matching error gets a warning line; with -1 no warning is added.
			int errorStringId = findErrorStringByErrorCode(error);
			if (errorStringId > 0) {
				LinearLayout inflated = (LinearLayout) factory.inflate(R.layout.ssl_warning, placeholder);
				((TextView) inflated.findViewById(R.id.warning)).setText(errorStringId);
			}

			// Saved before showing so page info and rotation can bring this dialog back with the
			// same inputs.
			mSSLCertificateOnErrorHandler = handler;
			mSSLCertificateOnErrorTab = tab;
			mSSLCertificateOnErrorError = error;
			mSSLCertificateOnErrorDialog = new AlertDialog.Builder(this)
				.setTitle(cn.quararen.browser.R.string.ssl_certificate)
				.setIcon(cn.quararen.browser.R.drawable.ic_dialog_browser_certificate_partially_secure)
				.setView(certificateView)
				.setPositiveButton(cn.quararen.browser.R.string.save, 
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								mSSLCertificateOnErrorDialog = null;
								mSSLCertificateOnErrorTab = null;
								mSSLCertificateOnErrorHandler = null;
								mSSLCertificateOnErrorError = null;

								// Closing hands the same handler and error back to the tab's web
								// view client.
								tab.getWebView().getWebViewClient().onReceivedSslError
									(tab.getWebView(), handler, error);
							}
						}
				)
				.setNeutralButton(cn.quararen.browser.R.string.page_info_view,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The tab, handler and error fields are kept so page info can
								// reopen this dialog when it closes.
								mSSLCertificateOnErrorDialog = null;
								showPageInfo(tab, true);
							}
						}
				)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						mSSLCertificateOnErrorDialog = null;
						mSSLCertificateOnErrorTab = null;
						mSSLCertificateOnErrorHandler = null;
						mSSLCertificateOnErrorError = null;
						
						tab.getWebView().getWebViewClient().onReceivedSslError
							(tab.getWebView(), handler, error);
					}
				})
				.show();
		}
	}

	// return -1 if no error string available
	private int findErrorStringByErrorCode(SslError error) {
		// Returns the string for the first error found in the fixed order untrusted, mismatch,
		// expired, not yet valid; an error that is both expired and mismatched shows the mismatch
		// text.
		int stringId;

		if (error.hasError(SslError.SSL_UNTRUSTED))
			stringId = cn.quararen.browser.R.string.ssl_untrusted;
		else if (error.hasError(SslError.SSL_IDMISMATCH))
			stringId = cn.quararen.browser.R.string.ssl_mismatch;
		else if (error.hasError(SslError.SSL_EXPIRED))
			stringId = cn.quararen.browser.R.string.ssl_expired;
		else if (error.hasError(SslError.SSL_NOTYETVALID))
			stringId = cn.quararen.browser.R.string.ssl_not_yet_valid;
		else
			stringId = -1;
		
		return stringId;
	}
	
	// Try to inflate the certificate view
	private View inflateCertificateView(SslCertificate certificate) {
		// A null certificate gives a null view, which callers treat as "show no dialog".
		View certificateView = null;
		if (certificate != null) {
			LayoutInflater factory = LayoutInflater.from(this);
			certificateView = factory.inflate(R.layout.ssl_certificate, null);
			
			// issuedTo
			SslCertificate.DName issuedTo = certificate.getIssuedTo();
			if (issuedTo != null) {
				((TextView) certificateView.findViewById(R.id.to_common)).setText(issuedTo.getCName());
				((TextView) certificateView.findViewById(R.id.to_org)).setText(issuedTo.getOName());
				((TextView) certificateView.findViewById(R.id.to_org_unit)).setText(issuedTo.getUName());
			}
			
			// issuedBy
			SslCertificate.DName issuedBy = certificate.getIssuedBy();
			if (issuedBy != null) {
				((TextView) certificateView.findViewById(R.id.by_common)).setText(issuedBy.getCName());
				((TextView) certificateView.findViewById(R.id.by_org)).setText(issuedBy.getOName());
				((TextView) certificateView.findViewById(R.id.by_org_unit)).setText(issuedBy.getUName());
			}

			// Issued on and expires on
			Date issuedDate = (Date) ReflectUtil.invokeMethod(ReflectUtil.LogFlag.LogError, SslCertificate.class, "getValidNotBeforeDate", null, certificate);
			// Dates come through reflection; if a call yields null, the certificate's string form
			// of that date is shown instead.
			Date expiresDate = (Date) ReflectUtil.invokeMethod(ReflectUtil.LogFlag.LogError, SslCertificate.class, "getValidNotAfterDate", null, certificate);

			String issuedOn;
			// Each date falls back on its own, so one can be formatted and the other raw.
			if (issuedDate == null) {
				issuedOn = certificate.getValidNotBefore();
			} else {
				issuedOn = formatCertificateDate(issuedDate);
			}
			
			String expiresOn;
			if (expiresDate == null) {
				expiresOn = certificate.getValidNotAfter();
			} else {
				expiresOn = formatCertificateDate(expiresDate);
			}

			((TextView) certificateView.findViewById(R.id.issued_on)).setText(issuedOn);
			((TextView) certificateView.findViewById(R.id.expires_on)).setText(expiresOn);
		}

		return certificateView;		
	}

	/**
	 * Formats with the context's date format; null input or output becomes "".
	 */
	private String formatCertificateDate(Date certificateDate) {
		if (certificateDate == null)
			return "";

		String formattedDate = DateFormat.getDateFormat(this).format(certificateDate);
		if (formattedDate == null)
			return "";
		
		return formattedDate;
	}
		
	/**
	 * Builds the sign-in dialog with optional prefilled name and password, a title from title or
	 * from host and realm, and focus on a given field or the user name.
	 */
	public void showHttpAuthentication(final HttpAuthHandler handler,
			final String host, final String realm, final String title,
			final String name, final String password, final int focusId)
	{
		final LayoutInflater factory = LayoutInflater.from(this);
		final View v = factory.inflate(R.layout.http_authentication, null);

		// Prefilled values come from a rebuild after rotation.
		if (name != null)
		{
			((EditText) v.findViewById(R.id.username_edit)).setText(name);
		}
		if (password != null)
		{
			((EditText) v.findViewById(R.id.password_edit)).setText(password);
		}

		String dialogTitle = title;
		if (dialogTitle == null) {
			String hostString = host != null ? host : "";
			String realmString = realm != null ? realm : "";
			// Placeholders are replaced literally: host "h" and realm "r" turn "%s1" into "h" and
			// "%s2" into "r"; a missing host or realm becomes "".
			dialogTitle = this.getText(R.string.sign_in_to).toString()
					.replace("%s1", hostString).replace("%s2", realmString);
		}

		// Kept so onConfigurationChanged can rebuild the dialog for the same handler.
		mHttpAuthHandler = handler;

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(dialogTitle)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setView(v)
				.setPositiveButton(cn.quararen.browser.R.string.action,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								String nm = ((EditText) v.findViewById(R.id.username_edit)).getText().toString();
								String pw = ((EditText) v.findViewById(R.id.password_edit)).getText().toString();
								// Credentials are saved in the web view for host and realm before
								// the request proceeds.
								setHttpAuthUsernamePassword(host, realm, nm, pw);
								handler.proceed(nm, pw);
								mHttpAuthenticationDialog = null;
								mHttpAuthHandler = null;
							}
						})
				.setNegativeButton(cn.quararen.browser.R.string.cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Cancel and back both cancel the request and reset the title and
								// lock icon.
								handler.cancel();
								resetTitleAndRevertLockIcon();
								mHttpAuthenticationDialog = null;
								mHttpAuthHandler = null;
							}
						})
				.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								handler.cancel();
								resetTitleAndRevertLockIcon();
								mHttpAuthenticationDialog = null;
								mHttpAuthHandler = null;
							}
						}).create();
		// Make the IME appear when the dialog is displayed.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		dialog.show();

		// A focusId of 0 means no saved focus, so the user name field gets it.
		if (focusId != 0) {
			dialog.findViewById(focusId).requestFocus();
		} else {
			v.findViewById(R.id.username_edit).requestFocus();
		}

		// Stored after showing so onConfigurationChanged can read the fields and focus.
		mHttpAuthenticationDialog = dialog;
	}
	
	/**
	 * Stores credentials in the current web view; nothing is stored if it has none.
	 */
	public void setHttpAuthUsernamePassword(String host, String realm,
			String username, String password) {
		WebView w = mTabController.getCurrentTab().getWebView();
		if (w != null) {
			w.setHttpAuthUsernamePassword(host, realm, username, password);
		}
	}
	
	/**
	 * Decoded once on first use and reused afterwards.
	 */
	public Bitmap getDefaultVideoPoster() {

		if (mDefaultVideoPoster == null) {
			mDefaultVideoPoster = BitmapFactory.decodeResource(this.getResources(), R.drawable.default_video_poster);
		}
		
		return mDefaultVideoPoster;
	}
	
	/**
	 * Inflated once on first use and reused afterwards.
	 */
	public View getVideoLoadingProgressView() {			
		if (mVideoProgressView == null) {
			mVideoProgressView = LayoutInflater.from(this).inflate(R.layout.video_loading_progress, null);
		}
		
		return mVideoProgressView;
	}
	
	public CustomViewApiWrapper getCustomViewApiWrapper() {
		return mCustomViewApiWrapper;
	}
	
	/**
	 * Background links open in a tab that is not switched to, with a toast; foreground links
	 * switch to title mode and open in a new current tab.
	 */
	public void openUrlInNewTab(String url, boolean isBackgroundTab) {
		Tab newTab = null;
		// addTab can return null before the layout exists, which this method does not check.
		if (isBackgroundTab) {
			newTab = addTab(false, false);
			Toast.makeText(QuaraRenBrowserActivity.this, getString(R.string.open_link_background), Toast.LENGTH_SHORT).show();
		} else {
			switchScreenMode(TITLE_SCREEN_MODE, false);
			newTab = addTab(false);
		}
		
		newTab.doNavigation(url);
	}
	
	/**
	 * URL, optional headers, suggested mode and bookmark id taken from an intent; mode and id are
	 * -1 when not given.
	 */
	private static class UrlData {
		final String mUrl;
		final Map<String, String> mHeaders;
		final int mMode;
		final long mId;

		UrlData(String url) {
			this(url, null, -1, -1);
		}

		UrlData(String url, Map<String, String> headers) {
			this(url, headers, -1 , -1);
		}

		UrlData(String url, int mode, long id) {
			this(url, null, mode, id);
		}
		
		UrlData(String url, Map<String, String> headers, int mode, long id) {
			mUrl = url;
			mHeaders = headers;
			mMode = mode;
			mId = id;
		}

		/**
		 * Both null and "" count as empty.
		 */
		boolean isEmpty() {
			return TextUtils.isEmpty(mUrl);
		}
	}
	
	/**
	 * Shortcut ids returned by parseUrlShortcut, search URL templates with a %s placeholder, and
	 * search source names.
	 */
	public static class Consts {
		/**
		 * 0 means the text is not a shortcut.
		 */
		private static final int SHORTCUT_INVALID = 0;
		private static final int SHORTCUT_GOOGLE_SEARCH = 1;
		private static final int SHORTCUT_WIKIPEDIA_SEARCH = 2;
		private static final int SHORTCUT_DICTIONARY_SEARCH = 3;
		private static final int SHORTCUT_GOOGLE_MOBILE_LOCAL_SEARCH = 4;

		public static final String SEARCH_SOURCE = "source";
		/**
		 * Prefix and template of the same search URL; the template adds the %s placeholder.
		 */
		public static final String QuickSearch_G_Prefix = "http://www.google.com/m?q=";
		public static final String QuickSearch_G = "http://www.google.com/m?q=%s";
		static final String QuickSearch_W = "http://en.wikipedia.org/w/index.php?search=%s&go=Go";
		static final String QuickSearch_D = "http://dictionary.reference.com/search?q=%s";
		static final String QuickSearch_L = "http://www.google.com/m/search?site=local&q=%s&near=mountain+view";
		private static final String QUERY_PLACE_HOLDER = "%s";
		
		private static final String GOOGLE_SEARCH_SOURCE_SUGGEST = "browser-suggest";
		
		private static final String GOOGLE_SEARCH_SOURCE_SEARCHKEY = "browser-key";
		
		private static final String GOOGLE_SEARCH_SOURCE_GOTO = "browser-goto";
		
		private static final String GOOGLE_SEARCH_SOURCE_TYPE = "browser-type";
		
		private static final String GOOGLE_SEARCH_SOURCE_UNKNOWN = "unknown";
	}
	
	/**
	 * Observes thumbnail storage changes and forwards each as MESSAGE_ID_HOME_DATA_CHANGED to the
	 * handler it was built with.
	 */
	private class BrowserNavigationHomeDataObserver extends ContentObserver {
		
		private Handler mHandler;

		public BrowserNavigationHomeDataObserver(Handler handler) {
			super(handler);
			mHandler = handler;
		}

		/**
		 * The message goes to the given handler, which runs onNavigationHomeDataChanged on the UI
		 * thread.
		 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Message message = new Message();
			message.what = MESSAGE_ID_HOME_DATA_CHANGED;
			mHandler.sendMessage(message);
		}
	}
	
	/**
	 * Watches physical rotation while the orientation is locked and shows the lock button when the
	 * device is turned.
	 */
	private class BrowserSensorEventListener implements SensorEventListener {

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			// Acts only while locked and while system auto-rotate is on.
			if (mOriLock) {
				// A missing auto-rotate setting reads as 0, which disables the check.
				int cur_mode = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
				if (cur_mode != 0) {
					float pitch = event.values[1];
					float roll = event.values[2];
					// values[1] is pitch and values[2] roll in degrees; angles in neither range
					// keep the previous orientation.
					int ori = mPhysicalOri;
					// Example: pitch -90 lies in (-125, -65) and means portrait; pitch -10 with
					// roll 80 means landscape; pitch -10 with roll 20 keeps the old value.
					if ((pitch < -65 && pitch > -125) || (pitch > 65 && pitch < 125)) {
						ori = Configuration.ORIENTATION_PORTRAIT;
					} else if (roll > 65 || roll < -65) {
						ori = Configuration.ORIENTATION_LANDSCAPE;
					}
					// The button is shown only on a change, so holding the device still does not
					// restart its timer.
					if (ori != mPhysicalOri) {
						showOriLockBtn();
						mPhysicalOri = ori;
					}
				}
			}
		}

	}
	
}
