/*
 * Robolectric tests drive the browser activity like a user: they launch it through AppStart, send
 * it VIEW intents, play the WebView client's page callbacks by hand, press keys and views, and
 * then check the tab controller, window flags, started intents, toasts and dialogs. The helpers
 * share one pattern: act, then drain the main looper (directly or through AppStart.settle) so
 * posted work has run before any assertion. A setting changed after launch is written to the
 * default SharedPreferences and then synced into the BrowserSettings singleton, because the
 * running activity reads it from there. Menu items are addressed by index into SLOTS.
 */
package cn.quararen.browser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.controller.Tab;
import cn.quararen.browser.controller.TabController;
import cn.quararen.browser.model.QuaraRenProtocolUrlMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

/** J5 tabs, J6 main menu, J9 screen modes and volume keys; then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TabsAndMenuTest {
	private static Tab cur(QuaraRenBrowserActivity b) {
		// Reads the current tab at call time, so after a tab switch the same helpers reach the new
		// tab.
		return b.getTabController().getCurrentTab();
	}

	/** Opens the address in the current tab (a VIEW from this app) and plays the engine's load. */
	private static void open(QuaraRenBrowserActivity b, String url) throws Exception {
		b.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		// Settling first lets the intent's navigation finish, so the callbacks below go to the tab
		// it made current.
		AppStart.settle();
		load(cur(b), url);
	}

	private static void load(Tab t, String url) throws Exception {
		// The shadow runs no real page load, so this plays the client the app registered on the
		// tab: start, then finish, with no favicon. The getLoadedUrl checks in the tests rely on
		// these callbacks.
		WebViewClient c = shadowOf(t.getWebView()).getWebViewClient();
		c.onPageStarted(t.getWebView(), url, null);
		c.onPageFinished(t.getWebView(), url);
		AppStart.settle();
	}

	private static String url(String path) {
		// Expected URLs are built here too, so they compare equal to the URLs the tabs report.
		return AppStart.server.url(path);
	}

	private static void newTab(QuaraRenBrowserActivity b) throws Exception {
		// The new tab becomes current; settling lets its home page come up before the caller goes
		// on.
		b.getFakeTitleView().findViewById(R.id.ImageButtonAddNewTab).performClick();
		AppStart.settle();
	}

	/** Entry i of the tab strip in the title bar that is shown. */
	private static View strip(QuaraRenBrowserActivity b, int i, int id) {
		ViewGroup scroll = (ViewGroup) b.getFakeTitleView().findViewById(R.id.TabScrollView);
		// The scroll view's first child holds one child per tab in tab order; id then picks that
		// entry's title text or its close button. Example: strip(b, 0, R.id.tabtitle_ImageButton)
		// is the first tab's close button.
		return ((ViewGroup) ((ViewGroup) scroll.getChildAt(0)).getChildAt(i)).findViewById(id);
	}

	private static boolean key(QuaraRenBrowserActivity b, int code) {
		// Sent through the activity so its own menu and back handling runs. Both halves go out
		// because a handler may act on either, but only the down's result is returned.
		boolean down = b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
		return down;
	}

	private static <T extends View> T overlay(QuaraRenBrowserActivity b, Class<T> cls) {
		// The menu and the panels are added to the window manager as views of their own, not to
		// the activity's layout, so they are found by scanning its views. The first instance of
		// cls wins, and null means none is showing.
		ShadowWindowManagerImpl wm = Shadow.extract(b.getWindowManager());
		for (View v : wm.getViews())
			if (cls.isInstance(v)) return cls.cast(v);
		return null;
	}

	/**
	 * Index i is menu slot i. Index 7 is More on page one, and Back is index 5 on page two.
	 */
	private static final int[] SLOTS = { R.id.item_first, R.id.item_second, R.id.item_third, R.id.item_forth,
			R.id.item_fifth, R.id.item_sixth, R.id.item_seventh, R.id.item_eighth };

	/** Presses the menu key, then the menu's item in the slot (7 = More, then the slot on page two). */
	private static MenuView menu(QuaraRenBrowserActivity b, int... slots) {
		key(b, KeyEvent.KEYCODE_MENU);
		// The same MenuView is reused for both pages, so callers keep using m after later menu
		// calls.
		MenuView m = overlay(b, MenuView.class);
		// Slots are clicked in order, so menu(b, 7, 2) opens page two and then presses its third
		// item.
		for (int s : slots) m.findViewById(SLOTS[s]).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return m;
	}

	private static String label(MenuView m, int slot) {
		// Reading labels shows which page is up and whether a toggle item has changed its text.
		return ((TextView) m.findViewById(SLOTS[slot]).findViewById(R.id.item_textview)).getText().toString();
	}

	private static void click(AlertDialog d, int which) {
		// which is a DialogInterface.BUTTON_* constant; idling runs whatever the button's listener
		// posts.
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SharedPreferences prefs() {
		// The same default file the app reads its settings from.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Stores a setting and syncs it, as the settings screen does when it closes. */
	private static void set(String key, Object value) {
		SharedPreferences.Editor e = prefs().edit();
		// Only Boolean and String are handled; any other value type fails the String cast with a
		// ClassCastException. commit writes synchronously, so the sync below sees the new value.
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
		e.commit();
		// Tests that set a value before launch use a plain commit instead, because the launch
		// reads the prefs itself.
		BrowserSettings.getInstance().syncSharedPreferences(prefs());
	}

	/** The host's controller of the activity, to play the system's part (recreate, destroy). */
	private static ActivityController<QuaraRenBrowserActivity> sys(QuaraRenBrowserActivity b) {
		// Reads the activity shadow's private "controller" field, so tests can recreate or destroy
		// the very instance AppStart launched.
		return ReflectionHelpers.getField(shadowOf(b), "controller");
	}

	private static void longPressLink(QuaraRenBrowserActivity b, String link) throws Exception {
		WebView w = cur(b).getWebView();
		// The hit test says a link was pressed, with the link as its extra. assertTrue requires
		// the long click to be consumed.
		shadowOf(w).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
		assertTrue(w.performLongClick());
		AppStart.settle();
	}

	private static void swipe(View v, float x, float y0, float y1, long ms) {
		long t = SystemClock.uptimeMillis();
		// All three events share down time t and run at t, t+ms/2 and t+ms, with the move at the
		// midpoint. Example: swipe(w, 100, 400, 300, 600) goes down at y 400, moves to 350 at 300
		// ms and lifts at 300 at 600 ms, an upward drag of 100 px.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, x, (y0 + y1) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x, y1, 0));
	}

	private static boolean statusBarHidden(QuaraRenBrowserActivity b) {
		// A set FLAG_FULLSCREEN bit in the window attributes means the status bar is hidden.
		return (b.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}

	// ---- the jobs, from the launcher start ----

	@Test
	public void tabsAreOpenedSwitchedAndClosedFromTheTabStrip() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		TabController tabs = b.getTabController();
		String a = url("/a"), c = url("/c");
		open(b, a);
		// The new tab is appended at index 1, becomes current and shows the home page view, not
		// its WebView.
		newTab(b);
		assertEquals(2, tabs.getTabCount());
		assertEquals(1, tabs.getCurrentIndex());
		assertTrue(cur(b).getContainer().findViewById(R.id.home_page).isShown());
		open(b, c);
		// Entry 0 is labeled with its URL a.
		assertEquals(a, ((TextView) strip(b, 0, R.id.tabtitle_TextView)).getText().toString());

		// Switching is checked without settling, so it takes effect on the click itself.
		strip(b, 0, R.id.tabtitle_TextView).performClick();
		assertEquals(0, tabs.getCurrentIndex());
		assertEquals(a, cur(b).getLoadedUrl());
		assertTrue(cur(b).getWebView().isShown());

		// Closing the current first tab leaves only the second, with c, and makes it current.
		strip(b, 0, R.id.tabtitle_ImageButton).performClick();
		assertEquals(1, tabs.getTabCount());
		assertEquals(c, cur(b).getLoadedUrl());
		// closing the last tab leaves a new one on the home page
		strip(b, 0, R.id.tabtitle_ImageButton).performClick();
		// The replacement tab's home page is loaded through posted work, so settle before reading
		// it.
		AppStart.settle();
		assertEquals(1, tabs.getTabCount());
		assertEquals("quararen:home", cur(b).getLoadedUrl());
	}

	@Test
	public void longPressOpensLinkInBackgroundOrNewTabPerSetting() throws Exception {
		// Written before launch, so a plain commit is enough.
		prefs().edit().putString("long_click_action", "BACKGROUND").commit();
		QuaraRenBrowserActivity b = AppStart.launch();
		TabController tabs = b.getTabController();
		open(b, url("/a"));
		longPressLink(b, url("/l1"));
		assertEquals(2, tabs.getTabCount());
		// In background mode the current tab stays 0, and only the new tab at index 1 receives the
		// link's load.
		assertEquals(0, tabs.getCurrentIndex());
		assertEquals(b.getString(R.string.open_link_background), ShadowToast.getTextOfLatestToast());
		assertEquals(url("/l1"), shadowOf(tabs.getTabAt(1).getWebView()).getLastLoadedUrl());

		set("long_click_action", "NEW_TAB");
		longPressLink(b, url("/l2"));
		// In NEW_TAB mode the new tab at index 2 becomes current.
		assertEquals(3, tabs.getTabCount());
		assertEquals(2, tabs.getCurrentIndex());
		assertEquals(url("/l2"), shadowOf(cur(b).getWebView()).getLastLoadedUrl());

		// a link that asks for a new window (target=_blank): the engine gets the new tab's view
		WebView w = cur(b).getWebView();
		// WebViewTransport is an inner class of WebView, so it is created through an instance.
		WebView.WebViewTransport transport = w.new WebViewTransport();
		Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
		// Arguments are dialog=false and user gesture=true. Returning true accepts the window, and
		// the app stores its new tab's view in the transport carried by msg.
		assertTrue(shadowOf(w).getWebChromeClient().onCreateWindow(w, false, true, msg));
		assertEquals(4, tabs.getTabCount());
		assertSame(cur(b).getWebView(), transport.getWebView());
	}

	@Test
	public void tabsComeBackWhenTheActivityIsRecreated() throws Exception {
		// Set before launch so that both tabs are created with it.
		prefs().edit().putString("user_agent", "CHROME").commit();
		QuaraRenBrowserActivity b = AppStart.launch();
		String a = url("/a"), c = url("/c");
		open(b, a);
		newTab(b);
		open(b, c);
		// Tab 0 is made current before recreating, so the restored current index should be 0.
		strip(b, 0, R.id.tabtitle_TextView).performClick();
		// Tab 1's title is saved now so it can be compared with the restored strip entry.
		String title = b.getTabController().getTabAt(1).getTitle();

		ActivityController<QuaraRenBrowserActivity> ctl = sys(b);
		// The old activity b is left behind, and the rest of the test uses the new instance from
		// ctl.get().
		ctl.recreate();
		AppStart.settle();
		QuaraRenBrowserActivity b2 = ctl.get();
		TabController tabs = b2.getTabController();
		assertEquals(2, tabs.getTabCount());
		assertEquals(0, tabs.getCurrentIndex());
		assertEquals(a, shadowOf(tabs.getTabAt(0).getWebView()).getLastLoadedUrl());
		// each tab keeps its back/forward list
		assertTrue(tabs.getTabAt(0).canGoBack());
		// the background tab shows its saved title and loads only when it comes to the front
		assertNull(shadowOf(tabs.getTabAt(1).getWebView()).getLastLoadedUrl());
		assertEquals(title, ((TextView) strip(b2, 1, R.id.tabtitle_TextView)).getText().toString());
		// The CHROME setting gives both restored tabs the DESKTOP_USERAGENT string.
		for (int i = 0; i < 2; i++)
			assertEquals(BrowserSettings.DESKTOP_USERAGENT, tabs.getTabAt(i).getWebView().getSettings().getUserAgentString());
		strip(b2, 1, R.id.tabtitle_TextView).performClick();
		assertEquals(1, tabs.getCurrentIndex());
		assertEquals(c, shadowOf(tabs.getTabAt(1).getWebView()).getLastLoadedUrl());
		assertTrue(tabs.getTabAt(1).canGoBack());
		tabs.getTabAt(1).goBack();
		// Tab 1's history begins at the home page that newTab opened.
		assertEquals(QuaraRenProtocolUrlMapper.HomePage, tabs.getTabAt(1).getLoadedUrl());
	}

	@Test
	public void menuFirstPageItems() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		String a = url("/a");
		open(b, a);
		// With no slots the menu is only opened.
		MenuView m = menu(b);
		assertTrue(m.isShown());
		assertEquals(b.getString(R.string.menu_more), label(m, 7));
		// getNextStartedActivity removes the intent it returns, so each later check sees the
		// intent from the click just before it.
		menu(b, 0);
		assertEquals(View.GONE, m.getVisibility());
		assertEquals(BookmarkCenter.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());

		menu(b, 2);
		// The started intent wraps the ACTION_SEND one, which carries the page URL as its text.
		Intent send = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(a, send.getStringExtra(Intent.EXTRA_TEXT));

		menu(b, 4);
		Intent i = shadowOf(b).getNextStartedActivity();
		assertEquals(DownloadHomeTabActivity.class.getName(), i.getComponent().getClassName());
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		menu(b, 5);
		i = shadowOf(b).getNextStartedActivity();
		assertEquals(BrowserSettingActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(a, i.getStringExtra("currentPage"));

		// brightness and night mode; Cancel puts both back
		menu(b, 3);
		MenuOperation panel = overlay(b, MenuOperation.class);
		assertTrue(panel.isShown());
		// Auto brightness is turned off first so that the plus step sets the window's own
		// brightness, 0.51 here.
		panel.findViewById(R.id.auto_brightness).performClick();
		panel.findViewById(R.id.brightness_plus).performClick();
		assertEquals(0.51f, b.getWindow().getAttributes().screenBrightness, 0.001f);
		panel.findViewById(R.id.night_mode_switch).performClick();
		assertTrue(BrowserSettings.getInstance().getIsInNightMode());
		panel.findViewById(R.id.MenuOperationCancel).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(BrowserSettings.getInstance().getIsInNightMode());
		// -1 is BRIGHTNESS_OVERRIDE_NONE, so Cancel also hands brightness back to the system
		// setting.
		assertEquals(-1f, b.getWindow().getAttributes().screenBrightness, 0f);

		// Slot 1 returns the current tab to the home page, which is loaded through posted work.
		menu(b, 1);
		AppStart.settle();
		assertEquals("quararen:home", cur(b).getLoadedUrl());
		assertTrue(cur(b).getContainer().findViewById(R.id.home_page).isShown());
	}

	/** The engine's part of find in page: the page has three matches of any text. */
	@Implements(WebView.class)
	public static class FindEngine extends ShadowWebView {
		@Implementation
		protected int findAll(String find) {
			return 3;
		}
	}

	@Test
	@Config(shadows = FindEngine.class)
	public void menuSecondPageItems() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		String a = url("/a");
		open(b, a);
		// The More item swaps the same view to page two.
		MenuView m = menu(b, 7);
		assertEquals(b.getString(R.string.menu_select_text), label(m, 0));
		assertEquals(b.getString(R.string.menu_back), label(m, 5));
		m.findViewById(SLOTS[0]).performClick();
		assertTrue(cur(b).getWebView().isTextSelectionMode());
		assertEquals(b.getString(R.string.toast_select_text), ShadowToast.getTextOfLatestToast());
		// Back leaves text selection mode.
		key(b, KeyEvent.KEYCODE_BACK);
		assertFalse(cur(b).getWebView().isTextSelectionMode());

		// Page two's slot 1 opens the find dialog.
		menu(b, 7, 1);
		FindDialog find = (FindDialog) ShadowDialog.getLatestDialog();
		assertTrue(find.isShowing());
		((TextView) find.findViewById(R.id.edit)).setText("a");
		assertTrue(find.findViewById(R.id.matches_view).isShown() && find.findViewById(R.id.next).isEnabled());
		find.findViewById(R.id.done).performClick();
		assertFalse(find.isShowing());

		menu(b, 7, 2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, b.getRequestedOrientation());
		// Locking changes the item's label to unlock, and reopening page two shows it.
		assertEquals(b.getString(R.string.menu_unlock), label(menu(b, 7), 2));
		// Pressing the same slot again releases the lock.
		m.findViewById(SLOTS[2]).performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, b.getRequestedOrientation());

		menu(b, 7, 3);
		Intent i = shadowOf(b).getNextStartedActivity();
		assertEquals(BrowserFeedBackActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(a, i.getStringExtra("url"));

		// the user agent chosen applies to the open page at once
		menu(b, 7, 4);
		AlertDialog ua = ShadowAlertDialog.getLatestAlertDialog();
		((RadioGroup) ua.findViewById(1).getParent()).check(1);
		click(ua, DialogInterface.BUTTON_POSITIVE);
		assertEquals("CHROME", prefs().getString("user_agent", null));
		// The new agent is applied to the page already open.
		assertEquals(BrowserSettings.DESKTOP_USERAGENT, cur(b).getWebView().getSettings().getUserAgentString());

		// Page two's Back returns to page one, whose slot 0 is the favorites item.
		menu(b, 7, 5);
		assertEquals(b.getString(R.string.menu_fav), label(m, 0));
	}

	@Test
	public void exitAsksUntilToldNotToAndClearsTheCache() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		// Page one's slot 6 asks to exit.
		menu(b, 6);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		CheckBox clear = (CheckBox) d.findViewById(R.id.clear_cache_check_box);
		CheckBox dontAsk = (CheckBox) d.findViewById(R.id.exit_confirmation_check_box);
		// By default the cache box is ticked and the don't-ask box is not.
		assertTrue(clear.isChecked());
		assertFalse(dontAsk.isChecked());
		click(d, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(b.isFinishing());

		menu(b, 6);
		d = ShadowAlertDialog.getLatestAlertDialog();
		((CheckBox) d.findViewById(R.id.exit_confirmation_check_box)).setChecked(true);
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(b.isFinishing());
		// OK stores the cache box as given and the don't-ask box inverted, as
		// pref_exit_confirmation.
		assertTrue(prefs().getBoolean("pref_auto_clear_cache", false));
		assertFalse(prefs().getBoolean("pref_exit_confirmation", true));

		// no longer asked: Back on the last tab leaves at once
		shadowOf(b).resetIsFinishing();
		key(b, KeyEvent.KEYCODE_BACK);
		assertTrue(b.isFinishing());
		// Finishing without a new dialog shows that no question was asked.
		assertSame(d, ShadowAlertDialog.getLatestAlertDialog());

		WebView w = cur(b).getWebView();
		// Driving the lifecycle to destroy is what clears the cache, because the setting is on.
		sys(b).pause().stop().destroy();
		assertTrue(shadowOf(w).wasClearCacheCalled());
	}

	@Test
	public void backKeyClosesMenuThenGoesBackThenClosesTabThenAsksToExit() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		TabController tabs = b.getTabController();
		String a = url("/a");
		open(b, a);
		// History is now a, then /c, in the same tab.
		open(b, url("/c"));
		MenuView m = menu(b);
		// With the menu open, the first Back only closes the menu.
		key(b, KeyEvent.KEYCODE_BACK);
		assertEquals(View.GONE, m.getVisibility());
		assertEquals(url("/c"), cur(b).getLoadedUrl());
		key(b, KeyEvent.KEYCODE_BACK);
		assertEquals(a, cur(b).getLoadedUrl());

		newTab(b);
		// A tab with no history is closed by Back, and tab 0, still on a, becomes current again.
		key(b, KeyEvent.KEYCODE_BACK);
		assertEquals(1, tabs.getTabCount());
		assertEquals(a, cur(b).getLoadedUrl());

		// a page another app opened in a new tab: Back returns to that app
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url("/x"))).putExtra(Browser.EXTRA_APPLICATION_ID, "org.other")
				.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// The other app's id and the brought-to-front flag make this VIEW open a new tab rather
		// than reuse the current one.
		b.onNewIntent(view);
		AppStart.settle();
		assertEquals(2, tabs.getTabCount());
		// The first Back moves the task back to the other app without closing the tab; a second
		// Back closes it.
		key(b, KeyEvent.KEYCODE_BACK);
		assertTrue(shadowOf(b).isTaskMovedToBack());
		key(b, KeyEvent.KEYCODE_BACK);
		assertEquals(1, tabs.getTabCount());

		key(b, KeyEvent.KEYCODE_BACK);
		// Tab 0's history begins at the home page, so Back from a lands there.
		assertEquals("quararen:home", cur(b).getLoadedUrl());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// On the home page with a single tab, Back shows the exit dialog instead of finishing.
		key(b, KeyEvent.KEYCODE_BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit != before && exit.isShowing() && exit.findViewById(R.id.clear_cache_check_box) != null);
		assertFalse(b.isFinishing());
	}

	@Test
	public void screenModesByButtonsAndGestures() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		open(b, url("/a"));
		open(b, url("/b"));
		assertEquals(QuaraRenBrowserActivity.NORMAL_SCREEN_MODE, b.screenMode);
		// The button with id ImageButtonMenu toggles the screen mode.
		View full = b.findViewById(R.id.ImageButtonMenu);
		full.performClick();
		assertEquals(QuaraRenBrowserActivity.FULL_SCREEN_MODE, b.screenMode);
		assertTrue(b.isHideUrlBar() && statusBarHidden(b));
		assertEquals(b.getString(R.string.tip_enter_full_screen_mode), ShadowToast.getTextOfLatestToast());
		// A second click goes to TITLE mode, not back to NORMAL.
		full.performClick();
		assertEquals(QuaraRenBrowserActivity.TITLE_SCREEN_MODE, b.screenMode);
		assertFalse(b.isHideUrlBar() || statusBarHidden(b));

		// scrolling the page goes full screen; the page buttons hide 3 s later
		QuaraRenWebView w = cur(b).getWebView();
		// Dragging 100 px up over 600 ms scrolls the page, which enters full screen.
		swipe(w, 100, 400, 300, 600);
		AppStart.settle();
		assertEquals(QuaraRenBrowserActivity.FULL_SCREEN_MODE, b.screenMode);
		assertEquals(View.VISIBLE, full.getVisibility());
		// Waits on the wall clock before settling; the button is then expected to be hidden.
		Thread.sleep(2500);
		AppStart.settle();
		assertEquals(View.GONE, full.getVisibility());
		// a fast pull down at the top of the page brings the title bar back
		swipe(w, 100, 100, 400, 200);
		AppStart.settle();
		assertEquals(QuaraRenBrowserActivity.TITLE_SCREEN_MODE, b.screenMode);
		// on the title bar, through the window: up hides the status bar, down shows it
		int[] top = new int[2];
		// The title bar's position in window coordinates, because the next swipes go to the decor
		// view.
		b.getFakeTitleView().findViewById(R.id.RelativeLayoutTop).getLocationInWindow(top);
		View window = b.getWindow().getDecorView();
		// Drags 35 px up onto the title bar's top edge.
		swipe(window, top[0] + 5, top[1] + 35, top[1], 100);
		assertEquals(QuaraRenBrowserActivity.NO_STATUS_TITLE_SCREEN_MODE, b.screenMode);
		assertTrue(statusBarHidden(b));
		swipe(window, top[0] + 5, top[1], top[1] + 35, 100);
		assertEquals(QuaraRenBrowserActivity.NO_AUTO_TITLE_SCREEN_MODE, b.screenMode);
		assertFalse(statusBarHidden(b));

		set("pref_auto_enter_fullscreen", false);
		swipe(w, 100, 400, 300, 600);
		AppStart.settle();
		assertEquals(QuaraRenBrowserActivity.NO_AUTO_TITLE_SCREEN_MODE, b.screenMode);
		full.performClick();
		assertEquals(QuaraRenBrowserActivity.FULL_SCREEN_MODE, b.screenMode);
		newTab(b);
		// Opening a new tab resets the mode to NORMAL.
		assertEquals(QuaraRenBrowserActivity.NORMAL_SCREEN_MODE, b.screenMode);
	}

	/** A volume key pressed while the page has the focus (the host's WebView takes no focus, so it goes there straight). */
	private static boolean volume(QuaraRenBrowserActivity b, int code) {
		WebView w = cur(b).getWebView();
		// Sent to the WebView directly, as the doc comment says; only the down's result is
		// returned.
		boolean down = w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		shadowOf(Looper.getMainLooper()).idle();
		return down;
	}

	@Test
	public void volumeKeysSwitchTabsOrScrollPerSetting() throws Exception {
		prefs().edit().putString("volume_setting_option", "SWITCH_TAB").commit();
		QuaraRenBrowserActivity b = AppStart.launch();
		TabController tabs = b.getTabController();
		open(b, url("/a"));
		newTab(b);
		open(b, url("/c"));
		// Volume up is consumed and goes to the tab before.
		assertTrue(volume(b, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(0, tabs.getCurrentIndex());
		// At index 0 there is no wrap: it stays on the first tab.
		volume(b, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, tabs.getCurrentIndex());
		volume(b, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(1, tabs.getCurrentIndex());
		// with the edge gesture set so, a swipe right from the page's left edge goes to the tab before
		set("left_right_edge_gesture_option", "SWITCH_TABS");
		View page = cur(b).getWebView();
		long t = SystemClock.uptimeMillis();
		// Down at x 20, on the left edge; up 100 ms later at x 220, 200 px to the right.
		page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 220, 210, 0));
		AppStart.settle();
		assertEquals(0, tabs.getCurrentIndex());
		// Returns to tab 1 for the music checks.
		volume(b, KeyEvent.KEYCODE_VOLUME_DOWN);

		// while music plays the keys keep their volume role (the default "only without music")
		AudioManager audio = (AudioManager) b.getSystemService(Application.AUDIO_SERVICE);
		shadowOf(audio).setIsMusicActive(true);
		volume(b, KeyEvent.KEYCODE_VOLUME_UP);
		// While music plays, the key does not switch tabs and its up event is not consumed.
		assertEquals(1, tabs.getCurrentIndex());
		WebView w = cur(b).getWebView();
		assertFalse(w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
		set("apply_volume_setting_option", "ALWAYS");
		// ALWAYS applies the setting even while music plays.
		volume(b, KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(0, tabs.getCurrentIndex());
		shadowOf(audio).setIsMusicActive(false);

		set("volume_setting_option", "SCROLL_PAGE");
		// In SCROLL_PAGE mode both halves are consumed and the tab stays the same.
		assertTrue(volume(b, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, tabs.getCurrentIndex());
		w = cur(b).getWebView();
		assertTrue(w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
		set("volume_setting_option", "DEFAULT");
		// In DEFAULT mode neither half is consumed.
		assertFalse(w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertFalse(w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
	}
}
