/*
 * Covers reading mode from start to finish with Modes: entering it through the mode button, the
 * AUTO setting and VIEW intents. Pages are read through XPath queries that Modes.page answers.
 * Next pages are fetched in the controller's background view, or taken from the SD card cache or
 * the page cache server. The main view first loads the reading asset page, and scripts then carry
 * content into it; mode 1 is reading mode and 0 a normal page.
 */
package cn.quararen.browser.modes;

import static cn.quararen.browser.modes.Modes.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.ReadingModeController;
import cn.quararen.browser.model.ReadingModeCacheManager;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.util.ReadingDataUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptShadow.class)
public class ReadingModeTest {
	/** Reading mode from the mode button: the article is read, shown as the reading page, and its next page follows. */
	@Test
	public void modeButtonShowsReadingPageAndNextPage() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		// With MANU, the page is read in the background but reading mode waits for the button.
		prefs("reading_mode", "MANU");
		String p1 = "http://www.reuters.com/article/2011/05/01/one", p2 = "http://www.reuters.com/article/2011/05/01/two";
		open(browser, p1);
		QuaraRenWebViewCore web = web(browser);
		load(web, p1);
		// The rule's first content XPath is queried together with its ads XPath, both taken from
		// the rule data checked in RulesTest.
		assertTrue(all(web).contains("\ngetContentHTMLFromXPath('//div[@id=\"article-body\"]','//div[@class=\"ad\"]');"));
		// Answers the queries with content, title and next link; null comments makes that query
		// report not found.
		page(web, "<p class=\"lead\">It's \"one\" \\ first</p><img src=\"a.png\" width=\"600\" height=\"400\">", "Part 'one'", p2, null);
		// Found content leaves the page in mode 0 and makes the mode button visible.
		assertEquals(0, web.getMode());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.ImageButtonFunc).getVisibility());
		browser.findViewById(R.id.ImageButtonFunc).performClick();
		assertEquals(READING, shadowOf(web).getLastLoadedUrl());
		load(web, READING);
		assertEquals(1, web.getMode());
		// The content keeps its quotes and backslash but loses the image's width and height. Each
		// removed attribute leaves a space, so two spaces remain before >.
		assertEquals("<p class=\"lead\">It's \"one\" \\ first</p><img src=\"a.png\"  >", literal(all(web), "var contentHTML="));
		assertEquals("Part 'one'", literal(all(web), "var titleHTML="));

		// The page script asks for the next page, and the controller loads p2, the next link found
		// for p1, in its background view.
		call(web, "controller", "queryNextPage");
		WebView bg = field(web.getReadingModeController(), "mBackgroundView");
		assertEquals(p2, shadowOf(bg).getLastLoadedUrl());
		load(bg, p2);
		page(bg, "<p>second</p>", null, null, "<p>nice</p>");
		// The second page is appended together with its comments, and hideLoading comes last. The
		// slash in </p> appears escaped inside the double-quoted literal.
		assertTrue(all(web).endsWith("var contentHTML=\"<p>second<\\/p>\";appendPage();setContent(contentHTML);"
				+ "var commentsHTML=\"<p>nice<\\/p>\";setComments(commentsHTML);\nhideLoading();"));

		// A second click leaves reading mode and reloads p1, not the background page.
		browser.findViewById(R.id.ImageButtonFunc).performClick();
		assertEquals(0, web.getMode());
		assertEquals(p1, shadowOf(web).getLastLoadedUrl());
	}

	/**
	 * With the setting on AUTO a rule's page enters reading mode by itself, whether opened (at once) or reached by a
	 * link (once read; a novel's first page takes its next link from the chapter list); other pages stay as they are.
	 */
	@Test
	public void settingAutoEntersOnlyOnRulePages() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		prefs("reading_mode", "AUTO");
		// other matches no rule, so no query is sent; index is a book's chapter index, which
		// reading mode enters.
		String other = "http://www.reuters.com/articles/1.html", index = "http://book.qq.com/s/book/0/1/1001/index.shtml";
		QuaraRenWebViewCore web = web(browser);
		open(browser, other);
		load(web, other);
		assertEquals(other, shadowOf(web).getLastLoadedUrl());
		assertFalse(all(web).contains("getContentHTMLFromXPath"));
		// Loading index without open stands for reaching it through a link, so it is read before
		// entering reading mode.
		load(web, index);
		page(web, "<ul class=\"chapters\"></ul>", "Book", "http://book.qq.com/s/book/0/1/1001/1.shtml", null);
		// The index takes its next link from the chapter-list XPath, and the usual next-link XPath
		// is not queried.
		assertTrue(all(web).contains("\ngetNextLinkFromXPath('//ul[@class=\"chapters\"]//a');"));
		assertFalse(all(web).contains("getNextLinkFromXPath('//a[@class"));
		assertEquals(1, web.getMode());
		assertEquals(READING, shadowOf(web).getLastLoadedUrl());

		String article = "http://edition.cnn.com/2011/WORLD/05/03/index.html";
		// An opened rule page goes to the reading page at once, and the article is then fetched in
		// the background view.
		open(browser, article);
		assertEquals(READING, shadowOf(web).getLastLoadedUrl());
		load(web, READING);
		assertEquals(article, shadowOf((WebView) field(web.getReadingModeController(), "mBackgroundView")).getLastLoadedUrl());
	}

	/**
	 * Reading mode from a VIEW intent's mode 1 (Chinese build, Wi-Fi): the first chapter is fetched in the
	 * background, shown and sent to the page cache server; the chapters are prefetched to the SD card.
	 */
	@Test
	@Config(qualifiers = "zh")
	public void viewIntentReadsNovelUploadsAndPrefetches() throws Exception {
		// Wi-Fi is set before launch, as this test's conditions require.
		wifi();
		QuaraRenBrowserActivity browser = AppStart.launch();
		String n1 = "http://www.17k.com/chapter/2002/1.html", n2 = "http://www.17k.com/chapter/2002/2.html";
		view(browser, n1, 1);
		QuaraRenWebViewCore web = web(browser);
		assertEquals(READING, shadowOf(web).getLastLoadedUrl());
		load(web, READING);
		WebView bg = field(web.getReadingModeController(), "mBackgroundView");
		assertEquals(n1, shadowOf(bg).getLastLoadedUrl());
		load(bg, n1);
		page(bg, "<p>chapter one</p>", "Chapter 1", n2, null);
		assertEquals("<p>chapter one</p>", literal(all(web), "var contentHTML="));
		// Sending to the page cache server is asynchronous, hence the sleep before getMcacheData
		// reads the entry back.
		Thread.sleep(300);
		assertEquals("<p>chapter one</p>", ReadingDataUtil.getMcacheData(browser, n1).content);

		// The prefetcher has its own background view inside the cache thread, reached through
		// three private fields.
		WebView cache = field(field(field(web.getReadingModeController(), "mCacheController"), "mCacheGenerateThread"), "mBackgroundView");
		assertEquals(n1, shadowOf(cache).getLastLoadedUrl());
		load(cache, n1);
		page(cache, "<p>chapter one</p>", "Chapter 1", n2, null);
		// Advances the main looper two seconds, so that work it posted with a delay has run by the
		// time the cache view moves on to n2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(300);
		assertEquals(n2, shadowOf(cache).getLastLoadedUrl());
		load(cache, n2);
		page(cache, "<p>chapter two</p>", "Chapter 2", null, null);
		// Two pages are cached counting from n1, and n2's content was read by the prefetcher.
		assertEquals(2, ReadingModeCacheManager.getCachedPageNumber(n1));
		assertEquals("<p>chapter two</p>", ReadingModeCacheManager.getCachedData(n2).content);
	}

	/** The next page comes from the SD card cache, else from the page cache server, else from the site. */
	@Test
	@Config(qualifiers = "zh")
	public void nextPageFromSdCacheThenServerThenSite() throws Exception {
		wifi();
		QuaraRenBrowserActivity browser = AppStart.launch();
		String n1 = "http://www.qidian.com/BookReader/1001/1.aspx", n2 = "http://www.qidian.com/BookReader/1001/2.aspx";
		// n1 is stored only on the SD card, and n2 only on the page cache server, whose entry
		// points on to the relative link 3.aspx.
		ReadingModeCacheManager.writeCacheData(data(n1, "<p>one</p>", n2), null);
		ReadingDataUtil.trySendMcacheDataAsync(browser, data(n2, "<p>two</p>", "3.aspx"), 60);
		view(browser, n1, 1);
		QuaraRenWebViewCore web = web(browser);
		load(web, READING);
		assertEquals("<p>one</p>", literal(last(web), "var contentHTML="));
		call(web, "controller", "queryNextPage");
		AppStart.settle();
		// The SD card has no n2, so the second page comes from the server.
		assertEquals("<p>two</p>", literal(last(web), "var contentHTML="));
		call(web, "controller", "queryNextPage");
		AppStart.settle();
		WebView bg = field(web.getReadingModeController(), "mBackgroundView");
		// Neither cache has page 3, so its relative link is resolved against n2 and loaded from
		// the site.
		assertEquals("http://www.qidian.com/BookReader/1001/3.aspx", shadowOf(bg).getLastLoadedUrl());
	}

	/** A page of a WAP site rule is fetched as WML, shown as HTML in the background view and read from there. */
	@Test
	public void wapSiteRuleReadsWmlPage() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		// A page served with the WML content type, which the reading controller fetches and
		// converts.
		String w1 = serve("http://fywap.com/n/3003/1.wml", "text/vnd.wap.wml; charset=utf-8", "<?xml version=\"1.0\"?><wml><card title=\"Ch 1\">"
				+ "<p>Line 'one'<br/>Line two<br/><a href=\"2.wml\">下一页</a></p></card></wml>");
		view(browser, w1, 1);
		QuaraRenWebViewCore web = web(browser);
		load(web, READING);
		Thread.sleep(300);
		AppStart.settle();
		WebView bg = field(web.getReadingModeController(), "mBackgroundView");
		// The converted deck is shown in the background view through loadDataWithBaseURL, wrapped
		// in the converter's innercard div.
		assertTrue(shadowOf(bg).getLastLoadDataWithBaseURL().data.contains("<div class=\"innercard\">"));
		load(bg, w1);
		// The converter's HTML is answered as the content, with the next link given separately.
		page(bg, "<div class=\"p\">\nLine 'one'<br>\nLine two<br>\n<a href=\"2.wml\">下一页</a></div>", null, "http://fywap.com/n/3003/2.wml", null);
		// The shown content drops the line holding the next link, and the single quotes around one
		// have become double quotes.
		assertEquals("<div class=\"p\">\nLine \"one\"<br>\nLine two<br>", literal(all(web), "var contentHTML="));
	}

	/**
	 * Builds a cache entry whose title is the last url segment, for example "1.aspx".
	 */
	private static ReadingModeController.ReadingData data(String url, String content, String next) {
		ReadingModeController.ReadingData d = new ReadingModeController.ReadingData();
		d.url = url;
		d.title = url.substring(url.lastIndexOf('/') + 1);
		d.content = content;
		d.nextLink = next;
		return d;
	}
}
