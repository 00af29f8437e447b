package cn.quararen.browser.rss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import cn.quararen.stubs.StubServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;

/** The feeds that a run serves, and what a user does on the RSS screens. */
final class Feeds {
	/**
	 * Serves at hostPath ("feeds.example/tech/rss.xml", "127.0.0.1/x.xml") an RSS feed of the items numbered from
	 * first to last, item i dated i minutes ago, each linking to an article page on 127.0.0.1; returns its URL.
	 */
	static String serve(String hostPath, String title, int first, int last) throws Exception {
		StubServer s = StubServer.start();
		// Every non-word character becomes "_", so "feeds.example/tech/rss.xml" gives
		// "feeds_example_tech_rss_xml". The name goes into both page paths and guids, so items of
		// different feeds never share either.
		String name = hostPath.replaceAll("\\W", "_");
		// pubDate needs English day and month names, so the locale is fixed to US whatever the
		// run's default locale is.
		SimpleDateFormat rfc822 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>")
				.append(title).append("</title><link>http://site.example/</link>");
		// Item i is dated i minutes ago, so item first is the newest and item last the oldest;
		// serving again from 0 adds an item newer than every stored one.
		for (int i = first; i <= last; i++) {
			String page = "/rss/" + name + "/" + i + ".html", text = "<p>Full text of " + title + " " + i + "</p>";
			s.route("127.0.0.1" + page, ex -> StubServer.reply(ex, 200, "text/html; charset=utf-8",
					("<html><head><title>A</title></head><body>" + text + "</body></html>").getBytes("UTF-8")));
			// The guid is name plus i, so serving the same hostPath again gives an item with the
			// same number the same guid.
			sb.append("<item><title>").append(title).append(' ').append(i).append("</title><link>").append(s.url(page))
					.append("</link><guid>").append(name).append(i).append("</guid><pubDate>")
					.append(rfc822.format(new Date(System.currentTimeMillis() - i * 60000L)))
					.append("</pubDate><description>&lt;p&gt;Summary ").append(i).append("&lt;/p&gt;</description></item>");
		}
		byte[] doc = sb.append("</channel></rss>").toString().getBytes("UTF-8");
		// Tests call serve again on the same hostPath to change what the feed returns, as the j18
		// and rules tests do.
		s.route(hostPath, ex -> StubServer.reply(ex, 200, "text/xml; charset=utf-8", doc));
		return hostPath.startsWith("127.0.0.1") ? s.url(hostPath.substring(9)) : "http://" + hostPath;
	}

	/** The five feeds of default_opml, three items each. */
	static void serveDefaults() throws Exception {
		// Five feeds of three items give the 15 rows that the jobs tests wait for.
		for (String f : new String[] { "tech", "jokes", "world", "headlines", "stories" })
			serve("feeds.example/" + f + "/rss.xml", f, 1, 3);
	}

	/**
	 * Prefix of the reader server's API; recorded requests are matched against it by startsWith.
	 */
	static final String READER = "reader.example/clientaccess/v1/apis/reader/";

	/** GETs http://address (through the stand-in server) as text. */
	static String get(String address) throws Exception {
		// Called only so the server is running before the URL is opened; its result is not used.
		StubServer.start();
		try (InputStream in = new URL("http://" + address).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** The reader server's ids of a feed's items newer than since, as another client asks for them. */
	static List<String> readerItems(String feed, long since) throws Exception {
		// Asks as uuid "other" with no upper bound (before=Long.MAX_VALUE); the ids come back in
		// the order they appear in the answer.
		Matcher m = Pattern.compile("<quararen_id>(\\w+)</").matcher(get(READER + "getfeed.php?uuid=other&flag=simple&url="
				+ URLEncoder.encode(feed, "UTF-8") + "&since=" + since + "&count=25&before=" + Long.MAX_VALUE));
		List<String> ids = new ArrayList<String>();
		while (m.find()) ids.add(m.group(1));
		return ids;
	}

	/** Puts the device on Wi-Fi, on a mobile network, or (null) on none. */
	static void wifi(Boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// true gives a connected TYPE_WIFI network, false a connected TYPE_MOBILE one, and null
		// leaves no active network.
		shadowOf(cm).setActiveNetworkInfo(on == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Whether the reader server was asked for a feed with this query part. */
	static boolean asked(String query) throws Exception {
		// Iterates while holding the list's lock, so the scan does not overlap other code that
		// synchronizes on the same list.
		synchronized (StubServer.start().requests) {
			for (String r : StubServer.start().requests) if (r.startsWith(READER + "getfeed.php") && r.contains(query)) return true;
		}
		return false;
	}

	/** Plays the engine: the details page RSSDetail.html loads; then the full text is set as its content. */
	static void showPage(WebView page, String text) throws Exception {
		String asset = "file:///android_asset/RSSDetail.html";
		waitFor(() -> asset.equals(shadowOf(page).getLastLoadedUrl()));
		// Reports the asset as finished, which is what makes the details page push the item's text
		// into it.
		shadowOf(page).getWebViewClient().onPageFinished(page, asset);
		String content = "javascript:setContent('<p>" + text + "</p>','false');";
		waitFor(() -> content.equals(shadowOf(page).getLastLoadedUrl()));
		// waitFor gives up silently after its time, so a page that never got the content fails
		// here and shows what was loaded instead.
		if (!content.equals(shadowOf(page).getLastLoadedUrl()))
			throw new AssertionError(shadowOf(page).getLastLoadedUrl());
	}

	/** Plays the page script: calls a method of a JavaScript interface. */
	static void call(Object js, String method) throws Exception {
		java.lang.reflect.Method m = js.getClass().getMethod(method);
		// getMethod finds only public methods, but invoking one declared in a class not accessible
		// from this package still needs setAccessible.
		m.setAccessible(true);
		m.invoke(js);
		// Runs work the method posted to the main looper before the caller checks its effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs posted and background work until the condition holds (at most 10 s). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 400 rounds of 25 ms bound the wait at about 10 s; the loop ends without failing, so
		// callers assert after it.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// One more idle runs whatever the background work posted just as the condition became
		// true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity that the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T start(Intent i) throws Exception {
		// The unchecked cast means T must match the class the intent names, or the caller gets a
		// ClassCastException where it uses the result.
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/**
	 * Consumes one started intent, so each call must follow the click that started that activity.
	 */
	static <T extends Activity> T next(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Taps a tab of the RSS centre and starts its page. */
	static <T extends Activity> T tab(TabActivity a, int index) throws Exception {
		a.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		ShadowTabHost sh = Shadow.extract(a.getTabHost());
		// Robolectric does not launch a tab's content, so the tapped tab's intent is started as
		// its own activity.
		return start(((ShadowTabHost.ShadowTabSpec) Shadow.extract(sh.getCurrentTabSpec())).getContentAsIntent());
	}
}
