/*
 * Keeps the browser's settings in one shared object: loads them from the default
 * SharedPreferences, rewrites stored values when the build version changes, and pushes them into
 * each registered web view's WebSettings through Observer objects. loadFromDb is the entry point:
 * it runs the migration in onNewVersion, makes sure a home page is stored, fills the fields
 * through syncSharedPreferences, and then picks the storage paths for the app cache, databases and
 * geolocation data. syncSharedPreferences and setIsInNightMode end with update(), which makes
 * every registered Observer copy the fields into its own web view. The setters that take a Context
 * commit the preference and then set the matching field, without notifying observers. Font sizes,
 * zoom, the activity, the page cache size and the default user agent are static and so are shared
 * by all instances and observers, while getInstance chooses a subclass by SDK level that adds
 * database and geolocation clearing and a larger page cache.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebIconDatabase;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.util.LanguageUtil;
import cn.quararen.browser.util.QuararenConstants;
import cn.quararen.common.Misc;
import cn.quararen.common2.downloadmanager.AppSettings;

import java.util.HashMap;
import java.util.Observable;

/**
 * 
 * Class for maintaining Browser settings.
 */

public class BrowserSettings extends Observable
{
    protected final static String TAG = "BrowserSettings";
    /**
     * These font sizes are static, so every Observer applies the same values to every web view on
     * each update.
     */
    protected static int minimumFontSize = 8;
    protected static int minimumLogicalFontSize = 8;
    protected static int defaultFontSize = 16;
    protected static int defaultFixedFontSize = 13;
    /**
     * textSize is static, yet syncSharedPreferences overwrites it from the text_size preference;
     * zoomDensity is never changed in this class.
     */
    protected static WebSettings.TextSize textSize = WebSettings.TextSize.NORMAL;
    protected static WebSettings.ZoomDensity zoomDensity = WebSettings.ZoomDensity.MEDIUM;
    /**
     * Static and set by setActivity. resetHideButtonsInFullScreen uses it as its Context, and
     * clearFormData and clearCache skip their current-tab step while it is null.
     */
    protected static QuaraRenBrowserActivity mActivity;
    /**
     * Set by loadFromDb to 1; BrowserSettingsHigherVersion then raises it to 5 on devices whose
     * memory class is above 16.
     */
    protected static int pageCacheCapacity;

    /**
     * Parsed from load_images_option by getLoadImageModeOptionFromString: "OFF" and "ON" map
     * directly, and any other string gives LOAD_IMAGE_MODE_ON_FOR_WIFI.
     */
    public enum LoadImageModeOption{
        LOAD_IMAGE_MODE_OFF,
        LOAD_IMAGE_MODE_ON,
        LOAD_IMAGE_MODE_ON_FOR_WIFI
    }
    protected LoadImageModeOption loadsImagesChoice;
    protected boolean domStorageEnabled;
    protected boolean databaseEnabled;
    /**
     * databasePath, geolocationDatabasePath and appCachePath are only set by loadFromDb on SDK
     * ECLAIR and above and stay null before that; ObserverHigherVersion passes them to
     * WebSettings.
     */
    protected String databasePath;
    protected boolean geolocationEnabled;
    protected String geolocationDatabasePath;
    protected boolean appCacheEnabled;
    protected String appCachePath;
    /**
     * Allowed values for defaultSearchEngine; setDefaultSearchEngine rejects any other int, so
     * only 0 to 3 can be stored through it.
     */
    public final static int UseSearchEngine_Baidu = 0;
    public final static int UseSearchEngine_Google = 1;
    public final static int UseSearchEngine_Bing = 2;
    public final static int UseSearchEngine_Yahoo = 3;
    protected int defaultSearchEngine = UseSearchEngine_Baidu;
    protected boolean showExitFullScreenTip;
    protected boolean autoEnterFullscreen;
    protected boolean askForLauncherSetting;
    protected boolean alwaysShowTabBar;
    /**
     * hideButtonsInFullScreen and hideStatusBarAlways hold raw preference strings, expected to be
     * one of the PREF_HIDE_* constants below.
     */
    protected String hideButtonsInFullScreen;
    protected String hideStatusBarAlways;
    protected boolean showTabBarInLoading;
    protected boolean isWapSupported;
    /**
     * String values stored under pref_hide_status_mode. getHideStatusBarAlways and
     * getShowStatusBarAlways compare against the last two, so "AUTO" or any unknown value makes
     * both return false.
     */
    public static final String PREF_HIDE_STATUSBAR_AUTO = "AUTO";
    public static final String PREF_HIDE_STATUSBAR_SHOW_NEVER = "ALWAYS_HIDE";
    public static final String PREF_HIDE_STATUSBAR_SHOW_ALWAYS = "ALWAYS_SHOW";
    /**
     * String values of pref_hide_buttons_in_fullscreen; this class itself only ever writes "AUTO",
     * as the default and in resetHideButtonsInFullScreen.
     */
    public static final String PREF_HIDE_BUTTONS_IN_FULLSCREEN_EXCEPT_FULLSCREEN = "EXCEPT_FULLSCREEN";
    public static final String PREF_HIDE_BUTTONS_IN_FULLSCREEN_NEEDED = "NEEDED";
    public static final String PREF_HIDE_BUTTONS_IN_FULLSCREEN_AUTO = "AUTO";
    public static final String PREF_HIDE_BUTTONS_IN_FULLSCREEN_NEVER = "NEVER_SHOW";
    public static final String PREF_HIDE_BUTTONS_IN_FULLSCREEN_ALL = "ALL";

    /**
     * Starts empty; syncSharedPreferences keeps the current value as its fallback when the
     * homepage key is absent.
     */
    protected String homeUrl = "";
    /**
     * Stored inverted under the block_popup_windows key; see syncSharedPreferences.
     */
    protected boolean javaScriptCanOpenWindowsAutomatically;
    protected boolean openInBackground;
    protected String defaultTextEncodingName;
    protected boolean showSecurityWarnings;
    /**
     * Both special modes are parsed by getSpecialModeOptionFromString from "AUTO", "MANU", or
     * anything else, which gives OFF.
     */
    protected SpecialModeOption readingModeOption;
    protected SpecialModeOption forumModeOption;
    protected boolean rememberPasswords;
    protected boolean saveFormData;
    protected boolean landscapeOnly = false;
    /**
     * null means no override. It is chosen when user_agent is "DEFAULT" or any value
     * getUserAgentFromString does not match, and the Observer copies it into WebSettings as it is.
     */
    protected String userAgentString;
    /**
     * Stays Long.MAX_VALUE until loadFromDb replaces it with WebStorageSizeManager's limit on SDK
     * ECLAIR and above.
     */
    protected long appCacheMaxSize = Long.MAX_VALUE;
    protected String jsFlags = "";
    /**
     * Public and not reassigned in this class, so every web view gets NARROW_COLUMNS from the
     * Observer.
     */
    public WebSettings.LayoutAlgorithm layoutAlgorithm =
                                  WebSettings.LayoutAlgorithm.NARROW_COLUMNS;
    /**
     * Parsed by getVolumeButtonSettingOptionFromString; the enable option below decides when this
     * choice applies.
     */
    protected VolumeButtonSettingOption  volumeSettingChoice;
    public enum VolumeButtonSettingOption{
        VOLUME_BUTTON_DEFAULT,
        VOLUME_BUTTON_SCROLL_PAGE,
        VOLUME_BUTTON_SWITCH_TAB
    }
    protected VolumeSettingEnableOption volumeSettingEnableOption;
    public enum VolumeSettingEnableOption{
        VOLUME_BUTTON_ENABLE_ALWAYS,
        VOLUME_BUTTON_ENABLE_ONLY_NO_MUSIC
    }
    /**
     * useWideViewPort, lightTouch and navDump are not assigned after construction in this class,
     * yet Observer copies them into every WebSettings on each update.
     */
    protected boolean useWideViewPort = true;
    protected boolean tracing = false;
    protected boolean lightTouch = false;
    protected boolean navDump = false;
    /**
     * Changed only through setIsInNightMode. Observer does not pass this flag to WebSettings; it
     * calls onNightModeSettingChange on the web view instead.
     */
    protected boolean isNightModeOn = false;
    protected boolean showConsole = true;
    /**
     * Set true by reset and not read from preferences, so every web view gets JavaScript enabled.
     */
    protected boolean javaScriptEnabled;
    protected boolean loadsPageInOverviewMode;
    /**
     * Read from pref_cache_to_sd with a default of true. loadFromDb puts the cache and databases
     * on external storage only when this is true and the card is mounted.
     */
    protected boolean cacheToSD;
    protected DisplayPluginOption flashSupport;
    /**
     * Mapped to WebSettings.PluginState by FlashSupportSetterHigherVersion. It is parsed from "ON"
     * and "ON_DEMAND", and any other value gives OFF.
     */
    public enum DisplayPluginOption
    {
    	DISPLAY_PLUGIN_ON,
    	DISPLAY_PLUGIN_OFF,
    	DISPLAY_PLUGIN_ON_DEMAND
    }
    public static final int MAX_TEXTVIEW_LEN = 80;

    public enum SpecialModeOption{
    	ENTER_AUTOMATICALLY,
    	ENTER_MANUALLY,
    	OFF
    }

    protected SimpleModeOption simpleModeChoice;
    /**
     * Parsed by getSimpleModeOptionsFromString; setSimpleModeOff writes "OFF" and sets
     * SIMPLE_MODE_OFF together.
     */
    public enum SimpleModeOption{
        SIMPLE_MODE_OFF,
        SIMPLE_MODE_ON,
        SIMPLE_MODE_ON_FOR_NON_WIFI
    }
    
    /**
     * Chosen by the user_agent value "CHROME" in getUserAgentFromString; the iPhone and iPad
     * strings below map from "IPHONE3", "IPHONE4" and "IPAD".
     */
    public static final String DESKTOP_USERAGENT = "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_5; en-us) AppleWebKit/525.18 (KHTML, like Gecko) Version/3.1.2 Safari/525.20.1";
    // Safari:
    public static final String IPHONE4_USERAGENT = "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_1 like Mac OS X; zh-cn)AppleWebKit/532.9 (KHTML, like Gecko) Version/4.0.5 Mobile/8B117 Safari/6531.22.7";
    public static final String IPHONE3_USERAGENT = "Mozilla/5.0 (iPhone; U; CPU iPhone OS 3_0 like Mac OS X; en-us) AppleWebKit/528.18 (KHTML, like Gecko) Version/4.0 Mobile/7A341 Safari/528.16";
    public static final String IPAD_USERAGENT = "Mozilla/5.0 (iPad; U; CPU OS 3_2 like Mac OS X; zh-cn) AppleWebKit/531.21.10 (KHTML, like Gecko) Version/4.0.4 Mobile/7B367 Safari/531.21.10";

    /**
     * Only the first Observer constructed sets it, copying that web view's own user agent; later
     * observers leave it unchanged.
     */
    public static String DEFAULT_USERAGENT = null;       // set in the Observer constructor
    /**
     * Set by importData and read by its AsyncTask callbacks, so it holds the last Activity that
     * started an import.
     */
    private Activity mContext;
    /**
     * Holds -1 until setScreenBrightness stores a value.
     */
    private float screenBrightness = -1;

    /**
     * Parsed by getClickActionFromString from "DEFAULT" and "NEW_TAB"; any other value gives
     * CLICK_ACTION_OPEN_IN_BACKGROUND_TAB.
     */
    public enum ClickAction{
        CLICK_ACTION_DEFAULT,             // Default: open in current tab
        CLICK_ACTION_OPEN_IN_NEW_TAB,               // Open in new tab and activate it
        CLICK_ACTION_OPEN_IN_BACKGROUND_TAB        // Open in background.
    }
    protected ClickAction singleClickAction;        // open link in current tab by default
    protected ClickAction longClickAction;        // open link in current tab by default

    /**
     * Parsed from "NONE" and "BACK_FORWARD", the latter also being the preference default; any
     * other value gives LEFT_RIGHT_GESTURE_SWITCH_TABS.
     */
    public enum LeftRightGestureOption{
        LEFT_RIGHT_GESTURE_NONE,
        LEFT_RIGHT_GESTURE_GO_BACK_FORWARD,        // default
        LEFT_RIGHT_GESTURE_SWITCH_TABS
    }


    /**
     * Created in loadFromDb on SDK ECLAIR and above; it is null before then and on older
     * platforms.
     */
    protected WebStorageSizeManager webStorageSizeManager;
    protected LeftRightGestureOption leftRightGestureChoice;

    /**
     * One Observer per web view, so addObserver can replace, and deleteObserver can find, the
     * instance registered with Observable.
     */
    protected HashMap<QuaraRenWebViewCore, Observer> mWebViewsToObservers =
            new HashMap<QuaraRenWebViewCore, Observer>();

    /**
     * Created lazily by getInstance and shared by all later callers.
     */
    protected static BrowserSettings sSingleton;

// -------------------------------------------------------------------------

    private class FlashSupportSetter
    {
    	/**
    	 * Does nothing, so below SDK 8 the web view keeps the plugin state WebSettings already
    	 * has.
    	 */
    	public void setFlashSupport(WebSettings s){
    		// Empty implement, because the flash support depend on the high version sdk interface
    	}
    	
    }
    /**
     * Used from SDK 8. It converts flashSupport to a PluginState with ON as the starting value, so
     * DISPLAY_PLUGIN_ON_DEMAND gives PluginState.ON_DEMAND and DISPLAY_PLUGIN_OFF gives OFF.
     */
    private class FlashSupportSetterHigherVersion extends FlashSupportSetter
    {
    	@Override
    	public void setFlashSupport(WebSettings s)
    	{
    		int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    		try{
	    		// Checked again here, so PluginState is only touched from FROYO on; a
	    		// NoClassDefFoundError from a platform without it is logged rather than thrown.
	    		if (currentapiVersion >= android.os.Build.VERSION_CODES.FROYO){
	    			WebSettings.PluginState state = WebSettings.PluginState.ON;
	    			if (flashSupport == DisplayPluginOption.DISPLAY_PLUGIN_OFF)
	    				state = WebSettings.PluginState.OFF;
	    			else if (flashSupport == DisplayPluginOption.DISPLAY_PLUGIN_ON_DEMAND)
	    				state = WebSettings.PluginState.ON_DEMAND;
	    			s.setPluginState(state);
	    		}
    		}catch(NoClassDefFoundError e)
    		{
    			Log.e(LOG_TAG, "Error, the plugin state class is not implemented", e);
    		}
    	}
    }
    /**
     * Runs reset so every field has its default before loadFromDb reads preferences over it.
     */
    protected BrowserSettings() {
        reset();
    }
    private static final String LOG_TAG = "cn.quararen.browser.controller.BrowserSettings";

    /**
     * Call before relying on the observers: until it runs, homeUrl is empty and the storage paths
     * and webStorageSizeManager are null.
     */
    public void loadFromDb(Context ctx)
    {
        SharedPreferences p =
                PreferenceManager.getDefaultSharedPreferences(ctx);
        PackageInfo pi = Misc.getPackageInfo(ctx);
        int version = pi.versionCode;

        // Gives -1 when no version is stored, so a first run also goes through onNewVersion. For
        // example, versionInDb -1 and version 131 apply the 131 step and, for the international
        // version, the 120 step.
        int versionInDb = p.getInt(Keys.PREF_BUILD_VERSION.name, -1);
        // The migration runs before syncSharedPreferences, so the fields are read from the
        // rewritten values.
        if (version != versionInDb)
            onNewVersion(ctx, versionInDb, version);

        // A missing or empty home page is replaced by "quararen:home" and stored, so homeUrl is never
        // empty after loading.
        if("".equals(p.getString(Keys.PREF_HOMEPAGE.name, "")))
            setHomePage(ctx, "quararen:home");
        // Base value; BrowserSettingsHigherVersion sets it again after this method returns.
        pageCacheCapacity = 1;

        syncSharedPreferences(p);
        // On older platforms the paths stay null and webStorageSizeManager is not created.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
        {
            // Falls back to the private app directory when the SD card is not mounted, as do the
            // database paths below.
            if(cacheToSD && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                appCachePath = AppSettings.getExtenalCacheDir("appCache");
            else
                appCachePath = ctx.getDir("appcache", 0).getPath();
            // The manager measures the disk and the web app cache under appCachePath, so the path
            // must be chosen first; its limit becomes appCacheMaxSize.
            webStorageSizeManager = new WebStorageSizeManager(ctx,
                    new WebStorageSizeManager.StatFsDiskInfo(appCachePath),
                    new WebStorageSizeManager.WebKitAppCacheInfo(appCachePath));
            appCacheMaxSize = webStorageSizeManager.getAppCacheMaxSize();
            if (cacheToSD && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
                databasePath = AppSettings.getExtenalCacheDir("databases");
                geolocationDatabasePath = AppSettings.getExtenalCacheDir("geolocation");
            }
            else
            {
                databasePath = ctx.getDir("databases", 0).getPath();
                geolocationDatabasePath = ctx.getDir("geolocation", 0).getPath();
            }
        }
    }

   	/**
   	 * Copies the stored preferences into the fields, each with its own fallback, and ends with
   	 * update() so all registered web views pick up the values. Unknown strings fall to the last
   	 * branch of their get...FromString mapper rather than failing, except the text size.
   	 */
   	public void syncSharedPreferences(SharedPreferences p){
		 this.homeUrl = p.getString(Keys.PREF_HOMEPAGE.name, homeUrl);
         String loadImages = p.getString(Keys.PREF_LOAD_IMAGES.name, "ON");
         loadsImagesChoice = getLoadImageModeOptionFromString(loadImages);

        // Defaults differ by key: the volume setting falls back to SCROLL_PAGE, volume enabling to
        // ONLY_NO_MUSIC, plugins to ON, and reading and forum modes to AUTO.
        String volumeScollChoiceString = p.getString(Keys.PREF_VOLUME_SETTING.name, "SCROLL_PAGE");
        volumeSettingChoice = getVolumeButtonSettingOptionFromString(volumeScollChoiceString);

        String volumeSettingEnableString = p.getString(Keys.PREF_ENABLE_VOLUME_OPTION.name, "ONLY_NO_MUSIC");
        volumeSettingEnableOption = getVolumeSettingEnableOptionFromString(volumeSettingEnableString);

        String flashSupportString = p.getString(Keys.PREF_PLUGIN_SUPPORT.name, "ON");
        flashSupport = getDisplayPluginChoiceFromString(flashSupportString);

        String readingModeOptStr = p.getString(Keys.PREF_READING_MODE.name, "AUTO");
        readingModeOption = getSpecialModeOptionFromString(readingModeOptStr);
        String forumModeOptStr = p.getString(Keys.PREF_FORUM_MODE.name, "AUTO");
        forumModeOption = getSpecialModeOptionFromString(forumModeOptStr);

        // Default search engine setting. //
        if(!LanguageUtil.isInternationalVersion())
            defaultSearchEngine = p.getInt(Keys.PREF_DEFAULT_SEARCH_ENGINE.name,
                UseSearchEngine_Baidu);
        else
            defaultSearchEngine = p.getInt(Keys.PREF_DEFAULT_SEARCH_ENGINE.name,
                UseSearchEngine_Google);


        // These booleans default to true, except showTabBarInLoading, which defaults to false.
        showExitFullScreenTip = p.getBoolean(Keys.PREF_SHOW_EXIT_FULL_SCREEN_TIP.name, true);
        autoEnterFullscreen= p.getBoolean(Keys.PREF_AUTO_ENTER_FULLSCREEN.name, true);
        askForLauncherSetting = p.getBoolean(Keys.PREF_ASK_FOR_LAUNCHER_SETTING.name, true);
        alwaysShowTabBar = p.getBoolean(Keys.PREF_ALWAYS_SHOW_TABBAR.name, true);
        // The string is stored as read, without checking it against the PREF_HIDE constants.
        hideButtonsInFullScreen = p.getString(Keys.PREF_HIDE_BUTTONS_IN_FULLSCREEN.name,PREF_HIDE_BUTTONS_IN_FULLSCREEN_AUTO);
        showTabBarInLoading = p.getBoolean(Keys.PREF_SHOW_TABBAR_IN_LOADING.name, false);
        hideStatusBarAlways = p.getString(Keys.PREF_HIDE_STATUS_MODE.name, PREF_HIDE_STATUSBAR_AUTO);
        
        // As with the search engine default just above, the fallback depends on
        // isInternationalVersion: WAP support defaults on unless it returns true, in the same case
        // where Google replaces Baidu as the default engine.
        if(!LanguageUtil.isInternationalVersion()){
            isWapSupported = p.getBoolean(Keys.PREF_WAP_SUPPORT.name, true);
        }
        else{
            isWapSupported = p.getBoolean(Keys.PREF_WAP_SUPPORT.name, false);
        }
        
        // The stored flag means popups are blocked, so it is inverted both ways. With the key
        // absent and the field false, the default passed is true, and !true keeps the field false.
        String string = "block_popup_windows";
        javaScriptCanOpenWindowsAutomatically = !p.getBoolean(string, !javaScriptCanOpenWindowsAutomatically);

        // Falls back to the current field, which reset sets to true.
        rememberPasswords = p.getBoolean("remember_passwords", rememberPasswords);
        saveFormData = p.getBoolean("save_formdata", saveFormData);

        String textSizeString = textSize.name();
        textSizeString = p.getString(Keys.PREF_TEXT_SIZE.name, textSizeString);
        // valueOf throws IllegalArgumentException if the stored string is not exactly a TextSize
        // constant name such as "NORMAL"; the fallback is the name of the current textSize.
        textSize = WebSettings.TextSize.valueOf(textSizeString);
        defaultTextEncodingName = p.getString(Keys.PREF_DEFAULT_TEXT_ENCODING.name, "utf-8");


        // Defaults to false here, while onNewVersion writes true for the international version
        // when the version passes 120.
        loadsPageInOverviewMode = p.getBoolean(Keys.PREF_OVERVIEW_MODE.name, false);

        // Takes the stored value, with the current field as fallback; the comparison only avoids
        // writing the same value again.
        boolean landscapeOnlyTemp = p.getBoolean("landscape_only", landscapeOnly);

        if(landscapeOnlyTemp != landscapeOnly){
            landscapeOnly = landscapeOnlyTemp;
        }
        String simpleMode = p.getString(Keys.PREF_SIMPLE_MODE.name, "OFF");
        simpleModeChoice = getSimpleModeOptionsFromString(simpleMode);
        // The default "DEFAULT" makes userAgentString null.
        String userAgentChoiceString = p.getString(Keys.PREF_USER_AGENT.name, "DEFAULT");
        userAgentString = getUserAgentFromString(userAgentChoiceString);

        String leftRightGesture = p.getString(Keys.PREF_LEFT_RIGHT_GESTURE.name, "BACK_FORWARD");
        leftRightGestureChoice = getLeftRightGestureFromString(leftRightGesture);

        // Both click actions default to "DEFAULT", which maps to CLICK_ACTION_DEFAULT.
        String singleClickString = p.getString(Keys.PREF_SINGLE_CLICK_ACTION.name,
                                                                "DEFAULT");
        singleClickAction = getClickActionFromString(singleClickString);

        String longClickString = p.getString(Keys.PREF_LONG_CLICK_ACTION.name,
                                                                "DEFAULT");
        longClickAction= getClickActionFromString(longClickString);

        // HTML5 API flags
        appCacheEnabled = p.getBoolean("enable_appcache", appCacheEnabled);
        // The HTML5 flags fall back to their current values, which reset sets to true; of the two
        // Observer classes, only ObserverHigherVersion applies them.
        databaseEnabled = p.getBoolean("enable_database", databaseEnabled);
        domStorageEnabled = p.getBoolean("enable_domstorage", domStorageEnabled);
        geolocationEnabled = p.getBoolean("enable_geolocation", geolocationEnabled);

        // Read last, but loadFromDb uses it only after this method returns, to choose the storage
        // paths.
        cacheToSD = p.getBoolean("pref_cache_to_sd", true);
        // Notifies observers even when nothing changed, because update() always sets the changed
        // flag.
        update();
    }

   	public boolean getIsWAPSupport(){
    	return isWapSupported;
    }

    public String getHomePage()
    {
        return homeUrl;
    }

    public String getJsFlags() {
        return jsFlags;
    }

    public boolean getIsInNightMode() {
        return isNightModeOn;
    }

    public float getScreenBrightness(){
        return screenBrightness;
    }

    public void setScreenBrightness(float value){
        screenBrightness = value;
    }

    /**
     * Observers are notified only when the value actually changes; setting the same value does
     * nothing.
     */
    public void setIsInNightMode(boolean value) {
        if (isNightModeOn != value) {
            isNightModeOn = value;
            update();
        }
    }
    public SpecialModeOption getReadingModeOption(){
    	return this.readingModeOption;
    }
    public SpecialModeOption getForumModeOption(){
    	return this.forumModeOption;
    }
    public int getDefaultSearchEngine(){
    	return this.defaultSearchEngine;
    }
	/**
	 * Returns null when no user agent override is chosen.
	 */
	public String getUserAgent() {
			return userAgentString;
	}

    /**
     * Validates first, so an invalid value leaves both the stored preference and the field
     * untouched; commit writes the preference synchronously before the field changes.
     */
    public void setDefaultSearchEngine(Context context, int value){
    	if(value != UseSearchEngine_Baidu && value != UseSearchEngine_Google && value != UseSearchEngine_Bing
    			&& value != UseSearchEngine_Yahoo)
    		throw new IllegalArgumentException("value");
    	SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt(Keys.PREF_DEFAULT_SEARCH_ENGINE.name, value);
        ed.commit();
        this.defaultSearchEngine = value;

    }
   public boolean getAskForLauncherSettings(){
	   return askForLauncherSetting;
   }

   /**
    * Same pattern as setDefaultSearchEngine but without validation. Like the other Context
    * setters, it does not call update(), so web views are not notified.
    */
   public void setAskForLauncherSettings(Context context, boolean value){
	   SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
       ed.putBoolean(Keys.PREF_ASK_FOR_LAUNCHER_SETTING.name, value);
       ed.commit();
       this.askForLauncherSetting = value;
  }
    public void setAutoEnterFullscreen(Context context, boolean value){
    	SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putBoolean(Keys.PREF_AUTO_ENTER_FULLSCREEN.name, value);
        ed.commit();
        this.autoEnterFullscreen = value;
    }
    public boolean getAutoEnterFullscreen(){
    	return this.autoEnterFullscreen;
    }
    public boolean getAlwaysShowTabBar(){
    	return this.alwaysShowTabBar;
    }
    public String getHideButtonsInFullScreen(){
    	return this.hideButtonsInFullScreen;
    }
    /**
     * Uses the activity from setActivity as its Context. It writes only the stored preference,
     * leaving hideButtonsInFullScreen as it was until syncSharedPreferences runs again.
     */
    public void resetHideButtonsInFullScreen(){   
    	SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
        ed.putString(Keys.PREF_HIDE_BUTTONS_IN_FULLSCREEN.name, PREF_HIDE_BUTTONS_IN_FULLSCREEN_AUTO);
        ed.commit();  	
    }
   
    public boolean getShowTabBarInLoading(){
    	return this.showTabBarInLoading;
    }
    
    /**
     * True only for "ALWAYS_HIDE"; with "AUTO", both this and getShowStatusBarAlways return false.
     */
    public boolean getHideStatusBarAlways() {
    	return this.hideStatusBarAlways.equals(PREF_HIDE_STATUSBAR_SHOW_NEVER);
    }
    
    public boolean getShowStatusBarAlways() {
    	return this.hideStatusBarAlways.equals(PREF_HIDE_STATUSBAR_SHOW_ALWAYS);
    }
    
    public boolean getShowExitFullScreenTip(){
    	return this.showExitFullScreenTip;
    }
    public void setShowExitFullScreenTip(Context context, boolean value){
    	SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putBoolean(Keys.PREF_SHOW_EXIT_FULL_SCREEN_TIP.name, value);
        ed.commit();
        this.showExitFullScreenTip = value;
    }
    /**
     * Stores the url with commit and sets homeUrl at once; observers are not notified, and
     * Observer does not read homeUrl.
     */
    public void setHomePage(Context context, String url)
    {
        // Update current settings
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString(Keys.PREF_HOMEPAGE.name, url);
        ed.commit();
        homeUrl = url;
    }

    public WebSettings.TextSize getTextSize()
    {
        return textSize;
    }

    public WebSettings.ZoomDensity getDefaultZoom()
    {
        return zoomDensity;
    }


    public boolean openInBackground()
    {
        return openInBackground;
    }
    public boolean showSecurityWarnings(){
        return this.showSecurityWarnings;
    }




    public boolean isLightTouch(){
        return lightTouch;
    }
    public SimpleModeOption getSimpleModeChoice(){
        return simpleModeChoice;
    }
    public LoadImageModeOption getLoadImageMode(){
        return this.loadsImagesChoice;
    }
    public VolumeButtonSettingOption getVolumeButtonMode(){
        return this.volumeSettingChoice;
    }
    public VolumeSettingEnableOption getVolumeButtonEnableOption(){
        return this.volumeSettingEnableOption;
    }
    public LeftRightGestureOption getLeftRightGestureChoice(){
        return this.leftRightGestureChoice;
    }

    /**
     * Writes the same "OFF" string that getSimpleModeOptionsFromString maps back to
     * SIMPLE_MODE_OFF, keeping the stored value and the field in step.
     */
    public void setSimpleModeOff(Context context){
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putString(Keys.PREF_SIMPLE_MODE.name, "OFF");
        ed.commit();
        this.simpleModeChoice = SimpleModeOption.SIMPLE_MODE_OFF;
    }

    public ClickAction getSingleClickAction(){
        return this.singleClickAction;
    }
    public ClickAction getLongClickAction(){
        return this.longClickAction;
    }

    /**
     * Registers at most one Observer per web view, removing any earlier one for the same view from
     * Observable first. From SDK 5 the observer also applies the HTML5 storage settings. The new
     * observer is not run here; it gets values on the next update().
     */
    public Observer addObserver(QuaraRenWebViewCore w)
    {
        Observer old = mWebViewsToObservers.get(w);
        if (old != null)
            super.deleteObserver(old);
        Observer o;
        if (Build.VERSION.SDK_INT >= 5)
            o = new BrowserSettings.ObserverHigherVersion(w);
        else
            o = new Observer(w);
        mWebViewsToObservers.put(w, o);
        super.addObserver(o);
        return o;
    }

    /**
     * Does nothing for a web view that was never added.
     */
    public void deleteObserver(QuaraRenWebViewCore w)
    {
        Observer o = mWebViewsToObservers.get(w);
        if (o != null) {
            mWebViewsToObservers.remove(w);
            super.deleteObserver(o);
        }
    }

    /**
     * Built on the first call: above SDK 5 the subclass supplies database and geolocation clearing
     * and the larger page cache. Later calls return the same object.
     */
    public static BrowserSettings getInstance()
    {
        if (sSingleton == null)
        {
            if (Build.VERSION.SDK_INT > 5) {
                sSingleton = new BrowserSettingsHigherVersion();
            }
            else
                sSingleton = new BrowserSettings();
         }
        return sSingleton;
    }
    public void setActivity(QuaraRenBrowserActivity activity)
    {
        mActivity = activity;
    }
    /**
     * setChanged is required because Observable.notifyObservers does nothing while the changed
     * flag is clear; it clears the flag again before calling each Observer.update.
     */
    public void update()
    {
        setChanged();
        notifyObservers();
    }

    /**
     * Returns the result of ImportExportBookmarks.exportBookmarks for BACKUP_PATH, running on the
     * calling thread.
     */
    public boolean exportData(Activity context) {
        return ImportExportBookmarks.exportBookmarks(context, QuararenConstants.BACKUP_PATH);

    }
    public DisplayPluginOption getFlashSupport(){
    	return this.flashSupport;
    }

    /**
     * Picks the setter by SDK level on each call: from 8 the PluginState mapping is applied, and
     * below that nothing changes.
     */
    public void setFlashSupport(WebSettings s){
    	FlashSupportSetter setter;
    	if (Build.VERSION.SDK_INT >= 8)
    		setter = new FlashSupportSetterHigherVersion();
    	else
    		setter = new FlashSupportSetter();
    	setter.setFlashSupport(s);
    }

    /**
     * Shows a non-cancelable, indeterminate progress dialog, runs
     * ImportExportBookmarks.importBookmarkHistory off the UI thread through AsyncTask, and reports
     * success or failure with a toast; execute must be called from the UI thread, as AsyncTask
     * requires.
     */
    public void importData(Activity context) {
        mContext = context;
        final ProgressDialog pDialog = new ProgressDialog(mContext);

        pDialog.setIcon(R.drawable.icon);
        pDialog.setMessage(mContext.getResources().getString(R.string.importing_favorite_files));
        pDialog.setIndeterminate(true);
        pDialog.setCancelable(false);
        AsyncTask<Void, Boolean, Boolean> importBookmark = new AsyncTask<Void, Boolean, Boolean>()
        {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                pDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs on a background thread; the result reaches the UI only in onPostExecute.
                return  ImportExportBookmarks.importBookmarkHistory(mContext);
            }

            @Override
            protected void onPostExecute(Boolean result) {     
                super.onPostExecute(result);
                // The dialog is dismissed and the result toast shown only if the activity is still
                // there and the dialog visible; otherwise the result is silently dropped.
                if(!mContext.isFinishing() && pDialog.isShowing())
                {
                    pDialog.dismiss();
                    if(result)
                    {
                        Toast.makeText(mContext, mContext.getResources().getText(R.string.import_bookmark_sucess),Toast.LENGTH_SHORT).show();
                    }else{
                        Toast.makeText(mContext, mContext.getResources().getText(R.string.import_bookmark_failure),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };      
        importBookmark.execute();
    }

    /**
     * Removes every cookie through CookieManager; the context argument is not used.
     */
    public void clearCookies(Context context) {
            CookieManager cm = CookieManager.getInstance();
            cm.removeAllCookie();
    }

    /**
     * Deletes history rows that are neither bookmarks nor inside a folder, so saved bookmarks
     * survive, then clears the platform's stored searches.
     */
    public void clearHistory(Context context)
    {
        ContentResolver resolver = context.getContentResolver();
        String where = "bookmark = 0 AND folder_id IS NULL";
        resolver.delete(BrowserHistoryDataProvider.HISTORY_URI,
            where, null);
        try{
            // Failures here are logged and swallowed, so the history rows deleted above stay
            // deleted.
            Browser.clearSearches(resolver);
        }catch(IllegalArgumentException e){
            // In case it happens to retrieve searches from database
            Log.e(LOG_TAG, "Error, no search provider is registered in the device", e);
        }catch(SQLiteException e){
            //In case it happens to access the database
            Log.e(LOG_TAG, "Error, DB access error", e);
        }
    }

    /**
     * Clears the WebView database's form data, then the current tab's web view when an activity is
     * set and that view is not destroyed; other open tabs are not visited.
     */
    public void clearFormData(Context context) 
    {
        WebViewDatabase db = WebViewDatabase.getInstance(context);
        db.clearFormData();
        if(mActivity!=null) {
            QuaraRenWebViewCore w=(QuaraRenWebViewCore)mActivity.getTabController().getCurrentTab().getWebView();
            if (w!=null&&!w.isDestroyed()) {
                w.clearFormData();
            }       
        }
    }

    /**
     * Removes both saved site passwords and HTTP authentication credentials from the WebView
     * database.
     */
    public void clearPasswords(Context context) 
    {
        WebViewDatabase db = WebViewDatabase.getInstance(context);
        db.clearUsernamePassword();
        db.clearHttpAuthUsernamePassword();
    }

    /**
     * Does nothing in this class; BrowserSettingsHigherVersion replaces it with
     * WebStorage.deleteAllData.
     */
    public void clearDatabases(Context context) 
    {
    }

    /**
     * Does nothing in this class; BrowserSettingsHigherVersion replaces it with
     * GeolocationPermissions.clearAll.
     */
    public void clearLocationAccess(Context context) 
    {
    }
    
    /**
     * Removes all favicons, then calls clearCache(true) on the current tab's web view, which also
     * removes the cached files on disk.
     */
    public void clearCache(Context context) 
    {
        WebIconDatabase.getInstance().removeAllIcons();  
        if(mActivity!=null) {
            QuaraRenWebViewCore w=(QuaraRenWebViewCore)mActivity.getTabController().getCurrentTab().getWebView();
            if (w!=null&&!w.isDestroyed()) {
                w.clearCache(true);
            }       
        }
    }
    
    /**
     * Order matters: the fields are reset first, then all preferences are cleared and refilled
     * from R.xml.preferences (readAgain true forces this even if defaults were applied before),
     * and the upgrade prompt and home page are written last so the clear does not erase them.
     * syncSharedPreferences is not called, so fields other than homeUrl keep their reset() values
     * until it runs.
     */
    public void resetDefaultPreferences(Context ctx) {
        reset();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);

        p.edit().clear().commit();
        PreferenceManager.setDefaultValues(ctx, R.xml.preferences, true);
        p.edit().putBoolean(Keys.PREF_PROMPT_FOR_APKUPGRADE.name, !LanguageUtil.isInternationalVersion()).commit();
        setHomePage(ctx, "quararen:home");
        // Also restores the download settings kept by AppSettings.
        AppSettings.setPauseDownloadWhenWifiDisconnected(ctx, true);
        AppSettings.resetStorageDir();
    }

    /**
     * Each step applies only when oldVersion is below and newVersion at or above its threshold;
     * recording newVersion at the end makes the steps run once per version change, and all edits
     * go through one editor and a single commit.
     */
    public void onNewVersion(Context ctx, int oldVersion, int newVersion)
    {
        SharedPreferences p =
                PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor ed = p.edit();
        if(oldVersion < 120 && newVersion >= 120 && LanguageUtil.isInternationalVersion())
        {
            // International version: reading and forum modes off, overview mode on.
            ed.putString(Keys.PREF_READING_MODE.name, "OFF");
            ed.putString(Keys.PREF_FORUM_MODE.name, "OFF");
            ed.putBoolean(Keys.PREF_OVERVIEW_MODE.name, true);
        }
        if(oldVersion < 131 && newVersion >= 131)
        {
            // Converts the single volume_scrollpage_option value into the two newer keys: "ON"
            // enables the volume keys always, "OFF" sets the button action to DEFAULT, and
            // anything else, including the missing-key fallback, stores ONLY_NO_MUSIC.
            String on = "ON";
            String off = "OFF";
            String value = p.getString("volume_scrollpage_option", "ON_NO_MUSIC");
            if(value.equals(on)){
                ed.putString(Keys.PREF_ENABLE_VOLUME_OPTION.name, "ALWAYS");
            }
            else if(value.equals(off)){
                ed.putString(Keys.PREF_VOLUME_SETTING.name, "DEFAULT");
            }
            else{
                // Default as ONLY when not music played.
               ed.putString(Keys.PREF_ENABLE_VOLUME_OPTION.name, "ONLY_NO_MUSIC");

            }

        }
        // Written only when absent, so an existing choice survives upgrades; the value depends on
        // isInternationalVersion.
        if(!p.contains(Keys.PREF_PROMPT_FOR_APKUPGRADE.name))
        	ed.putBoolean(Keys.PREF_PROMPT_FOR_APKUPGRADE.name, !LanguageUtil.isInternationalVersion());
        ed.putInt(Keys.PREF_BUILD_VERSION.name, newVersion);
        ed.commit();
    }

    /**
     * Sets the in-memory defaults without touching preferences; homeUrl, textSize, the volume
     * enable option, the gesture and the click actions are left as they are.
     */
    protected void reset()
    {
        defaultTextEncodingName = "utf-8";
        loadsImagesChoice = LoadImageModeOption.LOAD_IMAGE_MODE_ON;
        volumeSettingChoice = VolumeButtonSettingOption.VOLUME_BUTTON_SCROLL_PAGE;
        javaScriptEnabled = true;
        flashSupport = DisplayPluginOption.DISPLAY_PLUGIN_ON;
        javaScriptCanOpenWindowsAutomatically = false;
        readingModeOption = SpecialModeOption.ENTER_AUTOMATICALLY;
        forumModeOption = SpecialModeOption.ENTER_AUTOMATICALLY;
        defaultSearchEngine = UseSearchEngine_Baidu;
        showExitFullScreenTip = true;
        autoEnterFullscreen = true;
        alwaysShowTabBar = true;
        hideButtonsInFullScreen = PREF_HIDE_BUTTONS_IN_FULLSCREEN_AUTO;
        showTabBarInLoading = false;
        hideStatusBarAlways = PREF_HIDE_STATUSBAR_AUTO;
        askForLauncherSetting = true;
        showSecurityWarnings = true;
        rememberPasswords = true;
        saveFormData = true;
        openInBackground = false;
        landscapeOnly = false;
        loadsPageInOverviewMode = false;
        appCacheEnabled = true;
        databaseEnabled = true;
        domStorageEnabled = true;
        geolocationEnabled = true;
        simpleModeChoice = SimpleModeOption.SIMPLE_MODE_OFF;
        userAgentString = null;
    }
    /**
     * The matches are exact and case-sensitive, and any other string gives
     * LOAD_IMAGE_MODE_ON_FOR_WIFI; value must not be null, since equals is called on it.
     */
    protected LoadImageModeOption getLoadImageModeOptionFromString(String value){
       	if(value.equals("OFF"))
               return LoadImageModeOption.LOAD_IMAGE_MODE_OFF;

   	   	else if(value.equals("ON"))
   	   		return LoadImageModeOption.LOAD_IMAGE_MODE_ON;
   	   	else
               return LoadImageModeOption.LOAD_IMAGE_MODE_ON_FOR_WIFI;

    }

    /**
     * Any value other than "DEFAULT" and "SWITCH_TAB" scrolls the page, which also covers the
     * preference default "SCROLL_PAGE".
     */
    protected VolumeButtonSettingOption getVolumeButtonSettingOptionFromString(String value){
        if(value.equals("DEFAULT"))
          return VolumeButtonSettingOption.VOLUME_BUTTON_DEFAULT;
        else if (value.equals("SWITCH_TAB"))
          return VolumeButtonSettingOption.VOLUME_BUTTON_SWITCH_TAB;
        else
          return VolumeButtonSettingOption.VOLUME_BUTTON_SCROLL_PAGE;
    }
    /**
     * Only "ALWAYS" enables the buttons at all times; "ONLY_NO_MUSIC", as written by onNewVersion,
     * and any other value fall to the second option.
     */
    protected VolumeSettingEnableOption getVolumeSettingEnableOptionFromString(String value){
       if(value.equals("ALWAYS"))
           return VolumeSettingEnableOption.VOLUME_BUTTON_ENABLE_ALWAYS;
      else
          return VolumeSettingEnableOption.VOLUME_BUTTON_ENABLE_ONLY_NO_MUSIC;
    }
    /**
     * An unknown string turns simple mode on for non-Wi-Fi networks rather than off.
     */
    protected SimpleModeOption getSimpleModeOptionsFromString(String value){
        if(value.equals("OFF"))
            return SimpleModeOption.SIMPLE_MODE_OFF;
        else if (value.equals("ON"))
            return SimpleModeOption.SIMPLE_MODE_ON;
        else
            return SimpleModeOption.SIMPLE_MODE_ON_FOR_NON_WIFI;
    }
    /**
     * Returns null for "DEFAULT" and any unmatched value; the "CHROME" choice returns
     * DESKTOP_USERAGENT.
     */
    protected String getUserAgentFromString(String value){
        if(value.equals("CHROME"))
          return BrowserSettings.DESKTOP_USERAGENT;
        else if(value.equals("IPHONE3"))
          return BrowserSettings.IPHONE3_USERAGENT;
        else if(value.equals("IPHONE4"))
          return BrowserSettings.IPHONE4_USERAGENT;
        else if(value.equals("IPAD"))
          return BrowserSettings.IPAD_USERAGENT;
        else
          return null;
    }
    /**
     * Any value other than "ON" and "ON_DEMAND" turns plugins off.
     */
    protected DisplayPluginOption getDisplayPluginChoiceFromString(String value)
    {
    	if(value.equals("ON"))
    		return DisplayPluginOption.DISPLAY_PLUGIN_ON;
    	else if(value.equals("ON_DEMAND"))
    		return DisplayPluginOption.DISPLAY_PLUGIN_ON_DEMAND;
    	else
    		return DisplayPluginOption.DISPLAY_PLUGIN_OFF;
    }
    /**
     * "OFF", as written by onNewVersion, falls to the last branch along with any other unknown
     * string.
     */
    protected SpecialModeOption getSpecialModeOptionFromString(String value)
    {
    	if(value.equals("AUTO"))
    		return SpecialModeOption.ENTER_AUTOMATICALLY;
    	else if(value.equals("MANU"))
    		return SpecialModeOption.ENTER_MANUALLY;
    	else
    		return SpecialModeOption.OFF;
    }
    /**
     * Only "NONE" and "BACK_FORWARD" are matched; anything else switches tabs.
     */
    protected LeftRightGestureOption getLeftRightGestureFromString(String value){
        if(value.equals("NONE"))
            return LeftRightGestureOption.LEFT_RIGHT_GESTURE_NONE;
        else if(value.equals("BACK_FORWARD"))
            return LeftRightGestureOption.LEFT_RIGHT_GESTURE_GO_BACK_FORWARD;
        else
            return LeftRightGestureOption.LEFT_RIGHT_GESTURE_SWITCH_TABS;
    }
    /**
     * Only "DEFAULT" and "NEW_TAB" are matched; anything else opens the link in a background tab.
     */
    protected ClickAction getClickActionFromString(String value){
        if(value.equals("DEFAULT"))
            return ClickAction.CLICK_ACTION_DEFAULT;
        else if(value.equals("NEW_TAB"))
            return ClickAction.CLICK_ACTION_OPEN_IN_NEW_TAB;
        else
            return ClickAction.CLICK_ACTION_OPEN_IN_BACKGROUND_TAB;
    }
    // Use a custom Observer so that we can notify the WebView object when
    // there is a change in settings.
    public static class Observer implements java.util.Observer {
        /**
         * The one web view this observer configures; update skips it once it is destroyed.
         */
        protected QuaraRenWebViewCore mWebView;
        /**
         * Package-private, so observers are created by addObserver, which also registers them.
         */
        Observer(QuaraRenWebViewCore w)
        {
            if (DEFAULT_USERAGENT == null)
                DEFAULT_USERAGENT = w.getSettings().getUserAgentString();
            mWebView = w;
        }
        /**
         * Pushes the current settings into the web view's WebSettings on every notification. o
         * must be a BrowserSettings, since it is cast without a check; the font sizes, text size
         * and zoom come from static fields and the rest from the instance.
         */
        public void update(Observable o, Object arg)
        {
            if (mWebView == null || mWebView.isDestroyed())
                return;
            BrowserSettings b = (BrowserSettings) o;
            WebSettings s = mWebView.getSettings();
            // Plugin state is applied first, through the SDK-dependent setter.
            b.setFlashSupport(s);

            s.setLayoutAlgorithm(b.layoutAlgorithm);

            s.setUserAgentString(b.userAgentString);
            s.setUseWideViewPort(b.useWideViewPort);
            // LOAD_IMAGE_MODE_ON_FOR_WIFI is applied by the web view at each load, on the network
            // of that moment.
            if(b.loadsImagesChoice == LoadImageModeOption.LOAD_IMAGE_MODE_OFF)
                s.setBlockNetworkImage(true);
            else if(b.loadsImagesChoice == LoadImageModeOption.LOAD_IMAGE_MODE_ON)
                s.setBlockNetworkImage(false);

            s.setJavaScriptEnabled(b.javaScriptEnabled);
            s.setJavaScriptCanOpenWindowsAutomatically(
                      b.javaScriptCanOpenWindowsAutomatically);

            s.setDefaultTextEncodingName(b.defaultTextEncodingName);
            s.setMinimumFontSize(minimumFontSize);
            s.setMinimumLogicalFontSize(minimumLogicalFontSize);
            s.setDefaultFontSize(defaultFontSize);
            s.setDefaultFixedFontSize(defaultFixedFontSize);
            s.setNavDump(b.navDump);
            s.setDefaultTextEncodingName(b.defaultTextEncodingName);
            // Text size and night mode are handed to the web view itself rather than to
            // WebSettings.
            mWebView.onTextSizeSettingChange(textSize);
            mWebView.onNightModeSettingChange();
            s.setDefaultZoom(zoomDensity);
            s.setLightTouchEnabled(b.lightTouch);
            s.setSaveFormData(b.saveFormData);
            s.setSavePassword(b.rememberPasswords);
            // These two values are fixed and reapplied on every update, whatever the preferences
            // say.
            s.setNeedInitialFocus(false);
            s.setSupportMultipleWindows(true);
        }
    }

    /**
     * Used from SDK 5: it adds overview mode, the HTML5 storage flags and their paths after the
     * base settings.
     */
    public static class ObserverHigherVersion extends Observer{
        ObserverHigherVersion(QuaraRenWebViewCore w) {
            super(w);
        }

        public void update(Observable o, Object arg)
        {
            super.update(o, arg);

            // Checked again because the early return in the base update does not stop this method.
            if (mWebView == null || mWebView.isDestroyed()) return;
            BrowserSettings b = (BrowserSettings) o;
            WebSettings s = mWebView.getSettings();
            s.setLoadWithOverviewMode(b.loadsPageInOverviewMode);

            s.setAppCacheEnabled(b.appCacheEnabled);
            s.setDatabaseEnabled(b.databaseEnabled);
            s.setDomStorageEnabled(b.domStorageEnabled);
            s.setGeolocationEnabled(b.geolocationEnabled);
            // The limit and paths come from loadFromDb; before it runs they are Long.MAX_VALUE and
            // null.
            s.setAppCacheMaxSize(b.appCacheMaxSize);
            s.setAppCachePath(b.appCachePath);
            s.setDatabasePath(b.databasePath);
            s.setGeolocationDatabasePath(b.geolocationDatabasePath);
        }
    }

    /**
     * Returned by getInstance above SDK 5; it fills in the clearing methods that are empty in the
     * base class and sizes the page cache by memory class.
     */
    public static class BrowserSettingsHigherVersion extends BrowserSettings {

        public BrowserSettingsHigherVersion() {
            super.reset();
        }

        public void clearDatabases(Context context)
        {
            WebStorage.getInstance().deleteAllData();
        }

        public void clearLocationAccess(Context context) 
        {
            GeolocationPermissions.getInstance().clearAll();
        }

        public void deleteObserver(QuaraRenWebViewCore w)
        {
            Observer o = mWebViewsToObservers.get(w);
            if (o != null) {
                mWebViewsToObservers.remove(w);
                super.deleteObserver(o);
            }
        }

        /**
         * Sets pageCacheCapacity after the base load has set it to 1; getMemoryClass is in
         * megabytes, so 24 gives 5 and 16 gives 1.
         */
        @Override
        public void loadFromDb(Context ctx) {
            super.loadFromDb(ctx);
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am.getMemoryClass() > 16) {
                pageCacheCapacity = 5;
            } else {
                pageCacheCapacity = 1;
            }
        }
    }

    /**
     * Each constant carries in name the SharedPreferences key string that is actually read and
     * written; some keys in syncSharedPreferences and onNewVersion are plain strings instead.
     */
    public enum Keys{
    	PREF_LOAD_IMAGES("load_images_option", true),
        PREF_OVERVIEW_MODE("overview_mode", true),
        PREF_ABOUT_DIALOG("pre_about_dialog", true),
        PREF_CLEAR_CACHE("privacy_clear_cache", true),
        PREF_EXTRAS_RESET_DEFAULTS("reset_default_preferences", true),
        PREF_TEXT_SIZE("text_size",true),
        PREF_AUTO_ENTER_FULLSCREEN("pref_auto_enter_fullscreen", true),
        PREF_SIMPLE_MODE("pref_simple_mode_choice", true),
        PREF_PROMPT_FOR_APKUPGRADE("pref_prompt_for_apkupgrade", true),
        PREF_VOLUME_SETTING("volume_setting_option", true),
        PREF_LEFT_RIGHT_GESTURE("left_right_edge_gesture_option", true),
        PREF_ENABLE_VOLUME_OPTION("apply_volume_setting_option", false),
        PREF_CLEAR_COOKIES("privacy_clear_cookies", false),
        PREF_CLEAR_HISTORY("privacy_clear_history", false),
        PREF_HOMEPAGE("homepage", false),
        PREF_CLEAR_FORM_DATA("privacy_clear_form_data", false),
        PREF_CLEAR_PASSWORDS("privacy_clear_passwords", false),
        PREF_DEBUG_SETTINGS("debug_menu", false),
        PREF_WEBSITE_SETTINGS("website_settings", false),
        PREF_DEFAULT_ZOOM("default_zoom", false),
        PREF_SHOW_EXIT_FULL_SCREEN_TIP("pref_show_exit_full_screen_tip", false),
        PREF_DEFAULT_SEARCH_ENGINE("defaultSearchEngine", false),
        PREF_ASK_FOR_LAUNCHER_SETTING("pref_ask_for_launcher_setting", false),
        PREF_ALWAYS_SHOW_TABBAR("pref_always_show_tabbar", false),
        PREF_HIDE_BUTTONS_IN_FULLSCREEN("pref_hide_buttons_in_fullscreen", false),
        PREF_SHOW_TABBAR_IN_LOADING("pref_show_tabbar_in_loading", false),
        PREF_SHOW_TIPS_SETTING("pref_show_tips_setting", false),
        PREF_HIDE_STATUS_MODE("pref_hide_status_mode", false),
        PREF_DEFAULT_TEXT_ENCODING("default_text_encoding", false),
        PREF_CLEAR_GEOLOCATION_ACCESS("privacy_clear_geolocation_access", false),
        PREF_ENTER_READING_MODE_AUTOMATICALLY("enter_reading_mode", false),
        PREF_ONE_CLICK_BACKUP("one_key_export", false),
        PREF_ONE_CLICK_IMPORT("one_key_import", false),
        PREF_AUTO_CLEAR_CACHE_EXIT("pref_auto_clear_cache", false),
        PREF_EXIT_CONFIRMATION("pref_exit_confirmation", false),
        PREF_USER_AGENT("user_agent", false),
        PREF_WAP_SUPPORT("pref_wap_support", false),
        PREF_READING_MODE("reading_mode", false),
        PREF_FORUM_MODE("forum_mode", false),
        PREF_PLUGIN_SUPPORT("plugin_support", false),
        PREF_BUILD_VERSION("build_version", false),
        PREF_SINGLE_CLICK_ACTION("single_click_action", false),
        PREF_LONG_CLICK_ACTION("long_click_action", false);
        public final String name;
        public final boolean isCommonKey;
        private Keys(String name, boolean isCommonKey){
        	this.name = name;
        	this.isCommonKey = isCommonKey;
        }
        /**
         * Compares with the key string, not the constant name: PREF_HOMEPAGE.equalsKey("homepage")
         * is true, while equalsKey("PREF_HOMEPAGE") is false.
         */
        public boolean equalsKey(String name){
        	return this.name.equals(name);
        }
    }

    /**
     * Returns null until loadFromDb has run on SDK ECLAIR or later.
     */
    public WebStorageSizeManager getWebStorageSizeManager() {
        return this.webStorageSizeManager;
    }

}
