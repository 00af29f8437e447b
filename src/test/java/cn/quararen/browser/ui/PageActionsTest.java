/*
 * Drives the browser activity under Robolectric to check what a user can do with a page: the
 * bookmark star and launcher shortcuts, long-press menus for links, images and the url bar, SSL
 * and sign-in dialogs, the home page grids, and text selection. Engine shadows WebView. It keeps
 * the last non-script url as the page url and title, turns a long press into the view's context
 * menu, and answers href requests from static fields that a test sets before pressing. Each test
 * gets a fresh activity from start(). The helpers open urls, touch views at their window position,
 * read the newest dialog and pick its rows by string resource. Most of them settle the main looper
 * before the test asserts, so posted work has run.
 */
package cn.quararen.browser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebView.HitTestResult;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.controller.Tab;
import cn.quararen.browser.model.ThumbnailStorageManager;
import cn.quararen.browser.ui.rss.RSSHomeActivity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** J7 star and home shortcut, J8 context menus and page dialogs, J10 home page, J11 text selection. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageActionsTest.Engine.class)
public class PageActionsTest {
	/** The web engine's part: a long press opens the view's context menu; the focused node answers href requests. */
	@Implements(WebView.class)
	public static class Engine extends ShadowWebView {
		/**
		 * Static, so every Engine instance and requestFocusNodeHref read the same values; start()
		 * clears them so one test's link never reaches the next.
		 */
		static String sHref, sText, sSrc;
		/**
		 * Robolectric injects the WebView this shadow belongs to, which longPress needs in order
		 * to call showContextMenu on it.
		 */
		@RealObject WebView mView;
		/**
		 * Last loaded url that is not a javascript: url; null until the first such load, so getUrl
		 * and getTitle return null before it.
		 */
		private String mPage;

		// Scripts run in the page; they change neither its url nor its title.
		@Implementation
		protected void loadUrl(String url) {
			// A url like "javascript:..." leaves mPage alone, yet it still reaches super below, so
			// getLastLoadedUrl also sees script urls; j11 relies on that to find
			// caretRangeFromPoint.
			if (!url.startsWith("javascript:")) {
				mPage = url;
			}
			// The super call keeps ShadowWebView's record of the last loaded url, which the tests
			// read through getLastLoadedUrl.
			super.loadUrl(url);
		}

		@Implementation
		protected String getUrl() {
			return mPage;
		}

		/**
		 * The title is the url itself, so code that reads either one gets the same string.
		 */
		@Implementation
		protected String getTitle() {
			return mPage;
		}

		/**
		 * No hit testing happens here: showContextMenu makes the view ask for its menu, and that
		 * menu is built from whatever hit test result the longPress helper placed on the shadow.
		 */
		@Implementation(methodName = "performLongClick")
		protected boolean longPress() {
			return mView.showContextMenu();
		}

		@Implementation
		protected void requestFocusNodeHref(Message m) {
			// The message's data bundle gets keys url, title and src from the statics, any of
			// which may be null. sendToTarget queues it for the caller's handler, so the result
			// shows only once the looper runs.
			m.getData().putString("url", sHref);
			m.getData().putString("title", sText);
			m.getData().putString("src", sSrc);
			m.sendToTarget();
		}
	}

	/**
	 * Fresh for each test through start(); shared by every helper below.
	 */
	private QuaraRenBrowserActivity b;

	@Before
	public void start() throws Exception {
		// The chained assignment sets all three statics to null before the activity launches.
		Engine.sHref = Engine.sText = Engine.sSrc = null;
		b = AppStart.launch();
	}

	private Tab tab() {
		// The current tab changes when a tab is opened or switched, so tests call this again
		// rather than keep the result.
		return b.getTabController().getCurrentTab();
	}

	/** Another app opens the url; the engine loads it. */
	private QuaraRenWebView open(String url) throws Exception {
		// Arrives as a VIEW intent, the way another app would send it; the shadow fetches nothing,
		// so the load callbacks below are fired by hand.
		b.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		AppStart.settle();
		QuaraRenWebView v = tab().getWebView();
		// Fires started, progress 100, then finished, the order of a real load; starFollows stops
		// at 60 to leave a load in progress.
		shadowOf(v).getWebViewClient().onPageStarted(v, url, null);
		shadowOf(v).getWebChromeClient().onProgressChanged(v, 100);
		shadowOf(v).getWebViewClient().onPageFinished(v, url);
		// A second settle lets work posted by those callbacks run before the caller asserts.
		AppStart.settle();
		return v;
	}

	private void touch(View v, int action, float dx, float dy) {
		// The window location turns dx and dy, which are offsets from v's top-left corner, into
		// window coordinates for the decor view.
		int[] p = new int[2];
		v.getLocationInWindow(p);
		long t = SystemClock.uptimeMillis();
		// Down time and event time are both t and meta state is 0. Going through the decor view
		// means the event reaches whichever view is on top at that point, as a finger would, and
		// not necessarily v.
		b.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, action, p[0] + dx, p[1] + dy, 0));
	}

	private void tap(View v) {
		// Aims at the centre: a 200 by 80 view gets offsets 100 and 40.
		touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
		// A View posts its click after ACTION_UP, so the looper must run before the click happens.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	private static AlertDialog dialog() {
		// The cast fails with ClassCastException unless the newest dialog is an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<String> items() {
		ListView l = dialog().getListView();
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getCount(); i++) {
			// Row labels come from each adapter item's toString, across every row that
			// ListView.getCount reports.
			r.add(l.getAdapter().getItem(i).toString());
		}
		return r;
	}

	/** Picks the item of the open menu dialog. */
	private void pick(int title) throws Exception {
		// Matches the resource's text against the labels; if it is missing, indexOf gives -1 and
		// the assertion fails with that label as its message.
		int i = items().indexOf(b.getString(title));
		assertTrue(b.getString(title), i >= 0);
		ListView l = dialog().getListView();
		// Position and id are both i; getChildAt(i) matches row i only while the list is
		// unscrolled and row i has a child view.
		l.performItemClick(l.getChildAt(i), i, i);
		AppStart.settle();
	}

	private void longPress(WebView v, int type, String extra) {
		// The type is a HitTestResult constant and extra is the url or null; the menu code reads
		// this result when the press happens.
		shadowOf(v).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
		v.performLongClick();
	}

	private void button(int which) throws Exception {
		dialog().getButton(which).performClick();
		AppStart.settle();
	}

	private Intent started() {
		// Each call removes and returns the oldest started intent not yet read, or null once none
		// is left, as access(0) checks.
		return shadowOf(b).getNextStartedActivity();
	}

	private static Intent shared(Intent chooser) {
		// Sharing goes through a chooser that carries the send intent in EXTRA_INTENT; the
		// assertion fails if the inner intent is not ACTION_SEND.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	private Intent lastBroadcast() {
		List<Intent> l = shadowOf(b.getApplication()).getBroadcastIntents();
		// Throws if nothing has been broadcast, since index size minus one is then -1.
		return l.get(l.size() - 1);
	}

	private String clip() {
		// Text of the first clip item; throws if the clipboard holds no clip.
		return b.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
	}

	private boolean bookmarked(String url) {
		// Reads through the content resolver, so it sees what the app wrote to the bookmarks
		// provider.
		return Bookmarks.isBookmarkByUrl(b, b.getContentResolver(), url);
	}

	/** The view of that id that the user sees (the title bar exists twice). */
	private View shown(int id) {
		return shown(b.getWindow().getDecorView(), id);
	}

	private static View shown(View v, int id) {
		// Depth-first from v: the first view with that id whose own and ancestors' visibility make
		// it shown wins. Null when none is shown, which starFollows uses to check that the home
		// page has no star.
		if (v.getId() == id && v.isShown()) {
			return v;
		}
		// The instanceof test in the loop condition lets a leaf view skip the loop and fall
		// through to null.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View r = shown(((ViewGroup) v).getChildAt(i), id);
			if (r != null) {
				return r;
			}
		}
		return null;
	}

	private ImageView star() {
		return (ImageView) shown(R.id.urltitlebar_add_to_bookmark);
	}

	private static int icon(ImageView v) {
		// The resource id the drawable was built from, so tests compare against R.drawable
		// constants.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void j7_homeShortcutAtStartThenStarBookmarksPageWithDesktopShortcutAndRemovesIt() throws Exception {
		// A fresh start shows the tips first; once they are confirmed, the shortcut prompt
		// follows.
		button(DialogInterface.BUTTON_POSITIVE); // the first-run tips
		assertEquals(b.getString(R.string.create_home_shortcut), shadowOf(dialog()).getMessage().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		// Accepting sends the launcher's install broadcast, whose name is the app name and whose
		// launch intent targets the browser activity.
		Intent home = lastBroadcast();
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", home.getAction());
		assertEquals(b.getString(R.string.app_name), home.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent launch = home.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(QuaraRenBrowserActivity.class.getName(), launch.getComponent().getClassName());
		// Accepting also turns the setting off, so the prompt does not come back.
		assertFalse(BrowserSettings.getInstance().getAskForLauncherSettings());

		String url = AppStart.server.url("/star.html");
		open(url);
		tap(star());
		assertEquals(b.getString(R.string.add_to_bookmark), shadowOf(dialog()).getTitle().toString());
		// The shortcut option is picked before OK, so accepting both bookmarks the page and
		// broadcasts a shortcut whose data is the page url.
		pickShortcutOption();
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(bookmarked(url));
		// The filled star add_bookmark_2 marks a bookmarked page; add_bookmark is the empty one.
		assertEquals(R.drawable.add_bookmark_2, icon(star()));
		Intent shortcut = lastBroadcast();
		assertEquals(url, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());

		// Tapping a filled star removes the bookmark at once, with no dialog to answer.
		tap(star());
		assertFalse(bookmarked(url));
		assertEquals(R.drawable.add_bookmark, icon(star()));
	}

	private void pickShortcutOption() {
		ListView l = dialog().getListView();
		// The option must be the first row of the add dialog.
		assertEquals(b.getString(R.string.create_desktop_shortcut), l.getAdapter().getItem(0).toString());
		l.performItemClick(l.getChildAt(0), 0, 0);
	}

	@Test
	public void starFollowsThePageBeingLoadedAndCancelAddsNothing() throws Exception {
		String a = AppStart.server.url("/a.html"), c = AppStart.server.url("/c.html");
		open(a);
		tap(star());
		// Counted before OK, so the equality check below shows that no shortcut broadcast was
		// sent.
		int broadcasts = shadowOf(b.getApplication()).getBroadcastIntents().size();
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(bookmarked(a));
		// without the option no desktop shortcut
		assertEquals(broadcasts, shadowOf(b.getApplication()).getBroadcastIntents().size());

		// No settle and no onPageFinished: c stays at 60 percent, yet the star must already follow
		// c and not the bookmarked a.
		b.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(c)));
		QuaraRenWebView v = tab().getWebView();
		shadowOf(v).getWebViewClient().onPageStarted(v, c, null);
		shadowOf(v).getWebChromeClient().onProgressChanged(v, 60);
		assertEquals(R.drawable.add_bookmark, icon(star()));
		tap(star());
		button(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(bookmarked(c));
		tap(star());
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(bookmarked(c));
		// Removing c must leave a's bookmark in place.
		tap(star());
		assertFalse(bookmarked(c));
		assertTrue(bookmarked(a));

		// a bookmarked page shows the filled star when it loads; the home page has none
		open(a);
		assertEquals(R.drawable.add_bookmark_2, icon(star()));
		// After switching to the home page, completing progress on v leaves no star shown, so
		// star() returns null.
		b.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("quararen:home")));
		AppStart.settle();
		shadowOf(v).getWebChromeClient().onProgressChanged(v, 100);
		assertNull(star());
	}

	@Test
	public void j8_linkMenuOpensBookmarksSavesSharesAndCopiesTheLink() throws Exception {
		QuaraRenWebView v = open(AppStart.server.url("/links.html"));
		// Kept so the last menu action can run on the first tab after new tabs open.
		Tab first = tab();
		// The link menu reads sHref and sText through requestFocusNodeHref; sText becomes the
		// bookmark title checked below.
		String link = Engine.sHref = AppStart.server.url("/next.html");
		Engine.sText = "Next page";
		longPress(v, HitTestResult.SRC_ANCHOR_TYPE, link);
		// An anchor long press offers seven rows.
		assertEquals(7, items().size());
		pick(R.string.contextmenu_copylink);
		assertEquals(link, clip());

		longPress(v, HitTestResult.SRC_ANCHOR_TYPE, link);
		pick(R.string.contextmenu_sharelink);
		assertEquals(link, shared(started()).getStringExtra(Intent.EXTRA_TEXT));

		longPress(v, HitTestResult.SRC_ANCHOR_TYPE, link);
		pick(R.string.contextmenu_bookmark_thislink);
		assertEquals("Next page", Bookmarks.getTitle(b, b.getContentResolver(), Bookmarks.getBookmarkIdFromUrl(b, b.getContentResolver(), link)));

		longPress(v, HitTestResult.SRC_ANCHOR_TYPE, link);
		pick(R.string.contextmenu_savelink);
		assertTrue(downloading(link));

		longPress(v, HitTestResult.SRC_ANCHOR_TYPE, link);
		pick(R.string.contextmenu_openlink_background);
		// Opening in the background adds a tab but keeps index 0 current, while the new window
		// below becomes current, making three tabs.
		assertEquals(2, b.getTabController().getTabCount());
		assertEquals(0, b.getTabController().getCurrentIndex());

		longPress(v, HitTestResult.SRC_ANCHOR_TYPE, link);
		pick(R.string.contextmenu_openlink_newwindow);
		assertEquals(3, b.getTabController().getTabCount());
		assertEquals(link, shadowOf(tab().getWebView()).getLastLoadedUrl());

		// Switches back so the plain open-link item acts on v, the first tab's view.
		b.switchToTab(first);
		longPress(v, HitTestResult.SRC_ANCHOR_TYPE, link);
		pick(R.string.contextmenu_openlink);
		assertEquals(link, shadowOf(v).getLastLoadedUrl());
	}

	private boolean downloading(String url) {
		// Asks the download provider for rows with that uri and expects exactly one, so each url
		// is downloaded only once per test.
		Cursor c = b.getContentResolver().query(Uri.parse("content://quararen_browser_download/download"), null, "uri = ?", new String[] { url }, null);
		try {
			return c.getCount() == 1;
		} finally {
			c.close();
		}
	}

	@Test
	public void j8_imageMenuViewsDownloadsAndSharesTheImage() throws Exception {
		QuaraRenWebView v = open(AppStart.server.url("/photos.html"));
		String img = Engine.sSrc = AppStart.server.url("/cat.png");
		longPress(v, HitTestResult.IMAGE_TYPE, img);
		// The image menu's title is the image url, and it has no open-link row.
		assertEquals(img, shadowOf(dialog()).getTitle().toString());
		assertFalse(items().contains(b.getString(R.string.contextmenu_openlink)));
		pick(R.string.contextmenu_view_image);
		Intent view = started();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(img, view.getDataString());

		longPress(v, HitTestResult.IMAGE_TYPE, img);
		pick(R.string.contextmenu_share_image);
		assertEquals(img, shared(started()).getStringExtra(Intent.EXTRA_TEXT));

		longPress(v, HitTestResult.IMAGE_TYPE, img);
		pick(R.string.contextmenu_download_image);
		assertTrue(downloading(img));

		// a linked image offers the link items too
		longPress(v, HitTestResult.SRC_IMAGE_ANCHOR_TYPE, img);
		// A linked image adds the link rows to the image rows, giving eleven.
		assertEquals(11, items().size());

		// a long press set to open links in a new tab opens the image's link
		String link = Engine.sHref = AppStart.server.url("/next.html");
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(b);
		// commit writes at once, and syncSharedPreferences copies the value into the
		// BrowserSettings singleton; then a long press skips the menu and loads sHref in a tab
		// that becomes current.
		p.edit().putString("long_click_action", "NEW_TAB").commit();
		BrowserSettings.getInstance().syncSharedPreferences(p);
		longPress(v, HitTestResult.SRC_IMAGE_ANCHOR_TYPE, img);
		AppStart.settle();
		assertEquals(link, shadowOf(tab().getWebView()).getLastLoadedUrl());
	}

	@Test
	public void noPageMenuForTextFieldsOrUnknownHits() throws Exception {
		QuaraRenWebView v = open(AppStart.server.url("/form.html"));
		// Kept by identity: neither press below may show a new dialog.
		Dialog last = ShadowDialog.getLatestDialog();
		longPress(v, HitTestResult.EDIT_TEXT_TYPE, null);
		longPress(v, HitTestResult.UNKNOWN_TYPE, null);
		assertTrue(last == ShadowDialog.getLatestDialog());
	}

	@Test
	public void j8_urlBarMenuCopiesSharesAndShowsPageInfo() throws Exception {
		String url = AppStart.server.url("/info.html");
		open(url);
		longPressUrlBar();
		pick(R.string.contextmenu_copylink);
		assertEquals(url, clip());
		longPressUrlBar();
		pick(R.string.contextmenu_sharelink);
		assertEquals(url, shared(started()).getStringExtra(Intent.EXTRA_TEXT));
		longPressUrlBar();
		pick(R.string.contextmenu_showpageinfo);
		assertEquals(b.getString(R.string.page_info), shadowOf(dialog()).getTitle().toString());
		// Page info shows the url in its address field.
		assertEquals(url, ((TextView) dialog().findViewById(R.id.address)).getText().toString());
	}

	private void longPressUrlBar() {
		View frame = shown(R.id.urltitlebar_url);
		// Holding the press down for a second of looper time passes the long-press timeout before
		// the finger lifts.
		touch(frame, MotionEvent.ACTION_DOWN, frame.getWidth() / 2f, frame.getHeight() / 2f);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		touch(frame, MotionEvent.ACTION_UP, frame.getWidth() / 2f, frame.getHeight() / 2f);
	}

	/** Records what the user decided on an SSL error or a sign-in. */
	static class Answer {
		/**
		 * Stays null until the dialog passes a decision to a handler, so assertNull shows none has
		 * been made.
		 */
		String value;
	}

	@Test
	public void j8_sslErrorWarnsShowsTheCertificateAndContinues() throws Exception {
		// The engine fetches nothing, so this https url needs no server.
		String url = "https://127.0.0.1/secure.html";
		QuaraRenWebView v = open(url);
		final Answer answer = new Answer();
		// The anonymous handlers record the choice in answer instead of acting on a connection.
		SslErrorHandler handler = new SslErrorHandler() {
			@Override public void proceed() { answer.value = "proceed"; }
			@Override public void cancel() { answer.value = "cancel"; }
		};
		@SuppressWarnings("deprecation")
		SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("CN=shop.example, O=Shop, OU=Web",
				"CN=Test CA, O=Certs, OU=Roots", "20240101000000Z", "20350101000000Z"), url);
		// The error now holds two kinds, so the warning lists two rows, the second of them the
		// expiry.
		error.addError(SslError.SSL_EXPIRED);
		WebViewClient client = shadowOf(v).getWebViewClient();
		client.onReceivedSslError(v, handler, error);
		assertEquals(b.getString(R.string.security_warning), shadowOf(dialog()).getTitle().toString());
		ViewGroup warnings = (ViewGroup) dialog().findViewById(R.id.placeholder);
		assertEquals(2, warnings.getChildCount());
		assertEquals(b.getString(R.string.ssl_expired), ((TextView) warnings.getChildAt(1).findViewById(R.id.warning)).getText().toString());

		// From the warning, neutral shows the certificate: the common names of subject and issuer,
		// with the untrusted warning.
		button(DialogInterface.BUTTON_NEUTRAL); // view certificate
		assertEquals(b.getString(R.string.ssl_certificate), shadowOf(dialog()).getTitle().toString());
		assertEquals("shop.example", ((TextView) dialog().findViewById(R.id.to_common)).getText().toString());
		assertEquals("Test CA", ((TextView) dialog().findViewById(R.id.by_common)).getText().toString());
		assertEquals(b.getString(R.string.ssl_untrusted), ((TextView) dialog().findViewById(R.id.warning)).getText().toString());
		// Neutral on the certificate opens page info, whose neutral returns to the certificate;
		// positive there goes back to the warning, still with no answer.
		button(DialogInterface.BUTTON_NEUTRAL); // page info, and back to the certificate
		assertEquals(b.getString(R.string.page_info), shadowOf(dialog()).getTitle().toString());
		button(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(b.getString(R.string.ssl_certificate), shadowOf(dialog()).getTitle().toString());
		button(DialogInterface.BUTTON_POSITIVE); // back to the warning
		assertEquals(b.getString(R.string.security_warning), shadowOf(dialog()).getTitle().toString());
		assertNull(answer.value);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("proceed", answer.value);
		// Proceeding sets the tab's lock icon to mixed.
		assertEquals(QuaraRenBrowserActivity.LOCK_ICON_MIXED, tab().getLockIconType());

		// The same handler is reused; negative on the warning calls cancel.
		client.onReceivedSslError(v, handler, error);
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("cancel", answer.value);
	}

	@Test
	public void j8_httpAuthenticationDialogSignsInOrCancels() throws Exception {
		QuaraRenWebView v = open(AppStart.server.url("/members.html"));
		final Answer answer = new Answer();
		HttpAuthHandler handler = new HttpAuthHandler() {
			@Override public void proceed(String user, String password) { answer.value = user + ":" + password; }
			@Override public void cancel() { answer.value = "cancel"; }
		};
		// Host and realm; the dialog title must name the host.
		shadowOf(v).getWebViewClient().onReceivedHttpAuthRequest(v, handler, "127.0.0.1", "Members");
		assertTrue(shadowOf(dialog()).getTitle().toString().contains("127.0.0.1"));
		((EditText) dialog().findViewById(R.id.username_edit)).setText("ann");
		((EditText) dialog().findViewById(R.id.password_edit)).setText("secret");
		button(DialogInterface.BUTTON_POSITIVE);
		// proceed received user and password, joined by a colon in the recorder.
		assertEquals("ann:secret", answer.value);

		shadowOf(v).getWebViewClient().onReceivedHttpAuthRequest(v, handler, "127.0.0.1", "Members");
		button(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("cancel", answer.value);
	}

	private View home(int id) {
		// The home page lives in the current tab's container.
		return tab().getContainer().findViewById(R.id.home_page).findViewById(id);
	}

	private static String label(View cell) {
		return ((TextView) cell.findViewById(R.id.barcon_text)).getText().toString();
	}

	/**
	 * getChildAt(position) matches the adapter position only while the grid is unscrolled; returns
	 * null when the tap started no activity.
	 */
	private Intent access(int position) throws Exception {
		GridView grid = (GridView) home(R.id.homepage_accesspoint);
		tap(grid.getChildAt(position));
		AppStart.settle();
		return started();
	}

	@Test
	public void j10_accessGridOpensSitesBookmarksHistoryRssAndDownloads() throws Exception {
		// Extra key for BookmarkCenter's first tab: cell 1 asks for 0 and cell 2 for 2.
		String tab = "cn.quararen.browser/BookmarkCenter/DefaultTab";
		Intent i = access(1);
		assertEquals(BookmarkCenter.class.getName(), i.getComponent().getClassName());
		assertEquals(0, i.getIntExtra(tab, -1));
		assertEquals(2, access(2).getIntExtra(tab, -1));
		assertEquals(RSSHomeActivity.class.getName(), access(3).getComponent().getClassName());
		assertEquals(DownloadHomeTabActivity.class.getName(), access(4).getComponent().getClassName());

		// Cell 0 starts no activity; it shows the sites list inside the tab.
		assertNull(access(0));
		View sites = tab().getContainer().findViewById(R.id.yellowpage_folder);
		assertTrue(sites.isShown());
		ExpandableListView list = (ExpandableListView) sites;
		list.expandGroup(0);
		AppStart.settle();
		// a row for each line of sites: the last row shows at least one
		int rows = list.getExpandableListAdapter().getChildrenCount(0);
		// The adapter builds the last child row of group 0 on its own, outside the list, to check
		// its first cell.
		View last = list.getExpandableListAdapter().getChildView(0, rows - 1, true, null, list);
		assertEquals(View.VISIBLE, last.findViewById(R.id.first).getVisibility());
		// With group 0 expanded, child view 0 is the group header and child 1 the first site row;
		// tapping its first cell hides the list and loads an http url.
		tap(list.getChildAt(1).findViewById(R.id.first));
		assertFalse(sites.isShown());
		assertTrue(shadowOf(tab().getWebView()).getLastLoadedUrl().startsWith("http"));
	}

	@Test
	@Config(qualifiers = "zh")
	public void j10_chineseGridOpensTheNovelCentre() throws Exception {
		// The zh qualifier puts the novel centre at cell 1.
		assertEquals(NovelCenterActivity.class.getName(), access(1).getComponent().getClassName());
	}

	@Test
	public void j10_addedSiteGetsItsThumbnailFromItsPageThenIsEditedAndDeleted() throws Exception {
		GridView sites = (GridView) home(R.id.homepage_barcon_grid);
		int free = 0;
		// The first null item is the first empty slot.
		while (sites.getAdapter().getItem(free) != null) {
			free++;
		}
		tap(sites.getChildAt(free));
		String url = AppStart.server.url("/new-site.html");
		((EditText) shown(R.id.search_src_text)).setText(url);
		tap(shown(R.id.browser_select_url_done));
		// Settles up to 20 times, until the slot fills.
		for (int i = 0; i < 20 && sites.getAdapter().getItem(free) == null; i++) {
			AppStart.settle();
		}
		assertTrue(bookmarked(url));
		// the hidden tab loads the page, and its screenshot becomes the thumbnail
		File thumb = ThumbnailStorageManager.getStorageFile(b, Bookmarks.getBookmarkIdFromUrl(b, b.getContentResolver(), url));
		// Up to 40 rounds, each one second of looper time plus half a second of real sleep, so
		// work running outside the main looper can also write the file.
		for (int i = 0; i < 40 && !thumb.exists(); i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Thread.sleep(500);
		}
		assertTrue(thumb.exists());
		// The screenshot comes from the hidden tab, which must have loaded the new site.
		assertEquals(url, shadowOf(b.getTabController().getHiddenTab().getWebView()).getLastLoadedUrl());
		AppStart.settle();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNotNull(((ImageView) sites.getChildAt(free).findViewById(R.id.barcon_image)).getDrawable());

		sites.getChildAt(free).performLongClick();
		// A filled slot's menu has two rows, edit and delete.
		assertEquals(2, items().size());
		pick(R.string.bookmark_edit);
		Intent edit = started();
		assertEquals(url, edit.getStringExtra("url"));
		// The started intent is only recorded, so the edit activity is built from it here.
		EditBookmarkActivity e = Robolectric.buildActivity(EditBookmarkActivity.class, edit).setup().get();
		((EditText) e.findViewById(R.id.add_bookmark_title)).setText("My site");
		e.findViewById(R.id.OK).performClick();
		assertTrue(e.isFinishing());
		AppStart.settle();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After OK the slot label shows the new title.
		assertEquals("My site", label(sites.getChildAt(free)));

		sites.getChildAt(free).performLongClick();
		pick(R.string.bookmark_delete);
		assertFalse(bookmarked(url));
		// Deleting clears the bookmark and empties the slot.
		assertNull(sites.getAdapter().getItem(free));
	}

	private void menu(int item) {
		// Searches every root view that was added to the window manager for a shown MenuView.
		for (View root : ((ShadowWindowManagerImpl) Shadow.extract(b.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
			if (root instanceof MenuView && root.isShown()) {
				for (View t : root.getTouchables()) {
					// The root itself can be among its touchables and has no row text, so it is
					// skipped; other touchables without item_textview give null.
					TextView text = t == root ? null : (TextView) t.findViewById(R.id.item_textview);
					if (text != null && b.getString(item).equals(text.getText().toString())) {
						t.performClick();
						return;
					}
				}
			}
		}
		// The label in the message names the item that was not found.
		throw new AssertionError(b.getString(item));
	}

	private void selectText(TextSelectionView sel) throws Exception {
		// Menu key down and up open the app menu, which is searched for More and then Select text.
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		menu(R.string.menu_more);
		menu(R.string.menu_select_text);
		AppStart.settle();
		assertTrue(sel.isShown());
		// Drags inside sel from (60, 150) to (200, 250), offsets from sel's top-left corner.
		touch(sel, MotionEvent.ACTION_DOWN, 60, 150);
		touch(sel, MotionEvent.ACTION_MOVE, 150, 200);
		touch(sel, MotionEvent.ACTION_UP, 200, 250);
		AppStart.settle();
	}

	@Test
	public void j11_selectedTextIsCopiedOrSearched() throws Exception {
		QuaraRenWebView v = open(AppStart.server.url("/story.html"));
		TextSelectionView sel = (TextSelectionView) tab().getContainer().findViewById(R.id.WebViewTextSelection);
		selectText(sel);
		assertTrue(v.isTextSelectionMode());
		// Selection loads a script into the page, which the engine records as its last url.
		assertTrue(shadowOf(v).getLastLoadedUrl().contains("caretRangeFromPoint"));
		highlighted(v, "quick brown fox");
		tap(sel.findViewById(R.id.text_selection_copy));
		assertEquals("quick brown fox", clip());
		// Copying hides the selection view and ends selection mode.
		assertFalse(sel.isShown());
		assertFalse(v.isTextSelectionMode());

		selectText(sel);
		highlighted(v, "lazy dog");
		tap(sel.findViewById(R.id.text_selection_search));
		Intent search = started();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("lazy dog", search.getStringExtra(SearchManager.QUERY));
		// Feeding the search intent back loads a search whose query holds the encoded text,
		// "lazy+dog".
		b.onNewIntent(search);
		AppStart.settle();
		assertTrue(shadowOf(v).getLastLoadedUrl().contains("lazy+dog"));
	}

	/** The page script's part: it reports the text that the highlight selected. */
	private static void highlighted(WebView v, String text) throws Exception {
		// The object the app registered under the name textSelection.
		Object js = shadowOf(v).getJavascriptInterface("textSelection");
		Method m = js.getClass().getMethod("onHighlight", String.class);
		// Reflection reaches onHighlight without the object's type; setAccessible lets invoke work
		// even if the class isn't public.
		m.setAccessible(true);
		m.invoke(js, text);
	}
}
