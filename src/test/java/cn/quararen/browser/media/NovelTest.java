/*
 * Robolectric tests of the novel center under the zh qualifier. Reading history is written
 * directly through the bookmarks adapter with the reading-title prefix, then the novel tile opens
 * the center. The center lists recent reading and a Show all row, then top novel categories. Taps
 * and searches start the browser with view intents and close the center. The tile's intent is kept
 * to rebuild the screen later, as a return from elsewhere would.
 */
package cn.quararen.browser.media;

import static cn.quararen.browser.media.Media.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.GridView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.BrowserBookmarksAdapter;
import cn.quararen.browser.controller.NavigationHomeController;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.ui.NovelCenterActivity;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** J24: the novel centre from the home page's novel tile (Chinese build), on the novel stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh")
public class NovelTest {
	private static final int LIST = R.id.novel_search_result_listview;

	@Test
	public void novelTileHistoryBookInfoChartsAndSearch() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		// Three reading-mode visits; the ids of the first and third are kept for later checks.
		long river = read("http://m.qidian.example/book/1001/2.html", "Chapter 2 The River", 1);
		read("http://wap.17k.example/book/2002/", "Jade Garden", 1);
		long dust = read("http://fywap.example/n/3003/1.html", "Chapter 1 Dust", 1);
		GridView grid = browser.findViewById(R.id.homepage_accesspoint);
		grid.performItemClick(null, NavigationHomeController.HOMEPAGE_ACCESS_POINT_NOVEL_CENTER, 0);
		// Peeked, not consumed, so next() still starts it and the same intent can rebuild the
		// screen later.
		Intent tile = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		NovelCenterActivity novels = next();
		// Collapsed, the history shows only the two newest visits, newest first, then Show all at
		// row 3.
		assertEquals(List.of("Recently read", "Iron Valley Chapter 1 Dust/Latest: Chapter 2 Smoke", "Jade Garden/Complete", "Show all",
				"Top novels", "Fantasy", "Romance", "Urban", "Finished"), rows(novels, LIST));

		// Show all at row 3 expands the history, so the oldest visit appears at row 3.
		tap(novels, LIST, 3);
		AppStart.settle();
		assertEquals("Iron Valley Chapter 1 Dust/Latest: Chapter 2 Smoke", rows(novels, LIST).get(1));
		assertEquals("Sword of Dawn Chapter 2 The River/Latest: Chapter 3 The Tower", rows(novels, LIST).get(3));
		// The delete item asks for confirmation, and the positive button removes it.
		menu(novels, LIST, 3, R.string.novel_delete_history_item);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With two entries left there is no Show all row, so Top novels moves up to row 3.
		assertEquals(List.of("Recently read", "Iron Valley Chapter 1 Dust/Latest: Chapter 2 Smoke", "Jade Garden/Complete", "Top novels"),
				rows(novels, LIST).subList(0, 4));
		// The visit's history row is deleted by its id, not merely hidden.
		assertEquals(0, count("_id = " + river));

		novels.findViewById(R.id.novel_search_go).performClick();
		assertEquals(novels.getString(R.string.error_empty_text_input), ((EditText) novels.findViewById(R.id.novel_search_input)).getError().toString());
		tap(novels, LIST, 1);
		Intent view = opened(novels);
		assertEquals("http://fywap.example/n/3003/1.html", view.getDataString());
		// The reading mode and the history id travel as extras with the page URL.
		assertEquals(1, view.getIntExtra("mode", 0));
		assertEquals(dust, view.getLongExtra("id", 0));

		ActivityController<NovelCenterActivity> again = Robolectric.buildActivity(NovelCenterActivity.class, tile).setup();
		AppStart.settle();
		// The lifecycle runs through restart, so the list must survive a return to the screen.
		again.pause().stop().restart().start().resume(); // back from another screen
		// Rows are Recently read, two entries, Top novels, Fantasy, then Romance at 5.
		tap(again.get(), LIST, 5);
		assertEquals("http://novel-service.example/list.php?category=Romance", opened(again.get()).getDataString());

		novels = Robolectric.buildActivity(NovelCenterActivity.class, tile).setup().get();
		AppStart.settle();
		((EditText) novels.findViewById(R.id.novel_search_input)).setText("iron valley");
		novels.findViewById(R.id.novel_search_go).performClick();
		// The query is form-encoded, so the space becomes "+".
		assertEquals("http://novel-service.example/list.php?q=iron+valley", opened(novels).getDataString());
	}

	/** The history shows the 15 newest reading-mode visits to novel sites, newest first, each with its book's info. */
	@Test
	public void novelHistoryQuery() throws Exception {
		QuaraRenBrowserActivity browser = AppStart.launch();
		// Sixteen reading-mode visits to one book; one further visit is on a non-novel host and
		// the last is not in reading mode.
		for (int n = 1; n <= 16; n++) read("http://m.qidian.example/book/1001/" + n + ".html", "Chapter " + n, 1);
		read("http://news.example/novel/17.html", "Chapter 17", 1);
		read("http://m.qidian.example/book/1001/18.html", "Chapter 18", 0);
		((GridView) browser.findViewById(R.id.homepage_accesspoint)).performItemClick(null, NavigationHomeController.HOMEPAGE_ACCESS_POINT_NOVEL_CENTER, 0);
		NovelCenterActivity novels = next();
		tap(novels, LIST, 3);
		AppStart.settle();
		List<String> rows = rows(novels, LIST);
		// Header at 0 and 15 entries put Top novels at 16, so one novel visit and both other
		// visits are left out.
		assertEquals("Top novels", rows.get(16));
		// Newest first: row 1 is chapter 16 and row 15 is chapter 2, so chapter 1 is the one
		// dropped.
		for (int r = 1; r <= 15; r++) assertEquals("Sword of Dawn Chapter " + (17 - r) + "/Latest: Chapter 3 The Tower", rows.get(r));
	}

	/** A visit to the page in reading mode (mode 1) or in another mode, as the tab records it; returns its history id. */
	static long read(String url, String title, int mode) throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		// The 2 ms pause gives each visit a later date, so newest-first order is fixed.
		Thread.sleep(2); // a later date
		// The title gets the same reading-title prefix the tab gives, and the history id comes
		// back for deletion checks.
		return BrowserBookmarksAdapter.updateVisitedHistory(app, app.getContentResolver(), url, app.getString(R.string.reading_title) + title, true, mode);
	}

	private static int count(String where) {
		// The where clause is passed raw with no arguments.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(BrowserHistoryDataProvider.HISTORY_URI, null, where, null, null)) {
			return c.getCount();
		}
	}

	/** The browser intent that the screen started, and the screen closed. */
	private static Intent opened(Activity a) {
		// Consumes the next start request; it must be a view intent for the browser, and the
		// calling screen must be finishing.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(QuaraRenBrowserActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertTrue(a.isFinishing());
		return i;
	}
}
