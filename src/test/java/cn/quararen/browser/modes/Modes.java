/*
 * Drives the browser under Robolectric in place of the web engine and the page scripts. It writes
 * preferences, reports a Wi-Fi connection, routes pages on AppStart.server, and navigates the
 * current tab or sends it VIEW intents. It also fires the page callbacks and calls the JavaScript
 * interfaces the browser registers on a view. ScriptShadow records every script the browser hands
 * a view, and page walks that list through its played cursor to answer each XPath query;
 * transcoded does the same for the simple-mode background view. Each step ends in settle or
 * AppStart.settle so that posted work has run before a test asserts.
 */
package cn.quararen.browser.modes;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.stubs.StubServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONTokener;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Plays the web engine and the page scripts for the mode tests. */
final class Modes {
	/**
	 * Asset pages that a mode first loads into the main view; tests compare getLastLoadedUrl with
	 * them and pass them to load to finish that load.
	 */
	static final String READING = "file:///android_asset/ReadingMode.html", FORUM = "file:///android_asset/forum.html",
			SIMPLE = "file:///android_asset/simple.html";

	/** The user sets the preferences on the settings page and leaves it. */
	static void prefs(String... keyValues) {
		// Writes to the default preferences of the Robolectric application, which is where the
		// browser reads them.
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		SharedPreferences.Editor e = p.edit();
		// Arguments come in key/value pairs, so an odd count throws ArrayIndexOutOfBoundsException
		// on the last key.
		for (int i = 0; i < keyValues.length; i += 2) {
			// Only a value of exactly true or false is stored as a boolean; anything else is
			// stored as a string. So prefs("pref_wap_support", "true") writes a boolean, and
			// prefs("reading_mode", "AUTO") writes a string.
			if (keyValues[i + 1].matches("true|false")) e.putBoolean(keyValues[i], Boolean.parseBoolean(keyValues[i + 1]));
			else e.putString(keyValues[i], keyValues[i + 1]);
		}
		// commit writes synchronously, so the values are saved before they are pushed to
		// BrowserSettings on the next line.
		e.commit();
		// Hands the saved values to BrowserSettings, as leaving the settings page would; the tests
		// depend on this for a change to take effect.
		BrowserSettings.getInstance().syncSharedPreferences(p);
	}

	/**
	 * Makes the shadowed ConnectivityManager report a connected Wi-Fi network; the tests call it
	 * before AppStart.launch.
	 */
	static void wifi() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Serves the page at the url (a site's, through the stand-in proxy) or at the path on this machine. */
	static String serve(String url, String type, String body) {
		// A leading slash means a path on the local server, which is turned into its full url; any
		// other url is kept as given.
		if (url.startsWith("/")) url = AppStart.server.url(url);
		AppStart.server.route(Uri.parse(url).getHost() + Uri.parse(url).getPath(), ex -> StubServer.reply(ex, 200, type, body.getBytes(StandardCharsets.UTF_8)));
		// Returns the full url, which the tests then compare with what the view loaded.
		return url;
	}

	static QuaraRenWebViewCore web(QuaraRenBrowserActivity a) {
		// The view of the current tab, on which tests check the mode and the loaded url.
		return a.getTabController().getCurrentTab().getWebView();
	}

	/** The user opens the url (typed, or a link). */
	static void open(QuaraRenBrowserActivity a, String url) throws Exception {
		// Navigates as if the user typed the url or followed a link.
		a.getTabController().getCurrentTab().doNavigation(url);
		// Gives work started off the main thread time to begin before AppStart.settle waits for
		// it.
		Thread.sleep(300);
		AppStart.settle();
	}

	/** Another app asks the running browser to view the url in the mode. */
	static void view(QuaraRenBrowserActivity a, String url, int mode) throws Exception {
		// onNewIntent is not public on the activity, so it is reached through reflection.
		Method m = QuaraRenBrowserActivity.class.getDeclaredMethod("onNewIntent", Intent.class);
		m.setAccessible(true);
		// The url travels as the intent data and the mode number as the "mode" extra. In the
		// tests, 1 leads to the reading page and 3 to the forum page.
		m.invoke(a, new Intent(Intent.ACTION_VIEW, Uri.parse(url)).putExtra("mode", mode));
		AppStart.settle();
	}

	static List<String> scripts(WebView v) {
		// Returns the live list kept by the shadow, so a caller also sees scripts added after the
		// call.
		return ((ScriptShadow) Shadow.extract(v)).scripts;
	}

	/** The last script the view was given, its injected asset scripts left out. */
	static String last(WebView v) {
		List<String> s = scripts(v);
		// An empty list gives an empty string instead of throwing.
		String l = s.isEmpty() ? "" : s.get(s.size() - 1);
		// Keeps the text after the last newline, because injected asset code comes before it. For
		// example, "a;\nhideLoading();" gives "hideLoading();". With no newline, lastIndexOf
		// returns -1 and the whole script is kept.
		return l.substring(l.lastIndexOf('\n') + 1);
	}

	static String all(WebView v) {
		// Joining with newlines means a marker such as "\ngetNextLinkFromXPath(" matches both
		// after injected code and at the start of a script.
		return String.join("\n", scripts(v));
	}

	/** The engine loads the url in the view: page started, then finished. */
	static void load(WebView v, String url) throws Exception {
		((ScriptShadow) Shadow.extract(v)).page = url;
		// page was set just above, so the browser's callbacks get this url from getUrl even though
		// the view last loaded another url, such as READING. The callbacks then fire in engine
		// order: started, then finished.
		shadowOf(v).getWebViewClient().onPageStarted(v, url, null);
		shadowOf(v).getWebViewClient().onPageFinished(v, url);
		settle();
	}

	/** Runs the posted work (AppStart.settle also waits for background work). */
	static void settle() throws InterruptedException {
		// Four rounds of idling with a short sleep between them let work that was posted during a
		// round, or from another thread, run as well. A chain deeper than this can still be
		// pending.
		for (int i = 0; i < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	/** The page script calls window.iface.method(args). */
	static void call(WebView v, String iface, String method, Object... args) throws Exception {
		// Only methods declared on the registered object's own class are searched, not inherited
		// ones.
		Object o = shadowOf(v).getJavascriptInterface(iface);
		for (Method m : o.getClass().getDeclaredMethods()) {
			// Picks the first method with this name and argument count; overloads of the same
			// arity are not told apart, and a wrong argument type fails inside invoke.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				// setAccessible lets non-public interface methods be called as well.
				m.setAccessible(true);
				m.invoke(o, args);
				settle();
				return;
			}
		}
		// No matching name and arity fails the test with the interface and method named.
		throw new NoSuchMethodException(iface + "." + method);
	}

	/**
	 * Plays js/xpath.js on a page that has the content, title, next link and comments given (null: the XPath finds
	 * nothing): answers each query of the view in turn.
	 */
	static void page(WebView v, String content, String title, String next, String comments) throws Exception {
		// played persists on the shadow between calls, so each script is answered once even when
		// page is called again on the same view.
		ScriptShadow sh = Shadow.extract(v);
		// size() is read on every pass, so scripts that an answer itself causes are answered in
		// this same loop.
		for (; sh.played < sh.scripts.size(); sh.played++) {
			String s = sh.scripts.get(sh.played);
			s = s.substring(s.lastIndexOf('\n') + 1);
			// Triples of query prefix, answer and interface-name stem, which are walked three
			// entries at a time below.
			String[] q = { "getContentHTMLFromXPath(", content, "Content", "getTitleHTMLFromXPath(", title, "Title",
					"getNextLinkFromXPath(", next, "NextLink", "getCommentsHTMLFromXPath(", comments, "Comments" };
			for (int i = 0; i < q.length; i += 3) {
				if (!s.startsWith(q[i])) continue;
				// NextLink becomes nextLink and the other stems are lower-cased, so Title gives
				// titlePathNotFound.
				String kind = q[i + 2].equals("NextLink") ? "nextLink" : q[i + 2].toLowerCase();
				// A non-null answer calls setContentHTML, setTitleHTML, setCommentsHTML or
				// setNextLinkUrl. A null answer reports not found instead: commentsPathNotFound
				// takes no argument, while the others get the first literal of the query. For
				// example, getTitleHTMLFromXPath('//h1') reports titlePathNotFound("//h1").
				if (q[i + 1] != null) call(v, "reading", q[i + 2].equals("NextLink") ? "setNextLinkUrl" : "set" + q[i + 2] + "HTML", q[i + 1]);
				else if (kind.equals("comments")) call(v, "reading", "commentsPathNotFound");
				else call(v, "reading", kind + "PathNotFound", literal(s, "("));
			}
		}
	}

	/** The engine loads the transcoder's page in the view, and js/simple_mode.js reports its content and next link. */
	static void transcoded(WebView bg, String url) throws Exception {
		// Fetches the transcoder page directly. The (.*) groups do not cross line breaks, so the
		// title and body must each sit on one line, and the assert fails otherwise.
		String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
		Matcher t = Pattern.compile("<title>(.*)</title>").matcher(page), b = Pattern.compile("<body>(.*)</body>").matcher(page);
		assertTrue(page, t.find() && b.find());
		// Fires started, title and finished in the order a real engine reports them.
		shadowOf(bg).getWebViewClient().onPageStarted(bg, url, null);
		shadowOf(bg).getWebChromeClient().onReceivedTitle(bg, t.group(1));
		shadowOf(bg).getWebViewClient().onPageFinished(bg, url);
		AppStart.settle();
		// The test answers only when the browser's last script is the detection call; on any other
		// page nothing is reported.
		if (!last(bg).equals("detectSimpleData();")) return;
		// Finds the next link by its anchor text inside the body. Its href is unescaped and
		// resolved against the page url, so "?pn=2&amp;x=1" becomes "?pn=2&x=1" on the page's
		// host.
		Matcher next = Pattern.compile("<a href=\"([^\"]*)\">下一页</a>").matcher(b.group(1));
		String href = next.find() ? new URL(new URL(url), next.group(1).replace("&amp;", "&")).toString() : "";
		// The content handed over is the body with every such anchor removed; when there is no
		// link, the href is empty.
		call(bg, "simple", "onContentDetected", next.replaceAll(""), href);
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// Walks up from the runtime class until a field with the name is found. The loop ends only
		// by returning: a missing name throws NullPointerException once getSuperclass goes past
		// Object and returns null.
		for (Class<?> c = o.getClass();; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					// The unchecked cast is only enforced where the caller assigns the result, for
					// example to WebView.
					return (T) f.get(o);
				}
			}
		}
	}

	/** The value of the JS string literal ('...' or "...") that follows prefix in the script. */
	static String literal(String script, String prefix) throws Exception {
		int i = script.indexOf(prefix);
		// The prefix must be present; otherwise the assert fails and shows the script.
		assertTrue(prefix + " not in " + script, i >= 0);
		String rest = script.substring(i + prefix.length());
		// The literal must start right after the prefix. A double-quoted literal is read by
		// JSONTokener, which undoes escapes such as a backslash before / or ".
		if (!rest.startsWith("'")) return (String) new JSONTokener(rest).nextValue();
		StringBuilder sb = new StringBuilder();
		// A single-quoted literal is decoded by hand up to the first unescaped quote; without a
		// closing quote, charAt throws StringIndexOutOfBoundsException.
		for (int j = 1; rest.charAt(j) != '\''; j++) {
			char c = rest.charAt(j);
			if (c == '\\') {
				// After a backslash, n becomes a newline, x or u take a hex code, and any other
				// character stands for itself. So an escaped quote gives ' and a double backslash
				// gives \.
				c = rest.charAt(++j);
				if (c == 'n') c = '\n';
				else if (c == 'x' || c == 'u') {
					// n is the number of hex digits, 2 after x and 4 after u. Moving j past them
					// lets the loop's j++ land on the next character, so 'a\x2eb' gives "a.b".
					int n = c == 'x' ? 2 : 4;
					c = (char) Integer.parseInt(rest.substring(j + 1, j + 1 + n), 16);
					j += n;
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
