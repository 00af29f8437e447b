/*
 * Checks that the settings pages feed the browser. Each test launches the app and opens settings
 * through the menu with the Screens helpers. It changes preferences as a user would, then reads
 * back WebView settings, stored preferences, content provider rows or BrowserSettings getters.
 * PARSED maps every list preference key to the value BrowserSettings derives from it.
 * listValuesAndDefaults walks both preference pages with that map to prove each offered value
 * parses to its own option, and that the XML defaults match the code's defaults. After every test
 * the text size and storage folder are put back and the BrowserSettings instance is re-synced from
 * the stored preferences.
 */
package cn.quararen.browser.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebSettings;
import android.widget.ListView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.media.Media;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.ui.BrowserPreferencesAdvancedPage;
import cn.quararen.browser.ui.BrowserPreferencesPage;
import cn.quararen.browser.ui.BrowserSettingActivity;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebView;
import cn.quararen.common2.downloadmanager.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/** J29: settings changed on both pages of the settings screen are seen in the browser. */
	@Test
	public void settingsTakeEffectInBrowser() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		ActivityController<BrowserSettingActivity> settings = Screens.settings(b);
		// Tab 0 is the common page and tab 1 the advanced page. Each is started as its own
		// activity, and the common page is paused before the advanced page starts, as a real tab
		// switch would hide it.
		ActivityController<PreferenceActivity> common = Screens.tab(settings.get(), 0);
		// OFF and LARGEST are checked later on the live WebView: network images blocked and
		// WebSettings.TextSize.LARGEST.
		Screens.choose(common.get(), "load_images_option", "OFF");
		Screens.choose(common.get(), "text_size", "LARGEST");
		common.pause();
		ActivityController<PreferenceActivity> advanced = Screens.tab(settings.get(), 1);
		Screens.choose(advanced.get(), "user_agent", "IPHONE4");
		EditTextPreference home = (EditTextPreference) Screens.tap(advanced.get(), "homepage");
		home.getEditText().setText("example.com/my page");
		Screens.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://example.com/my%20page", home.getText());
		assertEquals("http://example.com/my%20page", home.getSummary());
		Preference folder = Screens.tap(advanced.get(), "pref_download_folder");
		// The assertions that follow expect the first row of the folder list to be the parent of
		// the default download folder. Picking it sets AppSettings.getStorageDir() and the
		// preference summary to that parent.
		shadowOf((ListView) Screens.dialog().findViewById(R.id.folders)).performItemClick(0);
		Screens.press(DialogInterface.BUTTON_POSITIVE);
		String parent = new File(AppSettings.getDefaultStorageDir()).getParent();
		assertEquals(parent, AppSettings.getStorageDir());
		assertEquals(parent, folder.getSummary());
		// A plain tap flips each toggle. The end of the test needs exit confirmation to end up
		// off, so item_seventh finishes the browser at once, and auto-clear-cache to end up on, so
		// destroying the browser clears the WebView cache.
		Screens.tap(advanced.get(), "pref_exit_confirmation");
		Screens.tap(advanced.get(), "pref_auto_clear_cache");
		advanced.pause();
		// Settings is taken fully through pause, stop and destroy before any check on the browser
		// side.
		settings.pause().stop().destroy();

		QuaraRenWebView web = b.getTabController().getCurrentTab().getWebView();
		WebSettings ws = web.getSettings();
		assertEquals(BrowserSettings.IPHONE4_USERAGENT, ws.getUserAgentString());
		assertTrue(ws.getBlockNetworkImage());
		assertEquals(WebSettings.TextSize.LARGEST, ws.getTextSize());
		// item_second is expected to load the new homepage; the WebView shadow records the last
		// URL loaded.
		Screens.menu(b).findViewById(R.id.item_second).performClick();
		assertEquals("http://example.com/my%20page", shadowOf(web).getLastLoadedUrl());
		Screens.menu(b).findViewById(R.id.item_seventh).performClick();
		assertTrue(b.isFinishing());
		// Robolectric does not destroy a finishing activity by itself, so onDestroy is called
		// directly to reach the cache clearing.
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(b);
		assertTrue(shadowOf(web).wasClearCacheCalled());
	}

	/**
	 * First start of the international build: Google, no WAP, no reading or forum mode, overview on, no upgrade prompt;
	 * of the Chinese build: Baidu, WAP, automatic reading and forum mode, no overview, upgrade prompts.
	 */
	@Test
	public void firstStartDefaults() throws Exception {
		// The first launch uses the test's default locale with nothing stored. newInstall then
		// switches the default locale to Chinese and clears the stored preferences, so the second
		// launch works out its defaults afresh.
		defaults(AppStart.launch(), BrowserSettings.UseSearchEngine_Google, false, BrowserSettings.SpecialModeOption.OFF, true);
		Screens.newInstall(Locale.CHINESE);
		defaults(AppStart.launch(), BrowserSettings.UseSearchEngine_Baidu, true, BrowserSettings.SpecialModeOption.ENTER_AUTOMATICALLY, false);
	}

	/**
	 * The chinese flag drives several expectations. The upgrade-prompt flag is read with the
	 * opposite default, so the key must really be stored. For chinese true, the default is false
	 * and the stored value must be true; for false, the default is true and the stored value must
	 * be false. The homepage is the same for both builds.
	 */
	static void defaults(QuaraRenBrowserActivity b, int engine, boolean chinese, BrowserSettings.SpecialModeOption mode, boolean overview) {
		BrowserSettings s = BrowserSettings.getInstance();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(b);
		assertEquals(engine, s.getDefaultSearchEngine());
		assertEquals(chinese, s.getIsWAPSupport());
		assertEquals(chinese, p.getBoolean("pref_prompt_for_apkupgrade", !chinese));
		assertEquals(mode, s.getReadingModeOption());
		assertEquals(mode, s.getForumModeOption());
		// Overview mode is read from the current tab's WebView, so it checks what the browser
		// applied, not only what was stored.
		assertEquals(overview, b.getTabController().getCurrentTab().getWebView().getSettings().getLoadWithOverviewMode());
		assertEquals("quararen:home", s.getHomePage());
	}

	/** The privacy entries clear on Yes only; clearing history keeps the bookmarks. */
	@Test
	public void privacyEntriesClearOnYes() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		// Seeds one cookie, one geolocation origin and two history rows, one plain (bookmark 0)
		// and one bookmark (bookmark 1), so that each clear has something to remove.
		CookieManager.getInstance().setCookie("http://a.example/", "k=v");
		GeolocationPermissions.getInstance().allow("http://a.example");
		for (int bookmark = 0; bookmark < 2; bookmark++) {
			ContentValues v = new ContentValues();
			v.put("url", "http://a.example/" + bookmark);
			v.put("title", "A");
			v.put("bookmark", bookmark);
			b.getContentResolver().insert(BrowserHistoryDataProvider.HISTORY_URI, v);
		}
		ActivityController<BrowserSettingActivity> settings = Screens.settings(b);
		PreferenceActivity common = Screens.<PreferenceActivity>tab(settings.get(), 0).get();
		Screens.tap(common, "privacy_clear_cache");
		Screens.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(shadowOf(b.getTabController().getCurrentTab().getWebView()).wasClearCacheCalled());
		PreferenceActivity advanced = Screens.<PreferenceActivity>tab(settings.get(), 1).get();
		// No comes first, then Yes. The cookie must survive the negative button and be gone after
		// the positive one, which shows the dialog gates the action.
		Screens.tap(advanced, "privacy_clear_cookies");
		Screens.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(CookieManager.getInstance().hasCookies());
		Screens.tap(advanced, "privacy_clear_cookies");
		Screens.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(CookieManager.getInstance().hasCookies());
		Screens.tap(advanced, "privacy_clear_history");
		Screens.press(DialogInterface.BUTTON_POSITIVE);
		// Only the bookmarked row, ending in /1, may remain. The LIKE filter leaves out any other
		// rows the app keeps.
		try (Cursor c = b.getContentResolver().query(BrowserHistoryDataProvider.HISTORY_URI, new String[] {"url"}, "url LIKE 'http://a.example/%'", null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("http://a.example/1", c.getString(0));
		}
		Screens.tap(advanced, "privacy_clear_geolocation_access");
		Screens.press(DialogInterface.BUTTON_POSITIVE);
		GeolocationPermissions.getInstance().getOrigins(origins -> assertTrue(origins.isEmpty()));
	}

	/** Images on Wi-Fi only: a page opened on a mobile network gets no network images, one opened on Wi-Fi does. */
	@Test
	public void imagesOnWifiOnly() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		ActivityController<PreferenceActivity> common = Screens.tab(Screens.settings(b).get(), 0);
		Screens.choose(common.get(), "load_images_option", "WIFI");
		common.pause();
		WebSettings ws = b.getTabController().getCurrentTab().getWebView().getSettings();
		// The network type is set before each page is opened. The page is opened through
		// onNewIntent with a VIEW intent on the stub server, and the same WebSettings object is
		// read after each page.
		Media.network(ConnectivityManager.TYPE_MOBILE);
		new Instrumentation().callActivityOnNewIntent(b, new Intent(Intent.ACTION_VIEW, Uri.parse(AppStart.server.url("/a"))));
		assertTrue(ws.getBlockNetworkImage());
		Media.network(ConnectivityManager.TYPE_WIFI);
		new Instrumentation().callActivityOnNewIntent(b, new Intent(Intent.ACTION_VIEW, Uri.parse(AppStart.server.url("/b"))));
		assertFalse(ws.getBlockNetworkImage());
	}

	/** Reset puts the changed settings back, takes effect in the browser and closes the page. */
	@Test
	public void resetDefaults() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		ActivityController<PreferenceActivity> common = Screens.tab(Screens.settings(b).get(), 0);
		Screens.choose(common.get(), "load_images_option", "OFF");
		// The pause and resume come before the first assertion, which expects the OFF choice to be
		// on the WebView already.
		common.pause().resume();
		WebSettings ws = b.getTabController().getCurrentTab().getWebView().getSettings();
		assertTrue(ws.getBlockNetworkImage());
		// Yes on the reset dialog must finish the page as well as restore the values.
		Screens.tap(common.get(), "reset_default_preferences");
		Screens.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(common.get().isFinishing());
		common.pause();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(b);
		// These are the stored values after a reset under the test's default locale. The WebView
		// flag must follow without any further change in settings.
		assertEquals("ON", p.getString("load_images_option", null));
		assertFalse(p.getBoolean("pref_prompt_for_apkupgrade", true));
		assertEquals("quararen:home", p.getString("homepage", null));
		assertFalse(ws.getBlockNetworkImage());
	}

	/** What the browser makes of each list preference. */
	static final Map<String, Function<BrowserSettings, Object>> PARSED = new HashMap<String, Function<BrowserSettings, Object>>();
	static {
		// Only the positions in this list matter, so it must name every
		// PREF_HIDE_BUTTONS_IN_FULLSCREEN constant exactly once.
		List<String> buttons = Arrays.asList(BrowserSettings.PREF_HIDE_BUTTONS_IN_FULLSCREEN_EXCEPT_FULLSCREEN, BrowserSettings.PREF_HIDE_BUTTONS_IN_FULLSCREEN_NEEDED,
				BrowserSettings.PREF_HIDE_BUTTONS_IN_FULLSCREEN_AUTO, BrowserSettings.PREF_HIDE_BUTTONS_IN_FULLSCREEN_NEVER, BrowserSettings.PREF_HIDE_BUTTONS_IN_FULLSCREEN_ALL);
		PARSED.put("load_images_option", BrowserSettings::getLoadImageMode);
		PARSED.put("text_size", BrowserSettings::getTextSize);
		PARSED.put("pref_simple_mode_choice", BrowserSettings::getSimpleModeChoice);
		PARSED.put("volume_setting_option", BrowserSettings::getVolumeButtonMode);
		PARSED.put("left_right_edge_gesture_option", BrowserSettings::getLeftRightGestureChoice);
		PARSED.put("apply_volume_setting_option", BrowserSettings::getVolumeButtonEnableOption);
		PARSED.put("plugin_support", BrowserSettings::getFlashSupport);
		PARSED.put("reading_mode", BrowserSettings::getReadingModeOption);
		PARSED.put("forum_mode", BrowserSettings::getForumModeOption);
		PARSED.put("user_agent", BrowserSettings::getUserAgent);
		PARSED.put("single_click_action", BrowserSettings::getSingleClickAction);
		PARSED.put("long_click_action", BrowserSettings::getLongClickAction);
		PARSED.put("pref_hide_buttons_in_fullscreen", s -> buttons.indexOf(s.getHideButtonsInFullScreen()));
		PARSED.put("pref_hide_status_mode", s -> s.getHideStatusBarAlways() + "/" + s.getShowStatusBarAlways());
	}

	/**
	 * The text size is written explicitly rather than removed, because, as listValuesAndDefaults
	 * notes, a missing size keeps the current one. Without this, the LARGEST choice or the last
	 * value tried in the list walk would carry into BrowserSettings. The re-sync makes the
	 * instance match the restored preferences.
	 */
	@After
	public void normalText() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		p.edit().putString("text_size", "NORMAL").commit();
		AppSettings.resetStorageDir();
		BrowserSettings.getInstance().syncSharedPreferences(p);
	}

	/** Each value a list offers means its own option, and the XML defaults are the browser's own defaults. */
	@Test
	public void listValuesAndDefaults() throws Exception {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		BrowserSettings s = BrowserSettings.getInstance();
		// The pages have not been built yet, so no list key is stored, and these readings are the
		// defaults the code falls back to.
		s.syncSharedPreferences(p);
		Map<String, Object> codeDefaults = new HashMap<String, Object>();
		for (Map.Entry<String, Function<BrowserSettings, Object>> e : PARSED.entrySet()) codeDefaults.put(e.getKey(), e.getValue().apply(s));
		List<Preference> prefs = new ArrayList<Preference>();
		// Building and setting up each page inflates its preference XML. A ListPreference with a
		// default and no stored value persists that default when it is attached, so from here on
		// the XML defaults are in the shared preferences.
		all(Robolectric.buildActivity(BrowserPreferencesPage.class).setup().get().getPreferenceScreen(), prefs);
		all(Robolectric.buildActivity(BrowserPreferencesAdvancedPage.class).setup().get().getPreferenceScreen(), prefs);
		Set<String> lists = new HashSet<String>();
		for (Preference pref : prefs) {
			if (!(pref instanceof ListPreference) || pref.getKey().equals("default_text_encoding")) continue; // the encoding is used as it is
			String key = pref.getKey();
			lists.add(key);
			// Re-syncing now reads the XML default of this key, so the next assertion compares the
			// XML default with the code default. Earlier iterations stored values only under other
			// keys, so they do not disturb this one.
			s.syncSharedPreferences(p);
			if (!key.equals("text_size")) assertEquals(key, codeDefaults.get(key), PARSED.get(key).apply(s)); // a missing size keeps the current one
			Set<Object> options = new HashSet<Object>();
			// Every entry value is stored and parsed in turn, and the results are collected in a
			// set. For example, three offered values that all parsed to the same option would give
			// a set of size 1 and fail the next assertion.
			for (CharSequence v : ((ListPreference) pref).getEntryValues()) {
				p.edit().putString(key, v.toString()).commit();
				s.syncSharedPreferences(p);
				options.add(PARSED.get(key).apply(s));
			}
			assertEquals(key, ((ListPreference) pref).getEntryValues().length, options.size());
			// -1 is what the fullscreen-buttons mapping gives for a value it does not recognise.
			assertFalse(key, options.contains(-1));
		}
		// The list keys found and the PARSED keys must match. A list key without a mapping fails
		// earlier with a NullPointerException at PARSED.get(key).apply, and a mapping for no list
		// fails here.
		assertEquals(PARSED.keySet(), lists);
	}

	/**
	 * Walks the tree depth first, adding each group before its children. Groups themselves are
	 * added too and are skipped later by the ListPreference test.
	 */
	static void all(PreferenceGroup g, List<Preference> into) {
		for (int i = 0; i < g.getPreferenceCount(); i++) {
			into.add(g.getPreference(i));
			if (g.getPreference(i) instanceof PreferenceGroup) all((PreferenceGroup) g.getPreference(i), into);
		}
	}
}
