/*
 * Runs downloads end to end under Robolectric. A download starts through the tab's
 * DownloadListener or the page context menu, and the local test server streams the body. The test
 * then polls the provider row for that url until its status reaches the expected value, and checks
 * the saved file, notifications, dialogs and toasts. The download centre and settings are reached
 * through main-menu items, with each tab's page built from its intent and its list laid out before
 * rows are clicked. Every test gets a fresh browser and download service in launch. sFrom, shared
 * with the server's handler threads, records where each request started, so resumes can be
 * checked.
 */
package cn.quararen.browser.downloads;

import static cn.quararen.browser.media.Media.dialog;
import static cn.quararen.browser.media.Media.network;
import static cn.quararen.browser.media.Media.pick;
import static cn.quararen.browser.media.Media.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.NavigationHomeController;
import cn.quararen.browser.media.Media;
import cn.quararen.browser.ui.DownloadHomeTabActivity;
import cn.quararen.browser.ui.MenuView;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebView;
import cn.quararen.common2.downloadmanager.AppSettings;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** J21 and J22: downloads from pages and links through the provider and the service, and the download centre. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.Engine.class)
public class DownloadTest {
	/** The web engine's part of the link menu: it puts the focused link's url in the message and sends it. */
	@Implements(WebView.class)
	public static class Engine extends ShadowWebView {
		/**
		 * The url comes from the hit test result the test sets with setHitTestResult, so the link
		 * the menu acts on is exactly the one given there. sendToTarget hands the message to the
		 * handler that asked for the href.
		 */
		@Implementation
		protected void requestFocusNodeHref(Message msg) {
			msg.getData().putString("url", getHitTestResult().getExtra());
			msg.sendToTarget();
		}
	}

	/** The first byte asked for by each request for a file, in order. */
	private static final List<Integer> sFrom = new CopyOnWriteArrayList<Integer>();
	/**
	 * mBrowser and mWeb are replaced in every launch, so helpers always act on the current test's
	 * browser and its first tab's view.
	 */
	private final Application mApp = RuntimeEnvironment.getApplication();
	private QuaraRenBrowserActivity mBrowser;
	private QuaraRenWebView mWeb;

	@Before
	public void launch() throws Exception {
		// The browser is launched before the service is started, and sFrom is emptied last. A
		// CopyOnWriteArrayList lets server threads append while the test reads it.
		mBrowser = AppStart.launch();
		mWeb = mBrowser.getTabController().getCurrentTab().getWebView();
		Media.startDownloadService();
		sFrom.clear();
	}

	@Test
	public void pageDownloadAndSavedLinkEndInDownloadFolder() throws Exception {
		// Three sizes and three start paths: a direct download, a saved link and a saved image.
		byte[] pdf = bytes(30000), zip = bytes(9000), png = bytes(700);
		String a = serve("/files/report.pdf", pdf, 0), b = serve("/files/photos.zip", zip, 0), c = serve("/files/logo.png", png, 0);
		// The Content-Disposition filename contains a space and differs from the url's last
		// segment, so the saved name "Q3 summary.pdf" shows that the header wins over the path.
		shadowOf(mWeb).getDownloadListener().onDownloadStart(a, "TestAgent", "attachment; filename=\"Q3 summary.pdf\"", "application/pdf", pdf.length);
		String page = AppStart.server.url("/files/index.html");
		mBrowser.getTabController().getCurrentTab().doNavigation(page);
		// The page is navigated to and finished before the context menus, so the link and image
		// menus are shown for a loaded page.
		shadowOf(mWeb).getWebViewClient().onPageFinished(mWeb, page);
		shadowOf(mWeb).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, b));
		mWeb.showContextMenu(); // the engine's answer to a long press on the link
		pick(R.string.contextmenu_savelink);
		shadowOf(mWeb).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, c));
		mWeb.showContextMenu();
		pick(R.string.contextmenu_download_image);
		waitUntil(() -> status(a) == 200 && status(b) == 200 && status(c) == 200);
		assertArrayEquals(pdf, Files.readAllBytes(saved("Q3 summary.pdf").toPath()));
		assertArrayEquals(zip, Files.readAllBytes(saved("photos.zip").toPath()));
		assertArrayEquals(png, Files.readAllBytes(saved("logo.png").toPath()));
		assertEquals("TestAgent", row(a).getAsString("useragent"));
		// The completed notification is keyed by the row's _id.
		Notification done = shadowOf(notifications()).getNotification(row(a).getAsInteger("_id"));
		assertEquals("Q3 summary.pdf", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(mApp.getString(R.string.notification_download_complete), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Id 0 holds the running-progress notification (read in
		// downloadCentreFromMenuAndHomeGrid), so nothing remains under it once all three have
		// finished.
		assertNull(shadowOf(notifications()).getNotification(0));
	}

	@Test
	public void downloadCentreFromMenuAndHomeGrid() throws Exception {
		// The slow body is 400000 bytes in 4 KB pieces with 40 ms apart, about 98 pieces or
		// roughly 4 s. That is long enough for the test to catch it still running.
		String done = serve("/c/notes.txt", bytes(2000), 0), slow = serve("/c/movie.mp4", bytes(400000), 40);
		download(done);
		waitUntil(() -> status(done) == 200);
		download(slow);
		// The wait also requires some bytes on the row, so the progress notification read next has
		// a percentage to show.
		waitUntil(() -> status(slow) == 192 && row(slow).getAsLong("current_bytes") > 0);

		// Applying the RemoteViews inflates the notification's layout, so its texts can be read
		// like ordinary views.
		View bar = shadowOf(notifications()).getNotification(0).contentView.apply(mApp, null);
		assertEquals("movie.mp4", text(bar, R.id.statusbar_downloader_title));
		assertTrue(text(bar, R.id.statusbar_downloader_progress_text).matches("\\d+%"));
		GridView grid = mBrowser.findViewById(R.id.homepage_accesspoint);
		grid.performItemClick(null, NavigationHomeController.HOMEPAGE_ACCESS_POINT_DOWNLOAD_CENTER, 0);
		// Reading the start pops it, so the menu call below reads the intent the menu itself
		// recorded.
		assertEquals(DownloadHomeTabActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		DownloadHomeTabActivity home = menu(R.id.item_fifth);
		// With a download running, the centre opens on tab 0. Compare
		// noSdCardThenFailingAddressThenRetry, where nothing runs and it opens on tab 1.
		assertEquals(0, home.getTabHost().getCurrentTab());
		ListView running = list(tab(home, 0));
		assertEquals(1, running.getChildCount());
		assertTrue(text(running.getChildAt(0), R.id.download_task_item_status_info).matches("Downloading \\d+% \\(.*/.*\\).*"));
		assertEquals("Pause", text(running.getChildAt(0), R.id.download_task_item_action_text));

		ListView completed = list(tab(home, 1));
		assertEquals("notes.txt", text(completed.getChildAt(0), R.id.download_task_item_title));
		assertEquals("127.0.0.1:" + AppStart.server.port(), text(completed.getChildAt(0), R.id.download_task_item_weburl_domain));
		assertTrue(text(completed.getChildAt(0), R.id.download_task_item_result).contains("Completed"));
		// Clicking a completed row starts a VIEW intent for the saved file, with a type taken from
		// the .txt name.
		completed.performItemClick(completed.getChildAt(0), 0, 0);
		Intent view = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(saved("notes.txt").getPath(), view.getData().getPath());
		assertEquals("text/plain", view.getType());
		// The slow download is still running, so it is paused before the test ends.
		stopAll(running);
	}

	@Test
	public void noSdCardThenFailingAddressThenRetry() throws Exception {
		String url = AppStart.server.url("/late/data.bin");
		// Removed storage is refused with a dialog naming the file. Shared storage gets the busy
		// message. Neither case creates a provider row, as checked below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		download(url);
		assertTrue(message().contains("data.bin"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		download(url);
		assertEquals(mApp.getString(R.string.download_sdcard_busy_dlg_msg), message());
		assertNull(row(url));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		download(url);
		// No route exists yet for this path, and the test waits for the row to end at 404 with no
		// file written.
		waitUntil(() -> status(url) == 404);
		assertFalse(saved("data.bin").exists());
		DownloadHomeTabActivity home = menu(R.id.item_fifth);
		assertEquals(1, home.getTabHost().getCurrentTab()); // nothing running
		ListView completed = list(tab(home, 1));
		assertEquals("Failed", text(completed.getChildAt(0), R.id.download_task_item_result));
		assertEquals(View.VISIBLE, completed.getChildAt(0).findViewById(R.id.download_task_fail_error_indicator).getVisibility());

		byte[] data = bytes(5000);
		// Registering the route only now makes the retry below succeed on the same url.
		serve("/late/data.bin", data, 0);
		completed.getChildAt(0).performLongClick();
		pick(R.string.download_retry_task);
		assertEquals(mApp.getString(R.string.download_retry_task_success), ShadowToast.getTextOfLatestToast());
		waitUntil(() -> status(url) == 200);
		assertArrayEquals(data, Files.readAllBytes(saved("data.bin").toPath()));
		// Retry reuses the failed row instead of adding one, so the completed list still holds a
		// single row.
		refresh(completed);
		assertEquals(1, completed.getChildCount());
		assertTrue(text(completed.getChildAt(0), R.id.download_task_item_result).contains("Completed"));
	}

	@Test
	public void pausedRowResumesFromItsBytes() throws Exception {
		byte[] body = bytes(200000);
		// 200000 bytes with 60 ms per 4 KB piece is 49 pieces, about 3 s, which leaves time to
		// pause midway.
		String url = serve("/p/big.iso", body, 60);
		download(url);
		waitUntil(() -> status(url) == 192);
		ListView running = list(centreTab(0));
		// The row's action button toggles: this click pauses the row, and the same click below
		// resumes it.
		running.getChildAt(0).findViewById(R.id.download_task_item_action).performClick();
		waitUntil(() -> status(url) == 193);
		// current_bytes is read after the status changes, so it is the count the resume must start
		// from.
		long part = row(url).getAsLong("current_bytes");
		assertTrue(part > 0 && part < body.length);
		refresh(running);
		assertEquals("Paused", text(running.getChildAt(0), R.id.download_task_item_status_info));
		assertEquals("Start", text(running.getChildAt(0), R.id.download_task_item_action_text));

		running.getChildAt(0).findViewById(R.id.download_task_item_action).performClick();
		waitUntil(() -> status(url) == 200);
		// The second request's Range starts at exactly the paused byte count, and the server
		// answers it with 206. The byte-for-byte comparison then shows the rest was appended at
		// that point.
		assertEquals(List.of(0, (int) part), sFrom);
		assertArrayEquals(body, Files.readAllBytes(saved("big.iso").toPath()));
		refresh(running);
		// A finished row leaves the running tab, so after layout it has no children.
		assertEquals(0, running.getChildCount());
	}

	@Test
	public void pauseAllStartAllAndDeleteRunningTasks() throws Exception {
		// Both bodies send a 4 KB piece every 200 ms, so neither can finish during the test's
		// waits.
		String a = serve("/r/a.bin", bytes(200000), 200), b = serve("/r/b.bin", bytes(200000), 200);
		download(a);
		download(b);
		waitUntil(() -> status(a) == 192);
		ListView running = list(centreTab(0));
		TextView action = ((View) running.getParent()).findViewById(R.id.downloadtasks_action);
		assertEquals("Pause all", action.getText().toString());
		action.performClick();
		// a must reach 193; b is only required to have left 192, whatever it holds instead.
		waitUntil(() -> status(a) == 193 && status(b) != 192);
		refresh(running);
		assertEquals("Start all", action.getText().toString());
		action.performClick();
		waitUntil(() -> status(a) == 192);
		refresh(running);
		assertEquals("Pause all", action.getText().toString());

		// The partial file's path is taken before deletion, because the row that holds it
		// disappears.
		File partial = new File(row(a).getAsString("_data"));
		running.getChildAt(0).performLongClick();
		pick(R.string.download_delete_task);
		button(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> row(a) == null && !partial.exists());
		Activity page = (Activity) running.getContext();
		// Triggers the options-menu item with id 1 as a tap would. After the confirmation, the
		// list empties and b's row is gone too.
		page.getWindow().performPanelIdentifierAction(android.view.Window.FEATURE_OPTIONS_PANEL, 1, 0);
		button(DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> running.getAdapter().getCount() == 0);
		assertNull(row(b));
		// With no rows left, the pause/start-all button is disabled.
		assertFalse(action.isEnabled());
	}

	@Test
	public void completedTaskDeletedWithOrWithoutItsFile() throws Exception {
		String a = serve("/d/keep.txt", bytes(100), 0), b = serve("/d/gone.txt", bytes(100), 0);
		download(a);
		download(b);
		waitUntil(() -> status(a) == 200 && status(b) == 200);
		ListView completed = list(centreTab(1));
		// Completed rows are listed newest first, so index 1 is the download started first.
		completed.getChildAt(1).performLongClick(); // keep.txt, the older row
		pick(R.string.download_delete_task);
		// Confirming with the dialog left as shown removes the row and keeps the file. Both checks
		// run right after idling, without waiting.
		button(DialogInterface.BUTTON_POSITIVE);
		assertNull(row(a));
		assertTrue(saved("keep.txt").exists());
		refresh(completed);
		completed.getChildAt(0).performLongClick();
		pick(R.string.download_delete_task);
		// Clicking position 1 of the confirmation's list changes the choice, so this delete also
		// removes the file from disk.
		shadowOf(dialog().getListView()).performItemClick(1);
		button(DialogInterface.BUTTON_POSITIVE);
		assertNull(row(b));
		assertFalse(saved("gone.txt").exists());
		refresh(completed);
		assertEquals(0, completed.getChildCount());
	}

	@Test
	public void movedFileGoesToPickedFolder() throws Exception {
		byte[] song = bytes(3000);
		String a = serve("/m/song.mp3", song, 0), b = serve("/m/clip.mp3", bytes(10), 0);
		download(a);
		download(b);
		waitUntil(() -> status(a) == 200 && status(b) == 200);
		ListView completed = list(centreTab(1));
		completed.getChildAt(1).performLongClick();
		pick(R.string.download_move_file);
		AlertDialog picker = dialog();
		// The folder picker opens at the current storage directory.
		assertEquals(AppSettings.getStorageDir(), ((TextView) picker.findViewById(R.id.current_folder)).getText().toString());
		shadowOf((ListView) picker.findViewById(R.id.folders)).performItemClick(1); // new folder
		input("music");
		button(DialogInterface.BUTTON_POSITIVE);
		// The new-folder dialog is confirmed first, then the picker itself, which moves the file
		// into the folder just made.
		button(picker, DialogInterface.BUTTON_POSITIVE);
		File moved = new File(AppSettings.getStorageDir(), "music/song.mp3");
		assertArrayEquals(song, Files.readAllBytes(moved.toPath()));
		assertFalse(saved("song.mp3").exists());
		// The row's _data follows the file to its new path.
		assertEquals(moved.getPath(), row(a).getAsString("_data"));
		assertEquals(mApp.getString(R.string.download_move_file_succeeded), ShadowToast.getTextOfLatestToast());

		// clip.mp3 is deleted from disk before its move, so the move into music (now position 2 of
		// the picker) fails with the failure toast.
		saved("clip.mp3").delete();
		refresh(completed);
		completed.getChildAt(0).performLongClick();
		pick(R.string.download_move_file);
		shadowOf((ListView) dialog().findViewById(R.id.folders)).performItemClick(2); // music
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(mApp.getString(R.string.download_move_file_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsWaitForWifiWhenTheRuleIsOn() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		byte[] body = bytes(150000);
		String url = serve("/w/map.dat", body, 50);
		download(url);
		AppStart.settle();
		// On a mobile network the row stays at 190 and no request reaches the server, so sFrom is
		// still empty.
		assertEquals(190, status(url));
		assertTrue(sFrom.isEmpty());
		network(ConnectivityManager.TYPE_WIFI);
		waitUntil(() -> status(url) == 192 && row(url).getAsLong("current_bytes") > 0);
		network(ConnectivityManager.TYPE_MOBILE);
		waitUntil(() -> status(url) == 193);
		// Losing wifi mid-download pauses the row, and the toast reports one paused task.
		assertEquals(mApp.getString(R.string.download_info_count_paused_tasks_wifi_connected, 1), ShadowToast.getTextOfLatestToast());
		network(ConnectivityManager.TYPE_WIFI);
		waitUntil(() -> status(url) == 200);
		// The two requests together still produce the exact body, so the transfer resumed where it
		// stopped.
		assertArrayEquals(body, Files.readAllBytes(saved("map.dat").toPath()));
	}

	@Test
	public void downloadFolderPreferencePicksTheFolder() throws Exception {
		TabActivity settings = menu(R.id.item_sixth);
		// Settings opens as a tab activity, and its tab 1 is the preference page that holds the
		// download folder row.
		PreferenceActivity advanced = (PreferenceActivity) tab(settings, 1);
		String folder = AppSettings.getStorageDir();
		tapPreference(advanced, "pref_download_folder");
		AlertDialog picker = dialog();
		assertEquals(folder, ((TextView) picker.findViewById(R.id.current_folder)).getText().toString());
		shadowOf((ListView) picker.findViewById(R.id.folders)).performItemClick(1); // new folder
		input("mine");
		button(DialogInterface.BUTTON_POSITIVE);
		button(picker, DialogInterface.BUTTON_POSITIVE);
		String mine = folder + "/mine";
		// Picking the new folder changes AppSettings' storage directory and the preference summary
		// together.
		assertEquals(mine, AppSettings.getStorageDir());
		assertEquals(mine, advanced.findPreference("pref_download_folder").getSummary());
		String url = serve("/f/x.txt", bytes(10), 0);
		download(url);
		waitUntil(() -> status(url) == 200);
		assertTrue(new File(mine, "x.txt").exists());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		tapPreference(advanced, "pref_download_folder");
		// With storage removed, tapping the preference shows a not-found message instead of the
		// picker, and the folder stays as it was.
		assertEquals(mApp.getString(R.string.file_picker_sdcard_not_found), message());
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals(mine, AppSettings.getStorageDir());
	}

	private void download(String url) {
		// No user agent, no filename in the disposition, no mime type and length -1, so the saved
		// name comes from the url path (for example "data.bin"). Idling the main looper runs the
		// work the listener posts, such as dialogs and the provider insert.
		shadowOf(mWeb).getDownloadListener().onDownloadStart(url, null, "attachment", null, -1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NotificationManager notifications() {
		return (NotificationManager) mApp.getSystemService(Application.NOTIFICATION_SERVICE);
	}

	private File saved(String name) {
		// The path is resolved against the storage directory at call time, so after a folder
		// change it points into the new folder.
		return new File(AppSettings.getStorageDir(), name);
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// The byte pattern varies along the body (i=1 gives 31; i=251 gives 7782, which is 102
		// after the cast), so a shifted or repeated range would not compare equal.
		for (int i = 0; i < n; i++) b[i] = (byte) (i * 31 + i / 251);
		return b;
	}

	/** Serves body at path in 4 KB pieces, one every delay ms; "Range: bytes=N-" gets the rest with 206. */
	private static String serve(String path, byte[] body, int delay) {
		AppStart.server.route("127.0.0.1" + path, ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// Every non-digit is stripped, so "bytes=8192-" becomes 8192, and a request without
			// Range starts at 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
			sFrom.add(from);
			// The length sent is only the remaining part: for a 200000-byte body from 8192, that
			// is 191808 with status 206.
			ex.sendResponseHeaders(from > 0 ? 206 : 200, body.length - from);
			try (OutputStream o = ex.getResponseBody()) {
				// Each piece is flushed before the delay, so the client sees progress while the
				// rest is still pending.
				for (int i = from; i < body.length; i += 4096) {
					o.write(body, i, Math.min(4096, body.length - i));
					o.flush();
					Thread.sleep(delay);
				}
			} catch (IOException | InterruptedException e) {
				// the client went away
			}
		});
		return AppStart.server.url(path);
	}

	private ContentValues row(String url) {
		// Looks up the provider row whose uri column equals url, and gives null when there is
		// none.
		return Media.row(AppSettings.getDownloadProviderContentUri(), "uri = ?", url);
	}

	private int status(String url) {
		ContentValues v = row(url);
		// 0 stands for "no row yet", which no wait condition here accepts.
		return v == null ? 0 : v.getAsInteger("status");
	}

	/** Pauses all rows so no download thread outlives the test. */
	private void stopAll(ListView running) throws InterruptedException {
		((View) running.getParent()).findViewById(R.id.downloadtasks_action).performClick();
		// settle lets the pause started by the click run before the test ends.
		AppStart.settle();
	}

	/** Opens a menu item of the browser's main menu and starts the screen it asks for. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T menu(int item) throws Exception {
		// onKeyDown is called directly, and the menu is then looked for among all window roots,
		// since it is not part of the activity's views.
		mBrowser.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
		for (String name : wm.getViewRootNames()) {
			if (wm.getRootView(name) instanceof MenuView) wm.getRootView(name).findViewById(item).performClick();
		}
		// The menu item only records an activity start, so the activity is built and set up here
		// from that intent.
		Intent i = shadowOf(mApp).getNextStartedActivity();
		return (T) Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** The download centre from the main menu, at a tab. */
	private Activity centreTab(int index) throws Exception {
		return tab(menu(R.id.item_fifth), index);
	}

	/** Taps a tab and starts its page, as the tab host does. */
	@SuppressWarnings("unchecked")
	private static Activity tab(TabActivity a, int index) throws Exception {
		// The tab view is clicked first so the host's current spec changes. That spec's intent
		// then names the page to build.
		a.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		ShadowTabHost host = Shadow.extract(a.getTabHost());
		Intent i = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getCurrentTabSpec())).getContentAsIntent();
		return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	private static ListView list(Activity page) {
		// The list is laid out before it is returned, so its rows exist as children.
		ListView l = page.findViewById(R.id.download_tasks_listview);
		refresh(l);
		return l;
	}

	private static void refresh(ListView list) {
		// Idling first lets adapters take in posted changes. Measuring and laying out at 480x800
		// then makes the list create children, and only rows that fit that height are present.
		shadowOf(Looper.getMainLooper()).idle();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void tapPreference(PreferenceActivity page, String key) {
		ListView rows = page.getListView();
		// The list's items are scanned for a Preference with the given key, and the test fails if
		// none matches.
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItemAtPosition(i) instanceof android.preference.Preference
					&& key.equals(((android.preference.Preference) rows.getItemAtPosition(i)).getKey())) {
				shadowOf(rows).performItemClick(i);
				return;
			}
		}
		fail("no row " + key);
	}

	private static String message() {
		// Reads the plain message of the latest dialog.
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private static void input(String text) {
		((EditText) ((android.view.ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0)).setText(text);
	}

	private static void button(int which) {
		button(dialog(), which);
	}

	private static void button(AlertDialog d, int which) {
		// Idling after the click runs what the button posts before the next check.
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
