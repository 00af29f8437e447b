/*
 * Checks that a page no mode can take ends up as an ordinary page, in mode 0 with its own url
 * loaded. Four routes are covered: a VIEW intent asking for reading mode, one asking for forum
 * mode, WAP support switched on, and simple mode on for a url the local server never routes.
 */
package cn.quararen.browser.modes;

import static cn.quararen.browser.modes.Modes.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A page that a mode cannot take is shown as a normal page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptShadow.class)
public class NoModePagesTest {
	@Test
	public void pagesNoModeTakesOpenAsNormalPages() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		QuaraRenWebViewCore web = web(browser);
		String plain = serve("/plain.html", "text/html", "<html><head><title>Plain</title></head><body>Just text</body></html>");

		view(browser, plain, 1);
		load(web, READING);
		// The page stays in mode 0 after the reading page has loaded, and the main view has loaded
		// the plain page again.
		assertEquals(0, web.getMode());
		assertEquals(plain, shadowOf(web).getLastLoadedUrl());

		view(browser, plain, 3);
		load(web, FORUM);
		// The forum controller examines the page in its own background view, reached through
		// private fields.
		WebView bg = field(field(web, "mForumController"), "mBackgroundView");
		load(bg, plain);
		// An empty identity from the forum detector is answered here, and the page then opens as a
		// normal page.
		call(bg, "forumTypeDetector", "onIdentityDetected", "");
		assertEquals(0, web.getMode());
		assertEquals(plain, shadowOf(web).getLastLoadedUrl());

		// WAP support is on, but the plain page is served as text/html and opens in mode 0.
		prefs("pref_wap_support", "true");
		open(browser, plain);
		assertEquals(0, web.getMode());
		assertEquals(plain, shadowOf(web).getLastLoadedUrl());

		prefs("pref_wap_support", "false", "pref_simple_mode_choice", "ON");
		// missing.html is never passed to serve, so the transcoder has nothing to work from, and
		// the main view returns to the missing url in mode 0.
		String missing = AppStart.server.url("/missing.html");
		open(browser, missing);
		load(web, SIMPLE);
		bg = field(field(web, "mSimpleModeController"), "mBackgroundView");
		transcoded(bg, shadowOf(bg).getLastLoadedUrl());
		assertEquals(0, web.getMode());
		assertEquals(missing, shadowOf(web).getLastLoadedUrl());
	}
}
