/*
 * Robolectric tests walk the RSS reader against a stub HTTP server. They start from the home
 * page's reading-centre tile and go through its tabs, the catalog, the add-feed screen, the item
 * details and the browser's RSS button. Before each test, newServer starts StubServer, clears its
 * recorded requests and clears ReaderService, so request checks see only that test's traffic. Each
 * test serves its feeds and sets the network state through Feeds before AppStart.launch, then
 * openCentre clicks the reading-centre entry and returns the RSSHomeActivity given by Feeds.next.
 * Under the zh qualifier the centre has four tabs including Hot, and feeds are fetched through the
 * reader server; the default locale has three tabs.
 */
package cn.quararen.browser.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ListView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.NavigationHomeController;
import cn.quararen.browser.controller.RssController;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.model.RSSFeed;
import cn.quararen.browser.model.RSSItem;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.ui.rss.RSSAddFeedActivity;
import cn.quararen.browser.ui.rss.RSSCatalogActivity;
import cn.quararen.browser.ui.rss.RSSHomeActivity;
import cn.quararen.browser.ui.rss.RSSHotActivity;
import cn.quararen.browser.ui.rss.RSSItemActivity;
import cn.quararen.browser.ui.rss.RSSItemDetailsActivity;
import cn.quararen.common.UserInfo;
import cn.quararen.stubs.ReaderService;
import cn.quararen.stubs.StubServer;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The RSS reader's jobs (J16-J20), from the app's start through its screens. */
@RunWith(RobolectricTestRunner.class)
public class RssJobsTest {
	@Before
	public void newServer() throws Exception {
		// Clearing the request list here is what keeps assertions on StubServer requests limited
		// to the current test.
		StubServer.start().requests.clear();
		ReaderService.clear();
	}

	static RSSHomeActivity openCentre(QuaraRenBrowserActivity b) throws Exception {
		// The access-point grid sits in the current tab's container.
		GridView grid = (GridView) b.getTabController().getCurrentTab().getContainer().findViewById(R.id.homepage_accesspoint);
		int pos = NavigationHomeController.HOMEPAGE_ACCESS_POINT_READING_CENTER;
		// The reading-centre index is passed as the view's position and also as the position and
		// id arguments.
		grid.performItemClick(grid.getChildAt(pos), pos, pos);
		return Feeds.next(b);
	}

	@Test
	public void j16CentreImportsDefaultFeeds() throws Exception {
		Feeds.serveDefaults();
		RSSHomeActivity centre = openCentre(AppStart.launch());
		assertEquals(3, centre.getTabHost().getTabWidget().getTabCount());
		RSSItemActivity recent = Feeds.tab(centre, 0);
		ListView list = (ListView) recent.findViewById(R.id.ListViewItems);
		// The list fills asynchronously, so the test waits for 15 rows before counting.
		Feeds.waitFor(() -> list.getAdapter().getCount() == 15);
		List<RSSFeed> feeds = RSSDatabaseHelper.getFeedsWithoutItemDetails(centre, false);
		// Five feeds are imported by default. In this locale the first is flagged as a custom
		// feed, while the zh test asserts the opposite.
		assertEquals(5, feeds.size());
		assertTrue(RSSFeed.Flag.hasValue(feeds.get(0).getFlag(), RSSFeed.Flag.IS_CUSTOM_FEED));
		assertEquals(15, list.getAdapter().getCount());
		// No request may go to the reader host; the request text is used as the failure message.
		for (String r : StubServer.start().requests) assertFalse(r, r.startsWith("reader.example"));
	}

	/** zh: the Hot tab with the items that others liked, built-in feeds read through the reader server. */
	@Test
	@Config(qualifiers = "zh")
	public void j16ChineseCentreHotAndReaderServer() throws Exception {
		Feeds.serveDefaults();
		// Two other user ids vote for the first jokes item listed by the reader server before the
		// app starts.
		String id = Feeds.readerItems("http://feeds.example/jokes/rss.xml", 0).get(0);
		Feeds.get(Feeds.READER + "voteitem.php?flag=on&uuid=other&id=" + id);
		Feeds.get(Feeds.READER + "voteitem.php?flag=on&uuid=another&id=" + id);
		Feeds.wifi(true);
		QuaraRenBrowserActivity browser = AppStart.launch();
		RSSHomeActivity centre = openCentre(browser);
		// With zh, Hot is added at index 0 and the other tabs shift right by one.
		assertEquals(4, centre.getTabHost().getTabWidget().getTabCount());
		RSSHotActivity hot = Feeds.tab(centre, 0);
		ListView hotList = (ListView) hot.findViewById(R.id.RssHotListViewItems);
		Feeds.waitFor(() -> hotList.getAdapter().getCount() == 1);
		View row = hotList.getAdapter().getView(0, null, hotList);
		assertEquals("jokes 1", ((TextView) row.findViewById(R.id.RSSHotItemTitle)).getText().toString());
		// The two outside votes show as 2. Clicking the left image adds this user's vote, making
		// 3.
		assertEquals("2", ((TextView) row.findViewById(R.id.RssHotVoted)).getText().toString());
		row.findViewById(R.id.RssHotLeftImg).performClick();
		assertEquals("3", ((TextView) row.findViewById(R.id.RssHotVoted)).getText().toString());
		RSSItemActivity recent = Feeds.tab(centre, 1);
		ListView list = (ListView) recent.findViewById(R.id.ListViewItems);
		Feeds.waitFor(() -> list.getAdapter().getCount() == 15);
		assertEquals(15, list.getAdapter().getCount());
		assertFalse(RSSFeed.Flag.hasValue(RSSDatabaseHelper.getFeedsWithoutItemDetails(centre, false).get(0).getFlag(),
				RSSFeed.Flag.IS_CUSTOM_FEED));
		// Each built-in feed is fetched through getfeed.php with the user's id, the verbose flag,
		// since 0, count 25 and before set to Long.MAX_VALUE.
		assertTrue(StubServer.start().requests.contains(Feeds.READER + "getfeed.php?uuid=" + UserInfo.getUserId(centre)
				+ "&flag=verbose&url=http%3A%2F%2Ffeeds.example%2Ftech%2Frss.xml&since=0&count=25&before=9223372036854775807"));
		RSSItem liked = RSSDatabaseHelper.getItem(centre, id);
		// The vote from the Hot list is stored on the item as a favourite with the count 3.
		assertTrue(liked.isFavorite());
		assertEquals(3, liked.getQuaraRenVoted());
		RSSItemActivity offline = Feeds.tab(centre, 3);
		// The Offline tab at index 3 holds the same 15 items without further waiting.
		assertEquals(15, ((ListView) offline.findViewById(R.id.ListViewItems)).getAdapter().getCount());
		// without a network the centre opens on Offline
		Feeds.wifi(null);
		assertEquals(3, openCentre(browser).getTabHost().getCurrentTab());
	}

	@Test
	public void j17SubscribeFromSuggestionsAndAddByUrl() throws Exception {
		Feeds.serveDefaults();
		Feeds.serve("feeds.example/gadgets/rss.xml", "gadgets", 1, 2);
		// The returned address of this locally served feed is typed into the add screen later.
		String mine = Feeds.serve("127.0.0.1/rss/mine.xml", "mine", 1, 4);
		RSSHomeActivity centre = openCentre(AppStart.launch());
		RSSCatalogActivity catalog = Feeds.tab(centre, 1);
		GridView grid = (GridView) catalog.findViewById(R.id.SubscriptionGridView);
		// Seven tiles; the tile at index 6 opens the add screen below.
		Feeds.waitFor(() -> grid.getAdapter().getCount() == 7);
		ExpandableListView suggestions = (ExpandableListView) catalog.findViewById(R.id.CatalogListView);
		ExpandableListAdapter a = suggestions.getExpandableListAdapter();
		// Four suggestion groups.
		assertEquals(4, a.getGroupCount());
		// World News (subscribed by default) off, Local News on
		a.getChildView(0, 0, false, null, suggestions).findViewById(R.id.ImageViewSubscribe).performClick();
		a.getChildView(0, 2, false, null, suggestions).findViewById(R.id.ImageViewSubscribe).performClick();
		assertFalse(RSSDatabaseHelper.getFeed(catalog, "http://feeds.example/world/rss.xml", false).isEnabled());
		RSSFeed local = RSSDatabaseHelper.getFeed(catalog, "http://feeds.example/local/rss.xml", false);
		// Subscribing to a suggestion stores it enabled and flagged as custom.
		assertTrue(local.isEnabled() && RSSFeed.Flag.hasValue(local.getFlag(), RSSFeed.Flag.IS_CUSTOM_FEED));
		// Toggling subscriptions leaves the tile count at 7.
		assertEquals(7, grid.getAdapter().getCount());
		// a suggestion's row opens the feed, stored unsubscribed, where the top button subscribes
		a.getChildView(1, 1, false, null, suggestions).performClick();
		RSSItemActivity gadgets = Feeds.next(catalog);
		ListView items = (ListView) gadgets.findViewById(R.id.ListViewItems);
		View subscribe = gadgets.findViewById(R.id.ImageViewRssRight2);
		// The subscribe button gets its listener only some time after the screen opens, so the
		// wait covers it as well as the two items.
		Feeds.waitFor(() -> items.getAdapter().getCount() == 2 && subscribe.hasOnClickListeners());
		// Opening a suggestion stores the feed without enabling it; only the button enables it.
		assertFalse(RSSDatabaseHelper.getFeed(catalog, "http://feeds.example/gadgets/rss.xml", false).isEnabled());
		subscribe.performClick();
		assertTrue(RSSDatabaseHelper.getFeed(catalog, "http://feeds.example/gadgets/rss.xml", false).isEnabled());
		// the Add tile: an empty address does nothing, an unreachable one or a page fails, a feed's address adds it
		grid.getAdapter().getView(6, null, grid).performClick();
		RSSAddFeedActivity add = Feeds.next(catalog);
		EditText url = (EditText) add.findViewById(R.id.RssAddFeedEditText);
		View button = add.findViewById(R.id.RssFeedAddInputButtonImg);
		// Baseline for the toast count; each later attempt is expected to raise it by one.
		int toasts = ShadowToast.shownToastCount();
		button.performClick();
		AppStart.settle();
		// An empty address shows no toast at all.
		assertEquals(toasts, ShadowToast.shownToastCount());
		url.setText(StubServer.start().url("/rss/none.xml"));
		button.performClick();
		Feeds.waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(add.getString(R.string.rss_feed_add_failed), ShadowToast.getTextOfLatestToast());
		// An HTML page with no feed link must fail like a missing address.
		StubServer.start().route("127.0.0.1/page.html", ex -> StubServer.reply(ex, 200, "text/html",
				"<html><head><title>A page</title></head><body><p>No feed</p></body></html>".getBytes("UTF-8")));
		url.setText(StubServer.start().url("/page.html"));
		button.performClick();
		Feeds.waitFor(() -> ShadowToast.shownToastCount() > toasts + 1);
		assertEquals(add.getString(R.string.rss_feed_add_failed), ShadowToast.getTextOfLatestToast());
		url.setText(mine);
		button.performClick();
		Feeds.waitFor(() -> ShadowToast.shownToastCount() > toasts + 2);
		assertEquals(add.getString(R.string.rss_feed_add_successful), ShadowToast.getTextOfLatestToast());
		// Read with its items (true) to check the title taken from the feed and its four stored
		// items.
		RSSFeed feed = RSSDatabaseHelper.getFeed(add, mine, true);
		assertEquals("mine", feed.getTitle());
		assertEquals(4, feed.getItems().size());
	}

	/** zh on a mobile network: one feed's list through the reader server, more, refresh. */
	@Test
	@Config(qualifiers = "zh")
	public void j18FeedListMoreAndRefresh() throws Exception {
		Feeds.serveDefaults();
		Feeds.serve("feeds.example/tech/rss.xml", "tech", 1, 30);
		// false here stands for the mobile network named in the test's description.
		Feeds.wifi(false);
		RSSHomeActivity centre = openCentre(AppStart.launch());
		RSSCatalogActivity catalog = Feeds.tab(centre, 2);
		GridView grid = (GridView) catalog.findViewById(R.id.SubscriptionGridView);
		Feeds.waitFor(() -> grid.getAdapter().getCount() == 7);
		grid.getAdapter().getView(0, null, grid).performClick();
		RSSItemActivity tech = Feeds.next(catalog);
		ListView list = (ListView) tech.findViewById(R.id.ListViewItems);
		Feeds.waitFor(() -> list.getAdapter().getCount() == 26);
		assertEquals(26, list.getAdapter().getCount()); // 25 and the "more" row
		RSSFeed feed = RSSDatabaseHelper.getFeed(tech, "http://feeds.example/tech/rss.xml", false);
		// The first and last item timestamps bound later requests: "more" asks before the oldest,
		// refresh asks since the newest.
		long oldest = feed.getQuaraRenFirstItemTimeStamp(), newest = feed.getQuaraRenLastItemTimeStamp();
		// Row 25 is the "more" row.
		list.getAdapter().getView(25, null, list).performClick();
		Feeds.waitFor(() -> list.getAdapter().getCount() == 30);
		assertEquals(30, list.getAdapter().getCount());
		// Loading more uses the simple flag with before set to the oldest timestamp.
		assertTrue(Feeds.asked("flag=simple&url=http%3A%2F%2Ffeeds.example%2Ftech%2Frss.xml&since=0&count=25&before=" + oldest));
		// Serving again from 0 adds the single newer item "tech 0".
		Feeds.serve("feeds.example/tech/rss.xml", "tech", 0, 30);
		tech.findViewById(R.id.LinearLayoutRssRightText).performClick();
		Feeds.waitFor(() -> list.getAdapter().getCount() == 31);
		// The refreshed item is placed at the top of the list.
		assertEquals("tech 0", ((RSSItem) list.getAdapter().getItem(0)).getTitle());
		// Refresh asks since the newest timestamp with before open-ended at Long.MAX_VALUE.
		assertTrue(Feeds.asked("tech%2Frss.xml&since=" + newest + "&count=25&before=" + Long.MAX_VALUE));
	}

	/** zh: an item's page with its full text from the reader server; next, previous, share, like, full page. */
	@Test
	@Config(qualifiers = "zh")
	public void j19ItemDetails() throws Exception {
		Feeds.serveDefaults();
		Feeds.wifi(false);
		RSSHomeActivity centre = openCentre(AppStart.launch());
		RSSItemActivity recent = Feeds.tab(centre, 1);
		ListView list = (ListView) recent.findViewById(R.id.ListViewItems);
		Feeds.waitFor(() -> list.getAdapter().getCount() == 15);
		// The first two items are kept so each page can be matched by title.
		RSSItem first = (RSSItem) list.getAdapter().getItem(0), second = (RSSItem) list.getAdapter().getItem(1);
		list.getAdapter().getView(0, null, list).performClick();
		RSSItemDetailsActivity details = Feeds.next(recent);
		WebView page = (WebView) details.findViewById(R.id.RSS_detail_WebView);
		Feeds.showPage(page, "Full text of " + first.getTitle());
		// Opening an item's details marks it read.
		assertTrue(RSSDatabaseHelper.getItem(details, first.getId()).isRead());
		// The page's RSSDetail JavaScript interface drives navigation, sharing, liking and the
		// full page.
		Object js = shadowOf(page).getJavascriptInterface("RSSDetail");
		Feeds.call(js, "navigateNext");
		Feeds.showPage(page, "Full text of " + second.getTitle());
		Feeds.call(js, "navigatePrev");
		Feeds.showPage(page, "Full text of " + first.getTitle());
		Feeds.call(js, "doSharing");
		// The started intent wraps the real share intent in EXTRA_INTENT. Its text is the title, a
		// space, then the link.
		Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(first.getTitle() + " " + first.getLink(), share.getStringExtra(Intent.EXTRA_TEXT));
		Feeds.call(js, "postLike");
		Feeds.waitFor(() -> RSSDatabaseHelper.getItem(details, first.getId()).isFavorite());
		// Liking stores the item as a favourite with one vote.
		assertEquals(1, RSSDatabaseHelper.getItem(details, first.getId()).getQuaraRenVoted());
		Feeds.call(js, "viewFullPage");
		// The full page loads the item's own link in the same WebView.
		assertEquals(first.getLink(), ((QuaraRenWebViewCore) page).getLoadedUrl());
		assertNull(shadowOf(page).getJavascriptInterface("RSSDetail")); // not for the remote page
		// The right button shows the next item's full text, and the interface is attached again.
		details.findViewById(R.id.ImageViewRssRight2).performClick();
		Feeds.showPage(page, "Full text of " + second.getTitle());
		assertNotNull(shadowOf(page).getJavascriptInterface("RSSDetail"));
		// the liked item is listed among the favourites
		RSSCatalogActivity catalog = Feeds.tab(centre, 2);
		GridView grid = (GridView) catalog.findViewById(R.id.SubscriptionGridView);
		Feeds.waitFor(() -> grid.getAdapter().getCount() == 7);
		// The tile at index 5 lists the favourite items.
		grid.getAdapter().getView(5, null, grid).performClick();
		RSSItemActivity favourites = Feeds.next(catalog);
		ListView favs = (ListView) favourites.findViewById(R.id.ListViewItems);
		assertEquals(1, favs.getAdapter().getCount());
		assertEquals(first.getTitle(), ((RSSItem) favs.getAdapter().getItem(0)).getTitle());
	}

	/** en: the feed that a page links to is subscribed to with the browser's RSS button. */
	@Test
	public void j20SubscribeToPageFeed() throws Exception {
		// The feed is served on the local server; feedUrl is its absolute address.
		String feedUrl = Feeds.serve("127.0.0.1/rss/site.xml", "site", 1, 2);
		StubServer s = StubServer.start();
		// The page's alternate link gives only the relative path /rss/site.xml.
		s.route("127.0.0.1/site.html", ex -> StubServer.reply(ex, 200, "text/html", ("<html><head><link rel=\"alternate\" "
				+ "type=\"application/rss+xml\" title=\"Site news\" href=\"/rss/site.xml\"></head><body>x</body></html>").getBytes()));
		QuaraRenBrowserActivity browser = AppStart.launch();
		browser.getTabController().getCurrentTab().doNavigation(s.url("/site.html"));
		AppStart.settle();
		QuaraRenWebViewCore view = browser.getTabController().getCurrentTab().getWebView();
		// onPageFinished is called by hand, after which the client's last load must be a
		// JavaScript call ending in discoverRssFeed();.
		shadowOf(view).getWebViewClient().onPageFinished(view, s.url("/site.html"));
		assertTrue(shadowOf(view).getLastLoadedUrl().endsWith("discoverRssFeed();"));
		((RssController) shadowOf(view).getJavascriptInterface("mirenrss")).onRssFound("Site news", "/rss/site.xml");
		AppStart.settle();
		View button = browser.findViewById(R.id.ImageButtonRss);
		// A found feed makes the RSS button visible.
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		// The test waits for two toasts; the latest must be the verbose success message.
		Feeds.waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals(browser.getString(R.string.rss_feed_add_successful_verbose), ShadowToast.getTextOfLatestToast());
		// The relative href was resolved against the page, so the feed is found under the absolute
		// feedUrl with the link's title.
		RSSFeed feed = RSSDatabaseHelper.getFeed(browser, feedUrl, false);
		assertEquals("Site news", feed.getTitle());
		assertTrue(feed.isEnabled() && RSSFeed.Flag.hasValue(feed.getFlag(), RSSFeed.Flag.IS_CUSTOM_FEED));
	}
}
