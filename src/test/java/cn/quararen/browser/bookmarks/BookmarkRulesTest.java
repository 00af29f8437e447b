/*
 * Robolectric tests drive the bookmark centre and check the history table underneath. They cover
 * moving bookmarks between folders, drag reordering and the renumbering of positions, importing an
 * HTML bookmark file, grouping history by day, and clearing history. Each test calls launch first,
 * which starts the app and stores its ContentResolver in mCr. The helpers bookmark, folderOf,
 * position and id then read or write rows through BrowserHistoryDataProvider's URIs, while center
 * opens one tab of the centre and waits for the UI to settle.
 */
package cn.quararen.browser.bookmarks;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Base64;
import android.webkit.DateSorter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.api_v8.BrowserBookmarksAdapter;
import cn.quararen.browser.controller.BookmarkFolder;
import cn.quararen.browser.controller.ImportExportBookmarks;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.ui.BookmarkCenter;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules under the bookmark centre: folder moves, positions, import parsing, history days and clearing. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkRulesTest {
	private QuaraRenBrowserActivity mBrowser;
	private ContentResolver mCr;

	/**
	 * Must run before any helper, since they all use mBrowser and mCr.
	 */
	private void launch() throws Exception {
		mBrowser = AppStart.launch();
		mCr = mBrowser.getContentResolver();
	}

	/** The bookmark centre from the menu, on tab index. */
	private <T extends Activity> ActivityController<T> center(int index) throws Exception {
		// In these tests index 0 is used for the bookmark list, 1 for the most-visited list and 2
		// for the history list.
		Center.menu(mBrowser, R.id.item_first);
		BookmarkCenter c = Center.next(mBrowser);
		c.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		ActivityController<T> t = Center.tab(c);
		AppStart.settle();
		return t;
	}

	private long bookmark(String name, String folder) throws Exception {
		// The UI overload gives the row a current-time position and starts a thumbnail refresh.
		// The folder is looked up by title and applied afterwards.
		long id = Bookmarks.addBookmark(mBrowser, mCr, "http://" + name + ".example/", name, null, null, false, 0);
		if (folder != null) Bookmarks.updateFolderIdById(mBrowser, id, mCr, BookmarkFolder.getFolderIdByTitle(mCr, folder));
		// The 2 ms pause keeps the millisecond positions of successive bookmarks distinct, so
		// their order in the list is predictable.
		Thread.sleep(2);
		return id;
	}

	/** folder_id of the row (null for the default folder), or "gone". */
	private String folderOf(long id) {
		Cursor c = mCr.query(ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI, id),
				new String[] { "folder_id", "bookmark" }, null, null, null);
		try {
			// Three outcomes: "gone" when the row no longer exists, "history" when it survived
			// with bookmark=0, otherwise folder_id as text, which is null at the root.
			return !c.moveToFirst() ? "gone" : c.getInt(1) == 0 ? "history" : c.getString(0);
		} finally {
			c.close();
		}
	}

	private String folderId(String title) {
		return String.valueOf(BookmarkFolder.getFolderIdByTitle(mCr, title));
	}

	/** Opens the context menu's Edit on the row, picks the folder at index (or keeps it) and saves. */
	private void edit(ActivityController<Activity> fav, ListView list, int row, int folder) throws Exception {
		Center.longPress(list, row, 0);
		Intent i = shadowOf(fav.get()).getNextStartedActivityForResult().intent;
		Activity e = Center.start(i).get();
		if (folder >= 0) ((Spinner) e.findViewById(R.id.add_bookmark_folderpicker)).setSelection(folder);
		e.findViewById(R.id.OK).performClick();
		AppStart.settle();
	}

	@Test
	public void folderMoves() throws Exception {
		launch();
		BookmarkFolder.addBookmarkFolder(null, mCr, "News");
		// a goes into News and b stays at the root.
		long a = bookmark("a", "News"), b = bookmark("b", null);
		ActivityController<Activity> fav = center(0);
		ListView list = (ListView) fav.get().findViewById(R.id.ListViewFolder);
		// The root list reads Quick launch, News, b, so item 1 enters News.
		shadowOf(list).performItemClick(1);
		AppStart.settle();
		// Saving with the folder picker untouched must leave a in News.
		edit(fav, list, 0, -1);
		assertEquals(folderId("News"), folderOf(a));
		// Picker entry 1 is the quick-launch folder, whose id comes from
		// getOneClickSystemFolderId. Moving a there empties News.
		edit(fav, list, 0, 1);
		assertEquals(String.valueOf(BrowserHistoryDataProvider.getOneClickSystemFolderId(mCr)), folderOf(a));
		assertEquals(asList(), Center.rows(list));
		fav.get().findViewById(R.id.LinearLayoutBookmarkBackView).performClick();
		AppStart.settle();
		assertEquals(asList("Quick launch", "News", "b"), Center.rows(list));
		// Row 2 of the root list is b, and picker entry 2 is News.
		edit(fav, list, 2, 2);
		assertEquals(folderId("News"), folderOf(b));
		// Deleting the News folder sends b back to the root, where folder_id reads null.
		Center.longPress(list, 1, 1);
		assertNull(folderOf(b));
		assertEquals(asList("Quick launch", "b"), Center.rows(list));
		// b was never visited, so removing it deletes the row instead of keeping it as history.
		Center.longPress(list, 1, 1);
		assertEquals("gone", folderOf(b));
	}

	private double position(long id) {
		Cursor c = mCr.query(ContentUris.withAppendedId(BrowserHistoryDataProvider.HISTORY_URI, id),
				new String[] { "position" }, null, null, null);
		c.moveToFirst();
		double p = c.getDouble(0);
		c.close();
		return p;
	}

	@Test
	public void positions() throws Exception {
		launch();
		long a = bookmark("a", null), b = bookmark("b", null), c = bookmark("c", null);
		ActivityController<Activity> fav = center(0);
		ListView list = (ListView) fav.get().findViewById(R.id.ListViewFolder);
		// Newest first: c was added last and has the largest timestamp position.
		assertEquals(asList("Quick launch", "c", "b", "a"), Center.rows(list));
		Center.drag(list, 3, 1);
		assertEquals(asList("Quick launch", "a", "c", "b"), Center.rows(list));
		// The drag only reorders the list; the stored positions keep their timestamp order until
		// the activity pauses.
		assertEquals(position(c) > position(a), true);
		fav.pause();
		AppStart.settle();
		// Pausing renumbers the three root bookmarks downward from 99 in display order.
		assertEquals(asList(99.0, 98.0, 97.0), asList(position(a), position(c), position(b)));
		BookmarkFolder.addBookmarkFolder(null, mCr, "Later");
		AppStart.settle();
		assertEquals(asList("Quick launch", "Later", "a", "c", "b"), Center.rows(list));
		long d = bookmark("d", null);
		AppStart.settle();
		// d's position is a fresh millisecond timestamp, far above 99, so it lands on top of the
		// bookmarks.
		assertEquals(asList("Quick launch", "Later", "d", "a", "c", "b"), Center.rows(list));
		shadowOf(list).performItemClick(0);
		AppStart.settle();
		// Entering Quick launch shows its built-in sites, with Twitter as row 3.
		assertEquals("Twitter", Center.rows(list).get(3));
		Center.drag(list, 3, 0);
		fav.get().findViewById(R.id.LinearLayoutBookmarkBackView).performClick();
		AppStart.settle();
		// After Twitter is dragged to the top and the screen goes back, Twitter holds 100 and
		// Facebook 97.
		assertEquals(asList(100.0, 97.0), asList(position(id("http://twitter.com/")), position(id("http://facebook.com"))));
		// The root bookmark d still holds its millisecond timestamp, so saving the folder's order
		// did not renumber it.
		assertEquals(true, position(d) > 1e12);
		// a folder placed next to a bookmark keeps the millisecond of its position
		int later = BookmarkFolder.getFolderIdByTitle(mCr, "Later");
		BookmarkFolder.updatePositionById(null, later, mCr, position(d) + 1);
		Cursor f = mCr.query(BrowserHistoryDataProvider.FOLDER_URI, new String[] { "position" }, "_id = " + later, null, null);
		f.moveToFirst();
		// A delta of 0: the folder row must return exactly the millisecond-sized value that was
		// written.
		assertEquals(position(d) + 1, f.getDouble(0), 0);
		f.close();
	}

	@Test
	public void importParsing() throws Exception {
		launch();
		BrowserBookmarksAdapter.updateVisitedHistory(mBrowser, mCr, "http://y.example/", "Y", true, 0);
		// A 2x2 PNG encoded as Base64 becomes the entry's data: URI icon, so a favicon blob can be
		// checked afterwards.
		String icon = Base64.encodeToString(Bookmarks.bitmapToBytes(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)), Base64.NO_WRAP);
		File f = new File(mBrowser.getCacheDir(), "in.html");
		FileWriter w = new FileWriter(f);
		// The file covers entities in a folder title, an href and link text, a bookmark nested in
		// an H3 folder, a bookmark whose similar url was visited, and a BOOKMARK=0 history entry.
		w.write("<DT><H3 ADD_DATE=\"1\">Tech &amp; News</H3>\n<DL><p>\n"
				+ "<DT><A HREF=\"http://x.example/?a=1&amp;b=2\" ADD_DATE=\"1\" BOOKMARK=\"1\" VISITS=\"4\" POSITION=\"5.0\" DATE=\"1000\" MODE=\"0\" ICON=\"data:image/png;base64,"
				+ icon + "\">X &lt;1&gt; &amp; more</A>\n</DL><p>\n"
				+ "<DT><A HREF=\"http://www.y.example/\" BOOKMARK=\"1\" VISITS=\"0\" POSITION=\"3.0\" DATE=\"2000\" MODE=\"0\">Y two words</A>\n"
				+ "<DT><A HREF=\"http://h.example/\" BOOKMARK=\"0\" VISITS=\"7\" DATE=\"3000\" MODE=\"0\">H</A>\n");
		w.close();
		// Importing twice must not duplicate rows: the count below expects exactly three.
		for (int run = 0; run < 2; run++)
			assertEquals(true, ImportExportBookmarks.importBookmarkHistory(mBrowser, f.getPath()));
		Cursor c = mCr.query(BrowserHistoryDataProvider.HISTORY_URI,
				new String[] { "url", "title", "bookmark", "folder_id", "visits", "favicon" }, "url LIKE '%x.example%' OR url LIKE '%y.example%' OR url LIKE '%h.example%'", null, "url");
		assertEquals(3, c.getCount());
		c.moveToFirst();
		assertEquals(asList("http://h.example/", "H", "0", null), asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
		c.moveToNext();
		// The visited y.example row now carries the imported www spelling and title rather than a
		// second row.
		assertEquals(asList("http://www.y.example/", "Y two words", "1", null), asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
		assertEquals("1", c.getString(4)); // the visited row keeps its visit
		c.moveToNext();
		// The nested entry gets the folder created from the decoded title "Tech & News", and the
		// file's VISITS value of 4.
		assertEquals(asList("http://x.example/?a=1&b=2", "X <1> & more", "1", folderId("Tech & News"), "4"),
				asList(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
		assertNotNull(c.getBlob(5));
		c.close();
		// A missing file makes the import return false.
		assertEquals(false, ImportExportBookmarks.importBookmarkHistory(mBrowser, new File(f.getParent(), "none.html").getPath()));
	}

	@Test
	public void historyDaysAndClearing() throws Exception {
		launch();
		String a = AppStart.server.url("/a"), b = AppStart.server.url("/b"), old = AppStart.server.url("/old");
		Center.visit(mBrowser, old);
		Center.visit(mBrowser, b);
		Center.visit(mBrowser, a);
		// Milliseconds in one day.
		long day = 24 * 3600 * 1000L;
		ContentValues v = new ContentValues();
		v.put("date", System.currentTimeMillis() - day);
		// Every row with exactly three visits is moved back one day.
		mCr.update(BrowserHistoryDataProvider.HISTORY_URI, v, "visits = 3", null);
		v.put("date", System.currentTimeMillis() - 20 * day);
		mCr.update(BrowserHistoryDataProvider.HISTORY_URI, v, "url = ?", new String[] { old });
		v.clear();
		v.put("mode", 1);
		// a gets mode 1, which the intent that opens it must carry later.
		mCr.update(BrowserHistoryDataProvider.HISTORY_URI, v, "url = ?", new String[] { a });
		Bookmarks.addBookmark(mBrowser, mCr, b, "B", null, null, false, 0);
		ActivityController<Activity> history = center(2);
		ExpandableListView days = (ExpandableListView) history.get().findViewById(android.R.id.list);
		DateSorter sorter = new DateSorter(mBrowser);
		ExpandableListAdapter groups = days.getExpandableListAdapter();
		// Three day groups holding 2, 4 and 1 rows.
		assertEquals(asList(3, 2, 4, 1), asList(groups.getGroupCount(), groups.getChildrenCount(0), groups.getChildrenCount(1), groups.getChildrenCount(2)));
		// Today's group lists a, then b under its bookmark title B.
		assertEquals(asList(sorter.getLabel(0), a, "B", sorter.getLabel(1)), Center.rows(days).subList(0, 4));
		// Twenty days back falls into DateSorter bucket 3, which is where old sits.
		assertEquals(3, sorter.getIndex(System.currentTimeMillis() - 20 * day));
		BrowserBookmarksAdapter.updateVisitedHistory(mBrowser, mCr, "http://late.example/", "Late", true, 0);
		AppStart.settle();
		// A new visit goes to the top of today's group.
		assertEquals(asList(sorter.getLabel(0), "Late", a, "B", sorter.getLabel(1)), Center.rows(days).subList(0, 5));
		// Flat position 2 is a's row (after the today label and Late), and opening it passes mode
		// 1.
		shadowOf(days).performItemClick(2);
		Intent open = shadowOf(history.get()).getNextStartedActivity();
		assertEquals(1, open.getIntExtra("mode", -1));

		ActivityController<Activity> most = center(1);
		ListView sites = (ListView) most.get().findViewById(R.id.ListViewWebsites);
		shadowOf(sites).performItemClick(0);
		open = shadowOf(most.get()).getNextStartedActivity();
		// The id extra equals the bookmark id of the opened url, which is -1 when the url is not
		// bookmarked.
		assertEquals(Bookmarks.getBookmarkIdFromUrl(null, mCr, open.getDataString()), open.getLongExtra("id", -1));
		most = center(1);
		sites = (ListView) most.get().findViewById(R.id.ListViewWebsites);
		int count = sites.getCount();
		most.get().findViewById(R.id.LinearLayoutBookmarkClearHistory).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppStart.settle();
		// Cancelling the dialog leaves all 8 rows.
		assertEquals(asList(8, 8), asList(count, sites.getCount()));
		most.get().findViewById(R.id.LinearLayoutBookmarkClearHistory).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.settle();
		assertEquals(0, sites.getCount());
		// Clearing deletes the unbookmarked rows of a and old, while b stays a bookmark.
		assertEquals(asList(-1L, -1L, true), asList(id(a), id(old), Bookmarks.isBookmarkByUrl(mBrowser, mCr, b)));
		Center.visit(mBrowser, a);
		// A fresh visit to a is the only row in the emptied list.
		assertEquals(1, center(1).get().<ListView>findViewById(R.id.ListViewWebsites).getCount());
	}

	private long id(String url) {
		Cursor c = mCr.query(BrowserHistoryDataProvider.HISTORY_URI, new String[] { "_id" }, "url = ?", new String[] { url }, null);
		// -1 when no row has exactly this url.
		long id = c.moveToFirst() ? c.getLong(0) : -1;
		c.close();
		return id;
	}
}
