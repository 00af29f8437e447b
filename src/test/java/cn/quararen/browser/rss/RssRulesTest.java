/*
 * Tests that call RSSDatabaseHelper and RSSUtil directly on the application context, with no
 * screens, to pin the rules the RSS jobs rely on. A refreshFeedUrl call whose last argument is
 * true reads a custom feed at its own address; false reads a built-in feed through the reader
 * server. Feeds come from Feeds.serve, and each test starts with the recorded requests and the
 * reader service emptied.
 */
package cn.quararen.browser.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.quararen.browser.R;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.model.RSSFeed;
import cn.quararen.browser.model.RSSItem;
import cn.quararen.browser.util.RSSUtil;
import cn.quararen.stubs.ReaderService;
import cn.quararen.stubs.StubServer;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the RSS jobs: feed lists, storage and dedup, since and more, custom and built-in feeds, votes. */
@RunWith(RobolectricTestRunner.class)
public class RssRulesTest {
	private final Context c = RuntimeEnvironment.getApplication();

	@Before
	public void newServer() throws Exception {
		StubServer.start().requests.clear();
		ReaderService.clear();
	}

	/**
	 * getFeed with true loads the feed's items, so this counts what is stored for the address.
	 */
	private int count(String url) {
		return RSSDatabaseHelper.getFeed(c, url, true).getItems().size();
	}

	@Test
	public void opmlCatalogsAndDefaultImport() {
		List<List<HashMap<String, String>>> opml = RSSUtil.getFeedListFromOPML(c, R.raw.opml);
		// Four catalogs; catalog 1 has three feeds, the first tagged "Technology".
		assertEquals(4, opml.size());
		assertEquals(3, opml.get(1).size());
		assertEquals("Technology", opml.get(1).get(0).get("catalog"));
		// The lookup ignores case, so an upper-case scheme and path still find Tech News.
		assertEquals("Tech News", RSSUtil.getQuararenBuiltinFeedInfo(c, "HTTP://feeds.example/TECH/rss.xml").get("title"));
		assertNull(RSSUtil.getQuararenBuiltinFeedInfo(c, "http://other.example/rss.xml"));
		RSSUtil.waitForDefaultRSSImported(c);
		assertEquals(RSSUtil.DEFAULT_RSS_FEED_IMPORTED, RSSUtil.getDefaultRssImportStatus(c));
		List<RSSFeed> feeds = RSSDatabaseHelper.getFeedsWithoutItemDetails(c, false);
		assertEquals(5, feeds.size());
		assertEquals("Tech News", feeds.get(0).getTitle());
		// imported once: a cleared status finds the feeds and imports nothing more
		RSSUtil.setDefaultRssImportStatus(c, RSSUtil.DEFAULT_RSS_FEED_NOT_IMPORTED);
		RSSUtil.waitForDefaultRSSImported(c);
		assertEquals(5, RSSDatabaseHelper.getFeedsWithoutItemDetails(c, false).size());
	}

	/** A custom feed is read at its own address, its items stored once however often it is read. */
	@Test
	public void customFeedStoredOnce() throws Exception {
		String url = Feeds.serve("127.0.0.1/rss/a.xml", "a", 1, 3);
		RSSFeed feed = RSSDatabaseHelper.refreshFeedUrl(c, url, true, true);
		assertEquals(3, count(url));
		Feeds.serve("127.0.0.1/rss/a.xml", "a", 0, 3);
		RSSDatabaseHelper.refreshDbFeed(c, RSSDatabaseHelper.getFeed(c, feed.getId()), true);
		RSSDatabaseHelper.refreshFeedUrl(c, url, true, true);
		// 4 rather than 7: items 1 to 3, read twice more, are not stored again, and only item 0 is
		// added.
		assertEquals(4, count(url));
		// getItems with 1 returns the newest item first, here the added item 0.
		assertEquals("a 0", RSSDatabaseHelper.getItems(c, feed.getId(), 1).get(0).getTitle());
		// an address without its scheme is read with http://
		String bare = url.substring("http://".length());
		RSSDatabaseHelper.refreshFeedUrl(c, bare, true, true);
		assertEquals(4, count(bare));
		for (String r : StubServer.start().requests) assertFalse(r, r.startsWith("reader.example"));
		// a feed that cannot be read is not stored
		try {
			RSSDatabaseHelper.refreshFeedUrl(c, StubServer.start().url("/rss/none.xml"), true, true);
			throw new AssertionError();
		} catch (java.io.IOException expected) {
			assertNull(RSSDatabaseHelper.getFeed(c, StubServer.start().url("/rss/none.xml"), false));
		}
	}

	/** A built-in feed is read through the reader server: newer items since the newest stored, older ones for more. */
	@Test
	public void builtinFeedSinceAndMore() throws Exception {
		String url = Feeds.serve("127.0.0.1/rss/b.xml", "b", 1, 30), q = "&url=" + java.net.URLEncoder.encode(url, "UTF-8");
		RSSFeed feed = RSSDatabaseHelper.refreshFeedUrl(c, url, true, false);
		assertFalse(RSSFeed.Flag.hasValue(feed.getFlag(), RSSFeed.Flag.IS_CUSTOM_FEED));
		// One request brings 25 of the 30 items.
		assertEquals(25, count(url));
		assertTrue(Feeds.asked(q + "&since=0&count=25&before=" + Long.MAX_VALUE));
		long newest = feed.getQuaraRenLastItemTimeStamp(), oldest = feed.getQuaraRenFirstItemTimeStamp();
		assertTrue(oldest < newest);
		// after an answer with nothing new, and after one with a new item, it asks since the newest stored
		RSSDatabaseHelper.refreshDbFeed(c, RSSDatabaseHelper.getFeed(c, url, false), true);
		StubServer.start().requests.clear();
		Feeds.serve("127.0.0.1/rss/b.xml", "b", 0, 30);
		RSSDatabaseHelper.refreshDbFeed(c, RSSDatabaseHelper.getFeed(c, url, false), true);
		assertTrue(Feeds.asked(q + "&since=" + newest + "&"));
		assertEquals(26, count(url));
		RSSDatabaseHelper.refreshDbFeed(c, RSSDatabaseHelper.getFeed(c, url, false), true);
		// After storing item 0, since becomes its timestamp, the newest stored.
		assertTrue(Feeds.asked(q + "&since=" + RSSDatabaseHelper.getItems(c, feed.getId(), 1).get(0).getQuaraRenTimestamp() + "&"));
		RSSDatabaseHelper.refreshDbFeedBefore(c, feed.getId());
		// "more" asks with since=0 before the oldest stored timestamp and brings the last five
		// items, giving 31.
		assertTrue(Feeds.asked(q + "&since=0&count=25&before=" + oldest));
		assertEquals(31, count(url));
		RSSFeed stored = RSSDatabaseHelper.getFeed(c, url, false);
		assertTrue(stored.getQuaraRenFirstItemTimeStamp() < oldest && stored.getQuaraRenLastItemTimeStamp() > newest);
	}

	/** A like stores the server's total; a hot item keeps it when its feed later brings it; full text from getitem. */
	@Test
	public void votesHotItemsAndFullText() throws Exception {
		// The second id the reader server returns, which the offline check shows is item "v 2";
		// another user likes it once.
		String url = Feeds.serve("127.0.0.1/rss/v.xml", "v", 1, 2), id = Feeds.readerItems(url, 0).get(1);
		Feeds.get(Feeds.READER + "voteitem.php?flag=on&uuid=other&id=" + id);
		RSSDatabaseHelper.refreshHotItems(c);
		RSSItem hot = RSSDatabaseHelper.getItem(c, id);
		// A hot item fetched before its feed is stored with feed id -1.
		assertEquals(-1, hot.getFeedId());
		assertEquals(1, hot.getQuaraRenVoted());
		hot.favorite();
		RSSDatabaseHelper.voteItemAndSave(c, hot);
		// Liking stores the server's new total, 2, rather than adding locally.
		assertEquals(2, RSSDatabaseHelper.getItem(c, id).getQuaraRenVoted());
		RSSFeed feed = RSSDatabaseHelper.refreshFeedUrl(c, url, true, false);
		RSSItem moved = RSSDatabaseHelper.getItem(c, id);
		assertEquals(feed.getId(), moved.getFeedId());
		assertTrue(moved.isFavorite());
		// Reading the feed later moves the hot item into it, keeping its favourite mark and adding
		// no second copy.
		assertEquals(2, count(url));
		// Nothing is offline until refreshItem fetches the item's full text.
		assertTrue(RSSDatabaseHelper.getOfflineItems(c, 0).isEmpty());
		RSSDatabaseHelper.refreshItem(c, moved, null);
		assertEquals("<p>Full text of v 2</p>", RSSDatabaseHelper.getOfflineItems(c, 0).get(0).getQuaraRenReader());
		// an item that the server does not know cannot be liked
		int asked = StubServer.start().requests.size();
		// Voting on null returns 0 without sending any request.
		assertEquals(0, RSSDatabaseHelper.voteItem(c, null));
		assertEquals(asked, StubServer.start().requests.size());
	}
}
