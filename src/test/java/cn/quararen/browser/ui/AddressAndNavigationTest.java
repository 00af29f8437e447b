/*
 * Robolectric tests of typed addresses and searches, intents from other apps, and back/forward
 * history. page() serves small HTML pages from AppStart.server. type() enters text in the title
 * bar and delivers the intent the activity started. engine() plays the WebView's part by firing
 * the client callbacks of a load in order, while the Titled shadow supplies the title. Assertions
 * read the URL last handed to the WebView shadow, the title-bar mode, the suggestion cursor and
 * history rows. mAct is set at the start of each test, and every helper works on it and its
 * current tab.
 */
package cn.quararen.browser.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Browser;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.controller.SuggestionAdapter;
import cn.quararen.browser.controller.Tab;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.QuaraRenProtocolUrlMapper;
import cn.quararen.browser.model.TopSiteXMLHandler;
import cn.quararen.common.SaxXmlParserWrapper;
import cn.quararen.stubs.StubServer;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** J2 typed address and search, J3 intents of other apps, J4 navigation and history. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AddressAndNavigationTest.Titled.class)
public class AddressAndNavigationTest {
	/** The engine's part: the view's title is the page's once the engine has received it (engine()), its url before. */
	@Implements(WebView.class)
	public static class Titled extends ShadowWebView {
		/**
		 * A null value means the page's title has not arrived yet, so getTitle falls back to the
		 * shadow's own value.
		 */
		String mTitle;

		@Implementation
		protected String getTitle() {
			return mTitle != null ? mTitle : super.getTitle();
		}
	}

	private QuaraRenBrowserActivity mAct;

	private String page(String path, final String title) {
		AppStart.server.route("127.0.0.1" + path, ex -> StubServer.reply(ex, 200, "text/html",
				("<html><head><title>" + title + "</title></head><body>" + title + "</body></html>").getBytes("UTF-8")));
		return AppStart.server.url(path);
	}

	private Tab tab() {
		return mAct.getTabController().getCurrentTab();
	}

	private String loaded() {
		// This is only the URL last handed to the WebView; the app learns of the load only once
		// engine() is run.
		return shadowOf(tab().getWebView()).getLastLoadedUrl();
	}

	/** The title bar on the screen. */
	private TitleView titleView() {
		return find(mAct.getWindow().getDecorView());
	}

	private static TitleView find(View v) {
		// Depth-first search that skips hidden TitleViews and returns the first shown one, or null
		// if none is shown.
		if (v instanceof TitleView && v.isShown()) return (TitleView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TitleView t = find(((ViewGroup) v).getChildAt(i));
				if (t != null) return t;
			}
		}
		return null;
	}

	/** Types the text into the title bar's field and presses Enter; the browser gets the intent it sent itself. */
	private void type(String text) throws Exception {
		AutoCompleteTextView field = (AutoCompleteTextView) titleView().findViewById(R.id.search_src_text);
		field.setText(text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// getNextStartedActivity also takes the intent off the shadow's queue, so later checks see
		// only newer intents.
		mAct.onNewIntent(shadowOf(mAct).getNextStartedActivity());
		AppStart.settle();
	}

	/** The engine's part: reports the load of the page, fetched from the stand-in server, to the view. */
	private void engine(String url) throws Exception {
		QuaraRenWebView v = tab().getWebView();
		String title = url;
		// Only http URLs are fetched for a title; any other URL, such as the home page, serves as
		// its own title.
		if (url.startsWith("http:")) {
			try (InputStream in = new URL(url).openStream()) {
				Matcher m = Pattern.compile("<title>(.*)</title>").matcher(new String(in.readAllBytes(), "UTF-8"));
				if (m.find()) title = m.group(1);
			}
		}
		((Titled) shadowOf(v)).mTitle = null;
		shadowOf(v).getWebViewClient().onPageStarted(v, url, null);
		shadowOf(v).getWebChromeClient().onProgressChanged(v, 30);
		// The visit is recorded before the title arrives, so the title has to update an existing
		// history row.
		shadowOf(v).getWebViewClient().doUpdateVisitedHistory(v, url, false);
		((Titled) shadowOf(v)).mTitle = title;
		shadowOf(v).getWebChromeClient().onReceivedTitle(v, title);
		// Progress 100 and onPageFinished close the load, which is what turns the title bar to
		// NAV_MODE.
		shadowOf(v).getWebChromeClient().onProgressChanged(v, 100);
		shadowOf(v).getWebViewClient().onPageFinished(v, url);
		AppStart.settle();
	}

	@Test
	public void typedAddressOpensPage() throws Exception {
		mAct = AppStart.launch();
		String url = page("/j2", "Typed page");
		titleView().findViewById(R.id.LinearLayoutUrl).performClick();
		assertEquals(TitleView.HOME_SCREEN_INPUT_MODE, titleView().getMode());
		type(url.substring("http://".length()));
		assertEquals(url, loaded());
		engine(url);
		assertEquals(TitleView.NAV_MODE, titleView().getMode());
	}

	@Test
	public void searchWithChosenEngine() throws Exception {
		mAct = AppStart.launch();
		titleView().findViewById(R.id.LinearLayoutSearch).performClick();
		assertEquals(TitleView.HOME_SCREEN_SEARCH_MODE, titleView().getMode());
		titleView().findViewById(R.id.search_src_text).performClick();
		AppStart.settle();
		// The engine chooser is the latest ListPopupWindow, and its rows are matched by their
		// website_name text.
		ListView engines = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		View bing = null;
		for (int i = 0; i < engines.getChildCount(); i++) {
			TextView name = (TextView) engines.getChildAt(i).findViewById(R.id.website_name);
			if (name != null && "Bing".contentEquals(name.getText())) bing = engines.getChildAt(i);
		}
		bing.performClick();
		// Bing is index 2, the same order as the engines array in typedTextBecomesAddressOrSearch:
		// baidu 0, google 1, bing 2, yahoo 3.
		assertEquals(2, BrowserSettings.getInstance().getDefaultSearchEngine());
		type("robolectric shadows");
		// The space in the query becomes +.
		assertEquals("http://m.bing.com/search?q=robolectric+shadows", loaded());
	}

	@Test
	public void suggestionsFromHistoryAndBookmarks() throws Exception {
		mAct = AppStart.launch();
		String url = page("/suggested", "Alpha Centauri Guide");
		titleView().findViewById(R.id.LinearLayoutUrl).performClick();
		type(url);
		engine(url);
		// the visit is written before the title that follows it
		assertEquals("Alpha Centauri Guide", history(url, "title"));
		titleView().findViewById(R.id.urltitlebar_urlframe).performClick();
		// Tapping the URL frame of a loaded page switches to NAV_INPUT_MODE.
		assertEquals(TitleView.NAV_INPUT_MODE, titleView().getMode());
		// sugg matches the path /suggested and centauri matches the title, so both the url and the
		// title are searched.
		List<String> rows = suggest("sugg");
		assertEquals(url, rows.get(0));
		assertTrue(suggest("centauri").contains(url));
		// Top sites join 1.5 s later, when the text has stayed the same.
		assertFalse(suggest("weath").contains("http://weather.example/"));
		// 1600 ms is just past the 1.5 s wait; rows() then rereads the cursor without new typing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		AppStart.settle();
		assertTrue(rows().contains("http://weather.example/"));
		suggest("goog");
		ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
		popup.performItemClick(0);
		Intent sent = shadowOf(mAct).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, sent.getAction());
		mAct.onNewIntent(sent);
		assertEquals("http://www.google.com/", loaded());
		// the start stored the shipped top-site list, which is not read again; a new version is
		try {
			SaxXmlParserWrapper.parse(mAct.getResources().openRawResource(R.raw.topsite_en), new TopSiteXMLHandler(mAct));
			// Reached only if parsing the shipped list ends normally.
			fail();
		} catch (SAXException expected) {
		}
		// A document with ver 2 is taken in, and 2 is stored under top_version; the default 0
		// would mean nothing was stored.
		SaxXmlParserWrapper.parse(new InputSource(new StringReader("<root ver=\"2\"/>")), new TopSiteXMLHandler(mAct));
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(mAct).getInt("top_version", 0));
	}

	/** Types into the field, taps it to see the suggestions; returns their urls. */
	private List<String> suggest(String text) throws Exception {
		AutoCompleteTextView field = (AutoCompleteTextView) titleView().findViewById(R.id.search_src_text);
		field.setText(text);
		field.performClick();
		AppStart.settle();
		// Makes a missing popup fail here rather than show up later as a wrong list.
		assertTrue(field.isPopupShowing());
		return rows();
	}

	private List<String> rows() {
		AutoCompleteTextView field = (AutoCompleteTextView) titleView().findViewById(R.id.search_src_text);
		List<String> urls = new ArrayList<String>();
		Cursor c = ((SuggestionAdapter) field.getAdapter()).getCursor();
		// On an empty cursor, moveToFirst leaves isAfterLast true, so the list is empty.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			urls.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2_URL)));
		}
		return urls;
	}

	private void send(Intent intent) throws Exception {
		mAct.onNewIntent(intent);
		AppStart.settle();
	}

	@Test
	public void intentsFromOtherApps() throws Exception {
		mAct = AppStart.launch();
		String url = page("/sent", "Sent page");
		// A mail app's link brings the browser to the front: a new tab, and Back returns to the mail.
		send(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT)
				.putExtra(Browser.EXTRA_APPLICATION_ID, "com.example.mail"));
		// Two tabs: the one from the launch and the new one opened for the mail link.
		assertEquals(2, mAct.getTabController().getTabCount());
		assertEquals(url, loaded());
		engine(url);
		key(KeyEvent.KEYCODE_BACK);
		// Back on the tab opened for another app moves the whole task back instead of closing the
		// tab.
		assertTrue(shadowOf(mAct).isTaskMovedToBack());
		send(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "robolectric"));
		assertEquals("http://www.google.com/m?q=robolectric", loaded());
		// 0 means a history row exists but counts no visits, while -1 would mean no row at all.
		assertEquals(0, visits("http://www.google.com/m?q=robolectric"));
		send(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "example.org"));
		// A web search whose query looks like a host opens it as an address.
		assertEquals("http://example.org/", loaded());
		send(new Intent(MediaStore.INTENT_ACTION_MEDIA_SEARCH).putExtra(SearchManager.QUERY, "night song"));
		assertEquals("http://www.google.com/m?q=night+song", loaded());
		// A bookmark kept in reading mode opens in that mode.
		send(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("mode", 1).putExtra("id", 7L));
		// In reading mode the tab still reports the original url, while the WebView loads the
		// reading page.
		assertEquals(1, tab().getWebView().getMode());
		assertEquals(url, tab().getLoadedUrl());
		assertEquals(QuaraRenProtocolUrlMapper.ReadingPage_RealUrl, loaded());
		send(new Intent(Intent.ACTION_VIEW));
		// A VIEW intent without data opens the home page.
		assertEquals(QuaraRenProtocolUrlMapper.HomePage, tab().getLoadedUrl());
	}

	@Test
	public void intentsOfOtherAppsStartTheBrowser() throws Exception {
		mAct = AppStart.launch(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, "cold search"));
		assertEquals("http://www.google.com/m?q=cold+search", loaded());
		mAct = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("HTTP://Example.ORG/x")).putExtra("mode", 1)
				.putExtra("id", 7L));
		// Only the scheme is lowercased; the host keeps its case.
		assertEquals("http://Example.ORG/x", tab().getLoadedUrl());
		assertEquals(1, tab().getWebView().getMode());
		// The id extra, 7, reaches the reading-mode controller's mId field.
		assertEquals(7L, (long) ReflectionHelpers.getField(tab().getWebView().getReadingModeController(), "mId"));
	}

	@Test
	public void backForwardStopReloadRecordHistory() throws Exception {
		mAct = AppStart.launch();
		String a = page("/a", "Page A"), b = page("/b", "Page B");
		titleView().findViewById(R.id.LinearLayoutUrl).performClick();
		type(a);
		engine(a);
		QuaraRenWebView v = tab().getWebView();
		// A link on A: the engine asks the view, which lets it load B itself.
		assertFalse(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, b));
		engine(b);
		click(mAct.findViewById(R.id.ImageButtonBack));
		assertEquals(a, loaded());
		engine(a);
		click(mAct.findViewById(R.id.ImageButtonGo));
		assertEquals(b, loaded());
		engine(b);
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(a, loaded());
		engine(a);
		View right = titleView().findViewById(R.id.urltitlebar_refreshbtn);
		click(right);
		// Refresh on a finished page calls reload once.
		assertEquals(1, shadowOf(v).getReloadInvocations());
		shadowOf(v).getWebViewClient().onPageStarted(v, b, null);
		shadowOf(v).getWebChromeClient().onProgressChanged(v, 20);
		// The load of B is started but never finished, so the tab stays loading and the same
		// button now stops it.
		assertTrue(tab().isLoading());
		click(right);
		assertFalse(tab().isLoading());
		// a is counted 3 times (typed, Back button, Back key) and b 2 times (link, Go); the reload
		// and the stopped load add no visit.
		assertEquals(3, visits(a));
		assertEquals(2, visits(b));
	}

	private void click(View v) {
		// Guards against a hidden button, which performClick would still trigger.
		assertTrue(v.isShown());
		v.performClick();
	}

	/** Presses and releases a key as the window does: the focused view's pre-IME handling first. */
	private void key(int code) throws Exception {
		View decor = mAct.getWindow().getDecorView();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			KeyEvent e = new KeyEvent(action, code);
			// When pre-IME handling consumes the key, for instance the title bar taking Back, the
			// activity never receives it.
			if (!decor.dispatchKeyEventPreIme(e)) mAct.dispatchKeyEvent(e);
		}
		AppStart.settle();
	}

	private int visits(String url) {
		String visits = history(url, "visits");
		// -1 when the url has no history row.
		return visits != null ? Integer.parseInt(visits) : -1;
	}

	private String history(String url, String column) {
		try (Cursor c = mAct.getContentResolver().query(BrowserHistoryDataProvider.HISTORY_URI, new String[] { column },
				"url = ?", new String[] { url }, null)) {
			// null when no row matches.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void typedTextBecomesAddressOrSearch() throws Exception {
		mAct = AppStart.launch();
		String[][] cases = {
			{ "HTTP://Example.com/a b", "http://Example.com/a%20b" },
			{ "http:example.com", "http://example.com" },
			{ "quararen:sites", "quararen:sites" },
			{ "content://downloads/1", "content://downloads/1" },
			{ "example.com", "http://example.com/" },
			{ "g cats and dogs", "http://www.google.com/m?q=cats+and+dogs" },
			{ "w android", "http://en.wikipedia.org/w/index.php?search=android&go=Go" },
			{ "d serendipity", "http://dictionary.reference.com/search?q=serendipity" },
			{ "l pizza", "http://www.google.com/m/search?site=local&q=pizza&near=mountain+view" },
			{ "gx cats", "http://www.google.com/m?q=gx+cats" },
			{ "g ", "http://www.google.com/m?q=g" },
		};
		for (String[] c : cases) assertEquals(c[0], c[1], QuaraRenBrowserActivity.fixUserTypedUrl(c[0]));
		String[] engines = { "http://m.baidu.com/s?ie=utf-8&word=two+words", "http://www.google.com/m?q=two+words",
				"http://m.bing.com/search?q=two+words", "http://search.yahoo.com/search?p=two+words" };
		for (int i = 0; i < engines.length; i++) {
			// The default engine index decides where multi-word text is searched; the loop leaves
			// it at 3.
			BrowserSettings.getInstance().setDefaultSearchEngine(mAct, i);
			assertEquals(engines[i], QuaraRenBrowserActivity.fixUserTypedUrl("two words"));
		}
	}

	@Test
	public void backLeavesTitleBarModesBeforeThePage() throws Exception {
		mAct = AppStart.launch();
		titleView().findViewById(R.id.LinearLayoutSearch).performClick();
		// Back from search mode returns to HOME_SCREEN_MODE and hides the engine chooser.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(TitleView.HOME_SCREEN_MODE, titleView().getMode());
		assertFalse(titleView().findViewById(R.id.search_engine_selection).isShown());
		String a = page("/back", "Back");
		titleView().findViewById(R.id.LinearLayoutUrl).performClick();
		type(a);
		engine(a);
		titleView().findViewById(R.id.urltitlebar_urlframe).performClick();
		assertEquals(TitleView.NAV_INPUT_MODE, titleView().getMode());
		// The first Back only leaves input mode, and the page stays loaded.
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(TitleView.NAV_MODE, titleView().getMode());
		assertEquals(a, tab().getLoadedUrl());
		key(KeyEvent.KEYCODE_BACK);
		// The second Back goes to the home page, and engine() completes that load under its own
		// URL.
		engine(loaded());
		assertEquals(QuaraRenProtocolUrlMapper.HomePage, tab().getLoadedUrl());
		assertTrue(tab().getContainer().findViewById(R.id.home_page).isShown());
	}
}
