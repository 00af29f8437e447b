/*
 * Checks the bundled rule data through two providers. ReadingModeRuleProvider maps a url to the
 * XPaths and flags that reading mode uses. ForumPredictionUrlsProvider tells forum pages apart by
 * url pattern and by index pages added at run time.
 */
package cn.quararen.browser.modes;

import static org.junit.Assert.*;

import android.content.Context;

import cn.quararen.browser.model.ForumPredictionUrlsProvider;
import cn.quararen.browser.model.ReadingModeRuleProvider;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule files: which pages reading mode reads and how, and which pages are forum pages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void readingRulesMatchWholeDecodedUrls() {
		ReadingModeRuleProvider rules = ReadingModeRuleProvider.getInstance(RuntimeEnvironment.getApplication());
		ReadingModeRuleProvider.Rule r = rules.getRuleFromUrl("http://www.reuters.com/article/2011/05/01/one");
		// contentPaths keeps its order, which the reading test relies on since it queries the
		// first path.
		assertEquals(Arrays.asList("//div[@id=\"article-body\"]", "//div[@id=\"content\"]"), r.contentPaths);
		assertEquals("//h1[@class=\"title\"]", r.titlePaths.get(0));
		assertEquals("//div[@id=\"comments\"]", r.comments);
		assertEquals("//div[@class=\"ad\"]", r.ads);
		assertFalse(r.isCacheable || r.isWapSite);

		// A percent-encoded path still finds its rule: cacheable, kept for 30 on the page cache
		// server, with /index. as its first-page marker.
		r = rules.getRuleFromUrl("http://read.qidian.com/BookReader/%E7%AC%AC1%E7%AB%A0.aspx");
		assertTrue(r.isCacheable);
		assertEquals(30, r.mcacheKeepAlive);
		assertEquals("/index.", r.firstPage);
		assertTrue(rules.getRuleFromUrl("http://book.3g.qq.com/a.wml").isWapSite);

		// Near misses find no rule: a similar path, a bare prefix, https, a local host, a site
		// root and an empty url.
		for (String no : new String[] { "http://www.reuters.com/articles/1.html", "http://www.reuters.com/article/", "https://www.reuters.com/article/1",
				"http://127.0.0.1/article/1.html", "http://www.qidian.com/", "" }) {
			assertNull(no, rules.getRuleFromUrl(no));
		}
	}

	@Test
	public void forumPagesByUrlAndByIndexesSeen() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		ForumPredictionUrlsProvider forums = ForumPredictionUrlsProvider.getInstance(c);
		// The sleep gives the provider time to be ready before the first query.
		Thread.sleep(500);
		for (String yes : new String[] { "http://bbs.example/forumdisplay.php?fid=2", "http://bbs.example/viewthread.php?tid=9&page=2",
				"http://bbs.example/thread-9-1-1.html", "http://bbs.example/forum.php?mod=viewthread&tid=3",
				"http://pw.example/read-htm-tid-5.html", "http://pw.example/thread.php?fid=7" }) {
			assertTrue(yes, forums.isForumUrl(yes));
		}
		assertFalse(forums.isForumUrl("http://bbs.example/index.php"));
		// Adding an index page makes exactly that url a forum url.
		forums.addForumIndexPage("http://bbs.example/index.php");
		assertTrue(forums.isForumUrl("http://bbs.example/index.php"));
		// A news path that merely contains viewthread does not count as a forum page.
		assertFalse(forums.isForumUrl("http://news.example/2011/viewthread.html"));
	}
}
