/*
 * Tests for the feedback screen, opened from the main menu and from the forum page's JavaScript
 * interface. The screen checks the text before sending, then ReportService records each submission
 * as a map of fields. The Screens helpers open the menu, start the next activity and run posted
 * work.
 */
package cn.quararen.browser.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.ui.BrowserFeedBackActivity;
import cn.quararen.browser.ui.MenuView;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.common.UserInfo;
import cn.quararen.stubs.ReportService;

import java.lang.reflect.Method;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	/** J31: feedback from the main menu; empty and too-short text are refused, then text and e-mail are sent. */
	@Test
	public void feedbackIsSent() throws Exception {
		// Cleared so get(0) below is this test's submission.
		ReportService.feedback.clear();
		QuaraRenBrowserActivity b = AppStart.launch();
		MenuView menu = Screens.menu(b);
		menu.findViewById(R.id.item_eighth).performClick();
		menu.findViewById(R.id.item_forth).performClick();
		BrowserFeedBackActivity f = Screens.<BrowserFeedBackActivity>next(b).get();
		EditText text = f.findViewById(R.id.feedback_content);
		f.findViewById(R.id.OK).performClick();
		assertEquals("The feedback cannot be empty.", text.getError().toString());
		// Seven characters with the spaces, but refused as too short, so the text is trimmed
		// before the length check: "slow" has 4 of the 6 needed.
		text.setText("  slow ");
		f.findViewById(R.id.OK).performClick();
		assertEquals("Please write at least 6 characters.", text.getError().toString());
		// A refused submission keeps the screen open.
		assertFalse(f.isFinishing());
		text.setText("Pages load slowly");
		((EditText) f.findViewById(R.id.feedback_email)).setText("me@example.com");
		f.findViewById(R.id.OK).performClick();
		assertTrue(f.isFinishing());
		// Settling lets the send and its toast run.
		AppStart.settle();
		assertEquals("Thank you for your feedback!", ShadowToast.getTextOfLatestToast());
		Map<String, String> sent = ReportService.feedback.get(0);
		assertEquals("Pages load slowly", sent.get("content"));
		assertEquals("me@example.com", sent.get("email"));
		// The user's id and the current tab's loaded URL are sent along with the text.
		assertEquals(UserInfo.getUserId(b), sent.get("uuid"));
		assertEquals(b.getTabController().getCurrentTab().getLoadedUrl(), sent.get("url"));
	}

	/** The forum page's script opens the same feedback screen. */
	@Test
	public void forumPageOpensFeedback() throws Exception {
		QuaraRenBrowserActivity b = AppStart.launch();
		Object forum = shadowOf(b.getTabController().getCurrentTab().getWebView()).getJavascriptInterface("forum");
		Method show = forum.getClass().getMethod("showFeedback");
		// Needed when the interface's class is not accessible from this package.
		show.setAccessible(true);
		show.invoke(forum);
		// Runs posted work, so the started activity is recorded before it is read.
		Screens.idle();
		Intent i = shadowOf(b).getNextStartedActivity();
		assertEquals(BrowserFeedBackActivity.class.getName(), i.getComponent().getClassName());
	}
}
