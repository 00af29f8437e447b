/*
 * Robolectric tests of forum mode, mode 3 of the browser's web view. The visible view shows the
 * forum page, and the controller's background view loads the real forum page. The tests play the
 * page scripts' callbacks into named script interfaces, then check the scripts the app sends back
 * to either view. A page enters forum mode through a view intent, the mode button, the AUTO
 * setting or a login page. The assertions also pin down escaping: quotes, newlines and angle
 * brackets inside the generated script calls.
 */
package cn.quararen.browser.modes;

import static cn.quararen.browser.modes.Modes.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebViewCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * ScriptShadow is installed for every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScriptShadow.class)
public class ForumModeTest {
	/** Loads the forum page of url in the background view, as direct entry does, and plays js/forum_identity.js and the body attribute look-up. */
	static WebView detect(QuaraRenWebViewCore web, String url, String generator, String attr, String value) throws Exception {
		// The visible view shows the forum page first; the background view, reached through the
		// controller's fields, must already have been told to load the URL.
		load(web, FORUM);
		WebView bg = field(field(web, "mForumController"), "mBackgroundView");
		assertEquals(url, shadowOf(bg).getLastLoadedUrl());
		load(bg, url);
		call(bg, "forumTypeDetector", "onIdentityDetected", generator);
		// A null attribute skips the body look-up, for engine versions told apart by URL alone.
		if (attr != null) call(bg, "forumDetector", "onParamDetected", attr, value);
		return bg;
	}

	/**
	 * Forum mode from a VIEW intent's mode 3: the forum's page is detected in the background and the forum page is
	 * filled with its texts shown as they are; its links go on in forum mode, and its login, posting and search forms
	 * act on the forum's own forms (an empty post is refused).
	 */
	@Test
	public void viewIntentShowsForumAndActsOnIt() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		String index = AppStart.server.url("/bbs/index.php"), list = AppStart.server.url("/bbs/forumdisplay.php?fid=2"),
				login = AppStart.server.url("/bbs/logging.php?action=login");
		// Mode 3 in the view intent asks for forum mode directly.
		view(browser, index, 3);
		QuaraRenWebViewCore web = web(browser);
		assertEquals(FORUM, shadowOf(web).getLastLoadedUrl());
		WebView bg = detect(web, index, "Discuz! 7.2", "bodyid", "index");
		// An index page gets the forum-list detection, its XPath sent with escaped quotes.
		assertTrue(last(bg), last(bg).startsWith("detectForumList(['//div[contains(@class,\\\"mainbox\\\")"));
		call(bg, "forumDetector", "setCommonData", "<a href=\"logging.php\">Log in</a>", "Home &raquo; Talk", "");
		call(bg, "forumDetector", "onCategoryDetected", "Main 'board'");
		call(bg, "forumDetector", "onForumsDetected", "=Forum=It's \"talk\"=Field=" + list + "=Field= =Field=5");
		call(bg, "forumDetector", "onAllDataReady");
		// Texts reach the forum page as given: markup, single and double quotes survive as
		// literals.
		String page = all(web);
		assertEquals("<a href=\"logging.php\">Log in</a>", literal(page, "setCommonData("));
		assertEquals("Main 'board'", literal(page, "addCategory("));
		// The name from the record's first field reaches addForum.
		assertEquals("It's \"talk\"", literal(page, "addForum("));

		call(web, "forum", "onForumNavigate", login);
		bg = detect(web, login, "Discuz! 7.2", "bodyid", "logging");
		// A link followed inside the forum page stays in forum mode.
		assertEquals(3, web.getMode());
		call(bg, "forumDetector", "setShowMessage", "You can't post yet");
		call(bg, "forumDetector", "onAllDataReady");
		assertEquals("You can't post yet", literal(last(web), "setLoginMessage("));
		call(web, "forum", "doLogging", "ann", "p'w");
		// The password's quote is escaped as \' inside the script; the XPaths name the login form
		// and its two fields.
		assertEquals("doLogging('ann','p\\'w',['//form[@name=\\\"login\\\"]','.//input[@name=\\\"username\\\"]','.//input[@name=\\\"password\\\"]']);", last(bg));
		String post = AppStart.server.url("/bbs/post.php?action=newthread&fid=2"), search = AppStart.server.url("/bbs/search.php");
		call(web, "forum", "onForumNavigate", post);
		bg = detect(web, post, "Discuz! 7.2", "bodyid", "post");
		call(bg, "forumDetector", "setPostingData", "", "", "");
		assertEquals("showPosting('','', '');", last(web));
		call(web, "forum", "doPosting", "Hi", " ");
		// A whitespace-only body is refused with a dialog.
		assertEquals(browser.getString(R.string.forum_post_empty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		call(web, "forum", "doPosting", "Hi 'all'", "Line 1\nLine 2");
		// The title's quotes and the newline in the body are escaped before the script reaches the
		// background view.
		assertTrue(last(bg), last(bg).startsWith("doPosting('Hi \\'all\\'','Line 1\\nLine 2"));

		call(web, "forum", "onForumNavigate", search);
		bg = detect(web, search, "Discuz! 7.2", "bodyid", "search");
		call(bg, "forumDetector", "showSearch");
		assertEquals("showSearchForm();", last(web));
		call(web, "forum", "doSearch", "cats");
		// The search script targets the form that holds the search field.
		assertTrue(last(bg), last(bg).startsWith("doSearch('cats',['//form[.//input[@name=\\\"srchtxt\\\"]]'"));
	}

	/** Forum mode from the mode button on a thread page: the forum page shows the posts, and its reply form posts on the thread's own form. */
	@Test
	public void modeButtonShowsThreadAndReplies() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		// With MANU, detection alone does not switch modes.
		prefs("forum_mode", "MANU");
		String thread = AppStart.server.url("/bbs/viewthread.php?tid=7");
		open(browser, thread);
		QuaraRenWebViewCore web = web(browser);
		load(web, thread);
		call(web, "forumTypeDetector", "onIdentityDetected", "Discuz! 7.2");
		call(web, "forumDetector", "onParamDetected", "bodyid", "viewthread");
		// Detection in the visible view leaves mode 0 but shows the mode button.
		assertEquals(0, web.getMode());
		assertEquals(View.VISIBLE, browser.findViewById(R.id.ImageButtonFunc).getVisibility());
		browser.findViewById(R.id.ImageButtonFunc).performClick();
		WebView bg = detect(web, thread, "Discuz! 7.2", "bodyid", "viewthread");
		assertEquals(3, web.getMode());
		call(bg, "forumDetector", "setCommonData", "", "", "");
		call(bg, "forumDetector", "setArticleDetailCommonData", "", "<a href=\"post.php?action=reply&amp;tid=7\">Reply</a>");
		call(bg, "forumDetector", "addPost", "<p>first post</p>", "ann", "", "", "Member", "1#", "2011-5-2", "");
		call(bg, "forumDetector", "showFastPost");
		call(bg, "forumDetector", "onAllDataReady");
		// Angle brackets are sent as \x3c and \x3e so post markup cannot end the script string.
		assertTrue(all(web).endsWith("addPost('\\x3cp\\x3efirst post\\x3c/p\\x3e', 'ann', '', '', 'Member', '1#', '2011-5-2', '');\nshowFastPost()"));
		call(web, "forum", "doFastPosting", "Nice");
		assertTrue(last(bg), last(bg).startsWith("doFastPosting('Nice"));
		// Posting a reply leaves the background view on the thread page.
		assertEquals(thread, bg.getUrl());
	}

	/** With the setting on AUTO a thread page enters forum mode by itself; a login page does even when it is MANU. */
	@Test
	public void autoSettingAndLoginPagesEnterByThemselves() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		prefs("forum_mode", "AUTO");
		String thread = AppStart.server.url("/bbs/viewthread.php?tid=8"), login = AppStart.server.url("/bbs/logging.php");
		QuaraRenWebViewCore web = web(browser);
		open(browser, thread);
		load(web, thread);
		call(web, "forumTypeDetector", "onIdentityDetected", "Discuz! 7.2");
		call(web, "forumDetector", "onParamDetected", "bodyid", "viewthread");
		// With AUTO, a detected thread page loads the forum page by itself.
		assertEquals(FORUM, shadowOf(web).getLastLoadedUrl());
		detect(web, thread, "Discuz! 7.2", "bodyid", "viewthread");
		assertTrue(last(field(field(web, "mForumController"), "mBackgroundView")).startsWith("detectArticleDetail("));

		prefs("forum_mode", "MANU");
		open(browser, login);
		load(web, login);
		call(web, "forumTypeDetector", "onIdentityDetected", "Discuz! 7.2");
		call(web, "forumDetector", "onParamDetected", "bodyid", "logging");
		// A login page enters forum mode even with MANU.
		assertEquals(FORUM, shadowOf(web).getLastLoadedUrl());
	}

	/** Each engine's detector tells the page type by the body's id or class or by the url; an unknown page leaves forum mode. */
	@Test
	public void pageTypesByEngine() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		QuaraRenWebViewCore web = web(browser);
		// Each case gives a path, the engine version, the body attribute and value (null when the
		// URL alone decides), and the detection script expected.
		String[][] cases = {
				{ "/d7/index.php", "Discuz! 7.2", "bodyid", "index", "detectForumList(" },
				{ "/d7/forumdisplay.php?fid=1", "Discuz! 7.2", "bodyid", "forumdisplay", "detectArticleList(" },
				{ "/d7/post.php?action=newthread", "Discuz! 7.2", "bodyid", "post", "detectPostingData(" },
				{ "/d7/search.php", "Discuz! 7.2", "bodyid", "search", "detectSearchData(" },
				{ "/d6/thread-5-1-1.html", "Discuz! 6.0.0", null, null, "detectArticleDetail(" },
				{ "/d6/logging.php", "Discuz! 6.0.0", null, null, "detectLoginShowMessage(" },
				{ "/x15/forum.php?mod=forumdisplay", "Discuz! X1.5", "bodyclass", "pg_forumdisplay", "detectArticleList(" },
				{ "/pw/read-htm-tid-9.html", "phpwind 7.5 SP3", "bodyid", "", "detectArticleDetail(" },
				{ "/pw/thread.php?fid=3", "phpwind 8.0", "bodyid", "", "detectArticleList(" },
				{ "/pw/post.php?fid=3", "phpwind 7.3", "bodyid", "", "detectPostingDataPhpWind(" } };
		for (String[] c : cases) {
			String url = AppStart.server.url(c[0]);
			view(browser, url, 3);
			// The failure message carries the last script sent, to show what was detected instead.
			assertTrue(c[0] + ": " + last(detect(web, url, c[1], c[2], c[3])), last(field(field(web, "mForumController"), "mBackgroundView")).startsWith(c[4]));
			assertEquals(3, web.getMode());
		}
		String space = AppStart.server.url("/d7/space.php?uid=1");
		view(browser, space, 3);
		detect(web, space, "Discuz! 7.2", "bodyid", "space");
		assertEquals(0, web.getMode());
		// An unknown page type leaves forum mode, and the visible view loads the page itself.
		assertEquals(space, shadowOf(web).getLastLoadedUrl());
	}
}
