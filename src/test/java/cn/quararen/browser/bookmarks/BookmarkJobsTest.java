/*
 * Runs the bookmark centre end to end from a real app launch: adding, editing, renaming, deleting
 * and shortcutting favourites, sorting and dragging, the most-visited and history tabs, HTML
 * export and import, and editing and deleting a home-grid thumbnail. Each test starts with
 * AppStart.launch, drives views through the Center helpers, and checks both the rows shown and the
 * store as read back through Bookmarks. Screens started for a result run through forResult, which
 * stops the favourites tab, runs the screen, then restarts the tab and delivers the result in the
 * order Android uses. AppStart.settle follows each step whose effect arrives later.
 */
package cn.quararen.browser.bookmarks;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.controller.BookmarkFolder;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.ThumbnailStorageManager;
import cn.quararen.browser.ui.BookmarkCenter;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.util.QuararenConstants;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** J12, J13, J14 and J10's thumbnail edit and delete, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BookmarkJobsTest {
	private QuaraRenBrowserActivity mBrowser;
	/**
	 * The favourites tab's own controller, so tests can pause, restart and deliver results to it.
	 */
	private ActivityController<Activity> mFav;
	/**
	 * The folder list shows one level at a time, so its rows change whenever a folder is opened or
	 * left.
	 */
	private ListView mList;

	/** Menu Favourites: the bookmark centre on its favourites tab. */
	private void favourites() throws Exception {
		// Every call launches a fresh app, so mBrowser is replaced too.
		mBrowser = AppStart.launch();
		Center.menu(mBrowser, R.id.item_first);
		mFav = Center.tab(Center.<BookmarkCenter>next(mBrowser));
		// The list is looked up once and kept; later asserts read the same view after it has been
		// refreshed.
		mList = (ListView) mFav.get().findViewById(R.id.ListViewFolder);
	}

	/**
	 * Opens the control bar at the bottom of the tab and picks its item at that index; as the
	 * tests use it, 0 toggles sorting, 1 makes a folder, 2 a bookmark, 3 imports and 4 exports.
	 */
	private void control(int item) throws Exception {
		mFav.get().findViewById(R.id.LinearLayoutBookmarkControlView).performClick();
		Center.pick(item);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Presses OK and returns the error now set on the field, or null when no error was set.
	 */
	private static CharSequence ok(Activity a, int field) {
		a.findViewById(R.id.OK).performClick();
		return ((EditText) a.findViewById(field)).getError();
	}

	/** Runs the screen that the favourites tab starts for a result, and hands the result back. */
	private Activity forResult(Action action) throws Exception {
		Intent i = shadowOf(mFav.get()).getNextStartedActivityForResult().intent;
		mFav.pause().stop();
		Activity a = Center.start(i).get();
		action.run(a);
		mFav.restart().start();
		shadowOf(mFav.get()).receiveResult(i, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		mFav.resume();
		AppStart.settle();
		return a;
	}

	interface Action {
		void run(Activity a) throws Exception;
	}

	@Test
	public void favouritesAddFolderAndBookmarkThenOpenIt() throws Exception {
		favourites();
		// A fresh install shows only the system folder Quick launch.
		assertEquals(asList("Quick launch"), Center.rows(mList));
		control(1);
		forResult(a -> {
			// OK on an empty name keeps the screen open and sets this error.
			assertEquals("The bookmark needs a name.", ok(a, R.id.add_bookmark_title).toString());
			// A padded name; the row later shows "News", so surrounding spaces are trimmed.
			type(a, R.id.add_bookmark_title, " News ");
			a.findViewById(R.id.OK).performClick();
			assertTrue(a.isFinishing());
		});
		assertEquals(asList("Quick launch", "News"), Center.rows(mList));
		control(2);
		// This screen is not run through forResult; the tab shows the new row after settle.
		Activity add = Center.next(mFav.get());
		type(add, R.id.add_bookmark_title, "Example");
		// Once a title is present, the error moves on to the empty address field.
		assertEquals("The bookmark needs an address.", ok(add, R.id.add_bookmark_address).toString());
		type(add, R.id.add_bookmark_address, "example.com");
		Spinner folders = (Spinner) add.findViewById(R.id.add_bookmark_folderpicker);
		// Index 2 of the folder picker is the user folder News; index 1 is Quick launch, as
		// folderMoves in BookmarkRulesTest shows.
		assertEquals("News", folders.getItemAtPosition(2));
		folders.setSelection(2);
		add.findViewById(R.id.OK).performClick();
		assertTrue(add.isFinishing());
		AppStart.settle();
		// The bookmark went into News, so the top level still shows only the two folders.
		assertEquals(asList("Quick launch", "News"), Center.rows(mList));
		shadowOf(mList).performItemClick(1);
		AppStart.settle();
		assertEquals(asList("Example"), Center.rows(mList));
		shadowOf(mList).performItemClick(0);
		Intent open = shadowOf(mFav.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://example.com/", open.getDataString());
		assertEquals(0, open.getIntExtra("mode", -1));
		// The open intent carries mode 0 and the id of the stored row, and the tab finishes once
		// it has opened the page.
		assertEquals(Bookmarks.getBookmarkIdFromUrl(null, mBrowser.getContentResolver(), "http://example.com/"), open.getLongExtra("id", -1));
		assertTrue(mFav.get().isFinishing());
	}

	@Test
	public void favouritesEditRenameShortcutDelete() throws Exception {
		favourites();
		ContentResolver cr = mBrowser.getContentResolver();
		BookmarkFolder.addBookmarkFolder(null, cr, "News");
		Bookmarks.addBookmark(mBrowser, cr, "http://a.example/", "A", null, null, false, 0);
		AppStart.settle();
		assertEquals(asList("Quick launch", "News", "A"), Center.rows(mList));
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		mList.getChildAt(0).performLongClick();
		// Long-pressing Quick launch opens no new dialog: the latest alert dialog is still the one
		// seen before.
		assertEquals(shown, ShadowAlertDialog.getLatestAlertDialog());
		Center.longPress(mList, 2, 0);
		// Context item 0 is Edit. Renaming and choosing picker index 2 (News) moves the bookmark
		// out of the top level.
		forResult(a -> {
			type(a, R.id.add_bookmark_title, "A site");
			((Spinner) a.findViewById(R.id.add_bookmark_folderpicker)).setSelection(2);
			a.findViewById(R.id.OK).performClick();
		});
		assertEquals(asList("Quick launch", "News"), Center.rows(mList));
		Center.longPress(mList, 1, 0);
		forResult(a -> {
			type(a, R.id.edit_bookmark_title, "Quick launch");
			// A folder cannot be renamed to any existing folder's name, including the system
			// folder's.
			assertEquals("A folder with this name already exists.", ok(a, R.id.edit_bookmark_title).toString());
			type(a, R.id.edit_bookmark_title, "Daily");
			a.findViewById(R.id.OK).performClick();
		});
		assertEquals(asList("Quick launch", "Daily"), Center.rows(mList));
		shadowOf(mList).performItemClick(1);
		AppStart.settle();
		assertEquals(asList("A site"), Center.rows(mList));
		// Context item 2 on a bookmark sends the launcher's install-shortcut broadcast with the
		// title as name and the url in the inner intent.
		Center.longPress(mList, 0, 2);
		Intent shortcut = shadowOf(mBrowser.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals("A site", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("http://a.example/", ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
		// Context item 1 deletes the bookmark outright: the folder is left empty and no id is
		// found for its url.
		Center.longPress(mList, 0, 1);
		assertEquals(new ArrayList<String>(), Center.rows(mList));
		assertEquals(-1, Bookmarks.getBookmarkIdFromUrl(null, cr, "http://a.example/"));
		mFav.get().findViewById(R.id.LinearLayoutBookmarkBackView).performClick();
		AppStart.settle();
		// Back at the top level, row 1 is the now empty Daily folder; item 1 deletes it and shows
		// a toast.
		Center.longPress(mList, 1, 1);
		assertEquals("Folder deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("Quick launch"), Center.rows(mList));
	}

	/** Bookmarks made from the browser's star, newest on top. */
	private void bookmark(String... names) throws Exception {
		// The 2 ms sleep gives each bookmark a later creation time, so newest-first order is
		// fixed.
		for (String n : names) {
			Bookmarks.addBookmark(mBrowser, mBrowser.getContentResolver(), "http://" + n + ".example/", n, null, null, false, 0);
			Thread.sleep(2);
		}
		AppStart.settle();
	}

	@Test
	public void favouritesSortAndDrag() throws Exception {
		favourites();
		BookmarkFolder.addBookmarkFolder(null, mBrowser.getContentResolver(), "News");
		bookmark("b", "a", "c");
		// Default order puts folders first and then bookmarks newest first, so b, a, c made in
		// that order show as c, a, b.
		assertEquals(asList("Quick launch", "News", "c", "a", "b"), Center.rows(mList));
		control(0);
		// Sorted mode orders folders and bookmarks each by name.
		assertEquals(asList("News", "Quick launch", "a", "b", "c"), Center.rows(mList));
		// 8 is View.GONE: in sorted mode the row's second image is hidden.
		assertEquals(8, mList.getChildAt(2).findViewById(R.id.ImageViewFolderItem2).getVisibility());
		// Dragging while sorted changes nothing.
		Center.drag(mList, 4, 2);
		assertEquals(asList("News", "Quick launch", "a", "b", "c"), Center.rows(mList));
		control(0);
		// A second control(0) leaves sorted mode, back to c, a, b; dragging row 4 (b) to row 2
		// then gives b, c, a.
		Center.drag(mList, 4, 2);
		assertEquals(asList("Quick launch", "News", "b", "c", "a"), Center.rows(mList));
		// Dropping row 3 (c) on row 1 (News) moves c into that folder instead of reordering it.
		Center.drag(mList, 3, 1);
		assertEquals(asList("Quick launch", "News", "b", "a"), Center.rows(mList));
		// The tab is destroyed and opened again from a new launch, showing the order was stored
		// and not only displayed.
		mFav.pause().stop().destroy();
		AppStart.settle();
		favourites();
		assertEquals(asList("Quick launch", "News", "b", "a"), Center.rows(mList));
		// A tap 10 px inside row 1 (News); idleFor runs work due within a second, after which the
		// folder's content, c, is shown.
		float y = mList.getChildAt(1).getTop() + 10;
		Center.touch(mList, MotionEvent.ACTION_DOWN, 20, y);
		Center.touch(mList, MotionEvent.ACTION_UP, 20, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(asList("c"), Center.rows(mList));
	}

	@Test
	public void mostVisitedAndHistory() throws Exception {
		mBrowser = AppStart.launch();
		// Urls served by the AppStart server, so the visits load real pages.
		String a = AppStart.server.url("/a"), b = AppStart.server.url("/b");
		Center.visit(mBrowser, a);
		Center.visit(mBrowser, b);
		// a is visited last, so it leads today's history ahead of b.
		Center.visit(mBrowser, a);
		// item_second shows the home page; tile 2 there opens the centre on its history tab, index
		// 2.
		Center.menu(mBrowser, R.id.item_second);
		GridView tiles = (GridView) mBrowser.findViewById(R.id.homepage_accesspoint);
		tiles.performItemClick(tiles.getChildAt(2), 2, 2);
		BookmarkCenter center = Center.next(mBrowser);
		assertEquals(2, center.getTabHost().getCurrentTab());
		Activity history = Center.tab(center).get();
		ExpandableListView days = (ExpandableListView) history.findViewById(android.R.id.list);
		AppStart.settle();
		// Today's group lists a then b, and after it comes a Top sites group holding the preset
		// sites.
		assertEquals(asList("Today", a, b, "Top sites", "Google", "Facebook"), Center.rows(days).subList(0, 6));
		// The star on row 2 (b) toggles its bookmark: the first click adds it and switches the
		// icon to add_bookmark_2, and the second click removes it.
		days.getChildAt(2).findViewById(R.id.ImageViewFolderItem2).performClick();
		AppStart.settle();
		assertEquals(R.drawable.add_bookmark_2, shadowOf(((android.widget.ImageView) days.getChildAt(2).findViewById(R.id.ImageViewFolderItem2)).getDrawable()).getCreatedFromResId());
		assertTrue(Bookmarks.isBookmarkByUrl(mBrowser, mBrowser.getContentResolver(), b));
		days.getChildAt(2).findViewById(R.id.ImageViewFolderItem2).performClick();
		AppStart.settle();
		assertFalse(Bookmarks.isBookmarkByUrl(mBrowser, mBrowser.getContentResolver(), b));
		shadowOf(days).performItemClick(1);
		Intent open = shadowOf(history).getNextStartedActivity();
		// Row 1 is a; opening it passes mode 0 and a positive row id.
		assertEquals(a, open.getDataString());
		assertEquals(0, open.getIntExtra("mode", -1));
		assertTrue(open.getLongExtra("id", 0) > 0);

		center.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		ActivityController<Activity> most = Center.tab(center);
		ListView sites = (ListView) most.get().findViewById(R.id.ListViewWebsites);
		AppStart.settle();
		// The most-visited tab lists the preset Top sites first, then the visited pages a and b.
		assertEquals(asList("Top sites", "Google", "Facebook", "Twitter", a, b), Center.rows(sites));
		// Row 4 is a; its star bookmarks it.
		sites.getChildAt(4).findViewById(R.id.ImageViewFolderItem2).performClick();
		AppStart.settle();
		assertTrue(Bookmarks.isBookmarkByUrl(mBrowser, mBrowser.getContentResolver(), a));
		most.get().findViewById(R.id.LinearLayoutBookmarkClearHistory).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Clear all the records?", shadowOf(confirm).getMessage().toString());
		// Confirming empties both lists. a survives as a bookmark, while b, no longer bookmarked,
		// has no row left at all.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.settle();
		assertEquals(new ArrayList<String>(), Center.rows(sites));
		assertEquals(new ArrayList<String>(), Center.rows(days));
		assertTrue(Bookmarks.isBookmarkByUrl(mBrowser, mBrowser.getContentResolver(), a));
		assertEquals(-1, Bookmarks.getBookmarkIdFromUrl(null, mBrowser.getContentResolver(), b));
	}

	private ListView picker() {
		// The file list inside the latest alert dialog, used by the import picker.
		return (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.folders);
	}

	private static void positive() throws Exception {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppStart.settle();
	}

	@Test
	public void exportAndImportBookmarks() throws Exception {
		favourites();
		ContentResolver cr = mBrowser.getContentResolver();
		BookmarkFolder.addBookmarkFolder(null, cr, "News");
		// a, b and c are made newest last, and then a is moved into News so the backup holds a
		// folder with a bookmark inside it.
		bookmark("a", "b", "c");
		Bookmarks.updateFolderIdById(mBrowser, Bookmarks.getBookmarkIdFromUrl(null, cr, "http://a.example/"), cr,
				BookmarkFolder.getFolderIdByTitle(cr, "News"));
		AppStart.settle();
		control(4);
		// The export dialog shows the backup folder without its trailing slash.
		assertEquals(QuararenConstants.BACKUP_PATH, ((TextView) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.current_folder)).getText() + "/");
		positive();
		File dir = new File(QuararenConstants.BACKUP_PATH);
		assertTrue(new File(dir, "quararen_backup.html").exists());
		// A non-HTML file, used to check that the import picker leaves it out.
		new File(dir, "notes.txt").createNewFile();
		// Deletes c, then b (now row 2), then the News folder; deleting a folder keeps its
		// bookmark, so a returns to the top level.
		Center.longPress(mList, 2, 1);
		Center.longPress(mList, 2, 1);
		Center.longPress(mList, 1, 1);
		assertEquals(asList("Quick launch", "a"), Center.rows(mList));
		control(3);
		List<String> files = new ArrayList<String>();
		for (int i = 0; i < picker().getCount(); i++) files.add(((File) picker().getItemAtPosition(i)).getName());
		assertFalse(files.contains("notes.txt"));
		assertTrue(files.contains("quararen_backup.html"));
		// OK with no file picked only shows a toast.
		positive();
		assertEquals("Select a file to import", ShadowToast.getTextOfLatestToast());
		shadowOf(picker()).performItemClick(files.indexOf("quararen_backup.html"));
		positive();
		// The extra sleep gives other threads more time before settle pumps the looper.
		Thread.sleep(500);
		AppStart.settle();
		assertEquals("Bookmarks imported", ShadowToast.getTextOfLatestToast());
		// in the order that they were made, newest first
		assertEquals(asList("Quick launch", "News", "c", "b"), Center.rows(mList));
		// Import matched a by its url and put it back into News, so a no longer shows at the top
		// level.
		shadowOf(mList).performItemClick(1);
		AppStart.settle();
		assertEquals(asList("a"), Center.rows(mList));
	}

	@Test
	public void homeThumbnailEditAndDelete() throws Exception {
		mBrowser = AppStart.launch();
		ContentResolver cr = mBrowser.getContentResolver();
		long id = Bookmarks.addBookmark(mBrowser, cr, "http://mine.example/", "Mine",
				Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), null, false, 0);
		// Putting the bookmark into the Quick launch folder makes it a home-grid tile once
		// thumbnails are synced.
		Bookmarks.updateFolderIdById(mBrowser, id, cr, BrowserHistoryDataProvider.getOneClickSystemFolderId(cr));
		ThumbnailStorageManager.syncThumbnailStorage(mBrowser, false);
		AppStart.settle();
		GridView grid = (GridView) mBrowser.findViewById(R.id.homepage_barcon_grid);
		assertEquals("Mine", ((TextView) grid.getChildAt(0).findViewById(R.id.barcon_text)).getText().toString());
		Center.longPress(grid, 0, 0);
		Activity edit = Center.next(mBrowser);
		// The folder spinner is GONE (8) when editing from the home grid.
		assertEquals(8, edit.findViewById(R.id.foldernames_spinner).getVisibility());
		type(edit, R.id.add_bookmark_title, "My site");
		edit.findViewById(R.id.OK).performClick();
		assertTrue(edit.isFinishing());
		AppStart.settle();
		assertEquals("My site", ((TextView) grid.getChildAt(0).findViewById(R.id.barcon_text)).getText().toString());
		// Editing keeps the same row id for the url.
		assertEquals(id, Bookmarks.getBookmarkIdFromUrl(null, cr, "http://mine.example/"));
		// Context item 1 on tile 1 removes that bookmark; afterwards the grid shows My site and
		// the preset tiles.
		Center.longPress(grid, 1, 1);
		assertEquals("Removed from bookmarks", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("My site", "Google", "Facebook", "Twitter"), texts(grid));
	}

	/**
	 * Only labels that are shown are collected, so tiles whose text is hidden are not counted.
	 */
	private static List<String> texts(GridView grid) {
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView t = (TextView) grid.getChildAt(i).findViewById(R.id.barcon_text);
			if (t.isShown()) r.add(t.getText().toString());
		}
		return r;
	}
}
