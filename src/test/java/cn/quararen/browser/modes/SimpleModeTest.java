/*
 * Switches simple mode on through prefs, serves a twelve-paragraph story, and follows it through
 * the transcoder. The background view loads the transcoder url for the story, and Modes.transcoded
 * feeds each part back. The main view receives appendContent scripts until showFooter. The mode
 * button then restores the page and switches the setting off.
 */
package cn.quararen.browser.modes;

import static cn.quararen.browser.modes.Modes.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptShadow.class)
public class SimpleModeTest {
	/** Simple mode from the setting: the page comes through the transcoder part by part; the mode button turns it off. */
	@Test
	public void settingShowsPageThroughTranscoderAndButtonTurnsItOff() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		prefs("pref_simple_mode_choice", "ON");
		StringBuilder sb = new StringBuilder("<html><head><title>Long read</title><script>var x=1;</script></head><body><p><a href=\"/\">Home</a></p>");
		for (int i = 1; i <= 12; i++) sb.append("<p class=\"t\">Paragraph ").append(i).append(" of a story that goes 'on' and on.</p>");
		String story = serve("/story.html", "text/html; charset=utf-8", sb.append("<img src=\"pic.png\" width=\"300\"></body></html>").toString());
		QuaraRenWebViewCore web = web(browser);
		open(browser, story);
		// Mode 5 is set as soon as the story is opened, before the simple asset page has loaded.
		assertEquals(5, web.getMode());
		load(web, SIMPLE);
		WebView bg = field(field(web, "mSimpleModeController"), "mBackgroundView");
		String tc = shadowOf(bg).getLastLoadedUrl();
		// The transcoder url ends with the story url form-encoded as src.
		assertTrue(tc, tc.startsWith("http://m.baidu.com/") && tc.endsWith("/tc?src=" + java.net.URLEncoder.encode(story, "UTF-8")));
		transcoded(bg, tc);
		// A part that has a next link makes the background view load the following page, here
		// pn=2.
		assertTrue(shadowOf(bg).getLastLoadedUrl().endsWith("&pn=2"));
		String part1 = literal(last(web), "appendContent(");
		// The relative Home link is made absolute; the script and the image are left out of the
		// first part.
		assertTrue(part1, part1.startsWith("<a href=\"" + AppStart.server.url("/") + "\">Home</a><br/>Paragraph 1 of a story that goes 'on' and on.<br/>"));
		assertFalse(part1.contains("var x") || part1.contains("pic.png"));
		transcoded(bg, shadowOf(bg).getLastLoadedUrl());
		// The image arrives in the last part with an absolute url and escaped quotes, followed by
		// showFooter.
		assertTrue(all(web).endsWith("<img src=\\\"" + AppStart.server.url("/pic.png") + "\\\">');\nshowFooter();"));

		browser.findViewById(R.id.ImageButtonFunc).performClick();
		assertEquals(0, web.getMode());
		assertEquals(story, shadowOf(web).getLastLoadedUrl());
		// The button also switches the simple-mode setting off.
		assertEquals(BrowserSettings.SimpleModeOption.SIMPLE_MODE_OFF, BrowserSettings.getInstance().getSimpleModeChoice());
	}
}
