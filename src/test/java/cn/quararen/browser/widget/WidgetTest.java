/*
 * These Robolectric tests drive the home-screen widget the way a launcher would. Each test creates
 * it through ShadowAppWidgetManager, clicks its views, fires the alarms it schedules, and then
 * reads the views the host holds. The first test builds the browsing history by replaying page
 * loads in the launched browser and checks that the websites pane ranks sites by visit count and
 * opens one. The second test serves five RSS feeds from the stub server, then checks the news
 * pane's order, its picture, its scroll alarm around screen off and on, and what opening an item
 * does. Every action is followed by AppStart.settle before any view is read.
 */
package cn.quararen.browser.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.ImageDownloadRunnable;
import cn.quararen.browser.media.Media;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.rss.RSSItemDetailsActivity;
import cn.quararen.stubs.ShadowWidgetService;
import cn.quararen.stubs.StubServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** J15, the home-screen widget, driven as the launcher drives it: added, updated, its alarms and clicks. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetService.class)
public class WidgetTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager mHost = shadowOf(AppWidgetManager.getInstance(mApp));
	/**
	 * The id that createWidget returns. view, text and tap all look up the widget through it, so a
	 * test must set it before using any of them.
	 */
	private int mWidget;

	private View view(int id) {
		// The host view is looked up on every call, so after
		// reconstructWidgetViewAsIfPhoneWasRotated the rebuilt view is the one that gets searched.
		return mHost.getViewFor(mWidget).findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void tap(int id) throws Exception {
		view(id).performClick();
		AppStart.settle();
	}

	private PendingIntent alarm(String action) {
		AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
		// Returns the operation of the first scheduled alarm whose saved intent carries the
		// action, or null when no alarm has it.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getAction().equals(action)) return a.operation;
		return null;
	}

	/**
	 * The alarm goes off: its intent names the provider, which Android hands to a new instance of it (Robolectric
	 * would also hand it to the instance that registered itself for the screen broadcasts).
	 */
	private void fire(String action) throws Exception {
		Intent i = shadowOf(alarm(action)).getSavedIntent();
		// The intent must be explicit for the provider class, which is what lets Android deliver
		// it to a new instance.
		assertEquals(BrowserWidgetProvider.class.getName(), i.getComponent().getClassName());
		new BrowserWidgetProvider().onReceive(mApp, i);
		AppStart.settle();
	}

	/**
	 * Each pass opens the url in the current tab with an ACTION_VIEW intent. It then calls the
	 * client callbacks that a real page load would trigger, because Robolectric's WebView loads
	 * nothing by itself. One pass counts as one visit, so times sets the count that the websites
	 * pane ranks by.
	 */
	private static void visit(QuaraRenBrowserActivity b, String url, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			new Instrumentation().callActivityOnNewIntent(b, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			WebView v = b.getTabController().getCurrentTab().getWebView();
			WebViewClient c = shadowOf(v).getWebViewClient();
			c.onPageStarted(v, url, null);
			c.doUpdateVisitedHistory(v, url, false);
			c.onPageFinished(v, url);
			AppStart.settle();
		}
	}

	@Test
	public void websitesPaneShowsMostVisitedSitesAndOpensOne() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		String a = AppStart.server.url("/a.html"), c = AppStart.server.url("/c.html");
		visit(b, a, 4);
		// The widget is created after a's four visits, so its first update already lists a.
		mWidget = mHost.createWidget(BrowserWidgetProvider.class, R.layout.widget);
		assertEquals(a.substring(7), text(R.id.browser_widget_websites_text01));
		// c gets five visits to a's four, but the pane shows the new order only after the website
		// update alarm fires: c in the first slot, a in the second.
		visit(b, c, 5);
		fire(WidgetConstants.ACTION_WEBSITE_UPDATE);
		assertEquals(c.substring(7), text(R.id.browser_widget_websites_text01));
		assertEquals(a.substring(7), text(R.id.browser_widget_websites_text02));
		tap(R.id.browser_widget_websites_right_arrow);
		// The next page holds neither of the stub server's sites, since both are on 127.0.0.1.
		assertFalse(text(R.id.browser_widget_websites_text01).startsWith("127.0.0.1"));
		// the launcher builds the widget again from what it was sent: the whole widget with its clicks
		mHost.reconstructWidgetViewAsIfPhoneWasRotated(mWidget);
		assertEquals(View.VISIBLE, view(R.id.browser_widget_websites_pane).getVisibility());
		// Back on the first page, slot 02 holds a again.
		tap(R.id.browser_widget_websites_left_arrow);
		tap(R.id.browser_widget_websites_02);
		// The tap starts the browser activity, and the test hands that intent to the running
		// activity to see which url it loads.
		Intent open = shadowOf(mApp).getNextStartedActivity();
		assertEquals(QuaraRenBrowserActivity.class.getName(), open.getComponent().getClassName());
		new Instrumentation().callActivityOnNewIntent(b, open);
		AppStart.settle();
		assertEquals(a, shadowOf(b.getTabController().getCurrentTab().getWebView()).getLastLoadedUrl());
	}

	/** The five default feeds, item i of the f-th dated 5i+f minutes ago. */
	private static void serveFeeds(String... names) throws Exception {
		StubServer s = StubServer.start();
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		for (int f = 0; f < names.length; f++) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>")
					.append(names[f]).append("</title>");
			for (int i = 1; i <= 3; i++) {
				sb.append("<item><title>").append(names[f]).append(' ').append(i).append("</title><link>")
						.append(s.url("/news/" + names[f] + i)).append("</link><image>")
						.append(s.url("/img/" + names[f] + i + ".png")).append("</image><pubDate>")
						.append(rfc822.format(new Date(System.currentTimeMillis() - (5 * i + f) * 60000L)))
						.append("</pubDate></item>");
			}
			// Each document is built once, so every fetch of a feed returns the same dates.
			byte[] doc = sb.append("</channel></rss>").toString().getBytes("UTF-8");
			s.route("feeds.example/" + names[f] + "/rss.xml", ex -> StubServer.reply(ex, 200, "text/xml", doc));
		}
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Waits at most 400 rounds of 25 ms, about 10 seconds, idling the main looper in each
		// round. On timeout it returns quietly, and the assertion that follows reports the
		// failure.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	@Test
	@Config(qualifiers = "zh")
	public void newsPaneScrollsNewestUnreadItemsAndOpensOne() throws Exception {
		// Five feeds of three items each make fifteen items in all.
		serveFeeds("tech", "jokes", "world", "headlines", "stories");
		// on Wi-Fi, the newest item's picture, cached as the item list caches it
		Media.network(ConnectivityManager.TYPE_WIFI);
		// A single byte is stored where tech 1's picture would be cached, so the widget treats
		// that picture as present.
		Files.write(Paths.get(ImageDownloadRunnable.getQuararenImageLocalCachePath(StubServer.start().url("/img/tech1.png"), false)),
				new byte[] { 1 });
		mWidget = mHost.createWidget(BrowserWidgetProvider.class, R.layout.widget);
		// The news items arrive through background work, hence the polling that follows rather
		// than a single settle.
		tap(R.id.browser_widget_news_text);
		waitFor(() -> text(R.id.browser_widget_news_title).equals("tech 1"));
		assertEquals("tech 1", text(R.id.browser_widget_news_title));
		// A resource id of -1 means the drawable was not built from a resource, so it came from
		// the cached picture.
		assertEquals(-1, shadowOf(((ImageView) view(R.id.browser_widget_news_pane_img)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, view(R.id.browser_widget_news_pane).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.browser_widget_news_content_pane).getVisibility());
		// Scrolling moves to the next newest item, jokes 1 at 6 minutes. Its picture is not
		// cached, so the pane falls back to the packaged drawable.
		fire(WidgetConstants.ACTION_NEWS_SCROLL);
		assertEquals("jokes 1", text(R.id.browser_widget_news_title));
		assertEquals("jokes", text(R.id.browser_widget_news_catalog));
		assertEquals(R.drawable.browser_widget_news_images,
				shadowOf(((ImageView) view(R.id.browser_widget_news_pane_img)).getDrawable()).getCreatedFromResId());
		// Screen off must cancel the scroll alarm, and screen on must schedule it again.
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		AppStart.settle();
		assertEquals(null, alarm(WidgetConstants.ACTION_NEWS_SCROLL));
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AppStart.settle();
		assertNotNull(alarm(WidgetConstants.ACTION_NEWS_SCROLL));
		mHost.reconstructWidgetViewAsIfPhoneWasRotated(mWidget);
		tap(R.id.browser_widget_news_content_pane);
		Intent open = shadowOf(mApp).getNextStartedActivity();
		assertEquals(RSSItemDetailsActivity.class.getName(), open.getComponent().getClassName());
		RSSItemDetailsActivity details = Robolectric.buildActivity(RSSItemDetailsActivity.class, open).setup().get();
		long item = open.getLongExtra("id", 0);
		assertEquals("jokes 1", RSSDatabaseHelper.getItem(details, item).getTitle());
		// jokes 1 sits at position 1 because tech 1, the newest item, is at 0.
		assertEquals(1, open.getIntExtra("id_pos", 0));
		// The update fetches again and returns to the newest item. The item already opened is
		// dropped from the cached ids, leaving 14 of the 15.
		fire(WidgetConstants.ACTION_NEWS_UPDATE);
		waitFor(() -> text(R.id.browser_widget_news_title).equals("tech 1"));
		assertEquals("tech 1", text(R.id.browser_widget_news_title));
		assertFalse(RssNewsCache.getInstance().getIdList().contains((int) item));
		assertEquals(14, RssNewsCache.getInstance().getIdList().size());
	}
}
