/*
 * Switches WAP support on and serves a deck, a second deck, and a find handler that echoes the
 * method and body. It then drives the page's wap interface: onGo follows a link, onPost sends a
 * form, onRedirect follows a redirect, and goBack returns through history. Mode 2 is WAP mode.
 * Each deck is shown as converted HTML through loadDataWithBaseURL, and the test checks
 * getLoadedUrl for the deck's url.
 */
package cn.quararen.browser.modes;

import static cn.quararen.browser.modes.Modes.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.stubs.StubServer;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptShadow.class)
public class WapModeTest {
	static final String WML = "text/vnd.wap.wml; charset=utf-8";

	/** WAP mode from the setting: a WML deck is shown as HTML; its links, posted forms and redirects go on in WAP mode. */
	@Test
	public void settingShowsDecksAndFollowsGoPostAndRedirect() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		prefs("pref_wap_support", "true");
		String deck = serve("/wap/deck.wml", WML, "<?xml version=\"1.0\"?><wml><card title=\"News\"><p>Hello<br/><a href=\"more.wml\">More</a>"
				+ "<input name=\"q\"/><anchor>Find<go href=\"find.wml\" method=\"post\"><postfield name=\"q\" value=\"$(q)\"/></go></anchor></p></card></wml>");
		String more = serve("/wap/more.wml", WML, "<?xml version=\"1.0\"?><wml><card title=\"More\"><p>More news</p></card></wml>");
		// The route echoes the request method and body, so the shown deck can prove a POST
		// carrying q=cats.
		AppStart.server.route("127.0.0.1/wap/find.wml", ex -> StubServer.reply(ex, 200, WML, ("<?xml version=\"1.0\"?><wml><card title=\"Found\"><p>"
				+ ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "</p></card></wml>").getBytes(StandardCharsets.UTF_8)));
		QuaraRenWebViewCore web = web(browser);
		open(browser, deck);
		assertEquals(2, web.getMode());
		ShadowWebView.LoadDataWithBaseURL shown = shadowOf(web).getLastLoadDataWithBaseURL();
		// The base url is the deck's own url, so the relative links in the converted HTML resolve
		// against it.
		assertEquals(deck, shown.baseUrl);
		assertTrue(shown.data, shown.data.contains("<title>\nNews\n</title>") && shown.data.contains("href=\"more.wml\">\nMore</a>"));

		// A relative link resolves against the deck, and more.wml is loaded in WAP mode.
		call(web, "wap", "onGo", "more.wml");
		Thread.sleep(300);
		AppStart.settle();
		assertEquals(more, web.getLoadedUrl());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("More news"));

		// The query becomes the POST body: find.wml?q=cats posts q=cats to find.wml.
		call(web, "wap", "onPost", "find.wml?q=cats");
		Thread.sleep(300);
		AppStart.settle();
		assertEquals(2, web.getMode());
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("POST q=cats"));
		call(web, "wap", "onRedirect", "deck.wml");
		Thread.sleep(300);
		AppStart.settle();
		assertEquals(deck, web.getLoadedUrl());
		// Going back lands on more, not on the posted result.
		web.goBack();
		Thread.sleep(300);
		AppStart.settle();
		assertEquals(more, web.getLoadedUrl());
	}
}
