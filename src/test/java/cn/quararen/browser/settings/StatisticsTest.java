/*
 * Robolectric tests of usage statistics and error reports. Each test sets the active network,
 * launches the browser through AppStart, and drives a menu or the monitoring agent. It then
 * compares the rows left in stat.db with what StatService captured. rows, sent and sorted turn
 * both sides into key=value strings, so the expectations can be written as plain strings.
 * StatService.records is static and shared by every test, so it is emptied before each test and
 * again between launches, and it is read while holding its lock.
 */
package cn.quararen.browser.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceActivity;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.QuaraRenMonitoringAgent;
import cn.quararen.browser.model.BrowserHistoryDataProvider;
import cn.quararen.browser.model.QuaraRenMonitoringData;
import cn.quararen.browser.model.QuaraRenMonitoringDbHelper;
import cn.quararen.browser.ui.BrowserSettingActivity;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.util.QuararenConstants;
import cn.quararen.common.Base64Coder;
import cn.quararen.common.MonitoringData.MonitoringRecord;
import cn.quararen.common.UserInfo;
import cn.quararen.stubs.ReportService;
import cn.quararen.stubs.StatService;
import cn.quararen.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
	/**
	 * Calls Screens.newProcess, then empties the shared capture list, so no test sees uploads
	 * captured by an earlier one.
	 */
	@Before
	public void clear() throws Exception {
		Screens.newProcess();
		StatService.records.clear();
	}

	/**
	 * Replaces the shadowed ConnectivityManager's active network with a connected one of the given
	 * ConnectivityManager type; this is how a test chooses between the Wi-Fi and the mobile upload
	 * paths.
	 */
	static void network(int type) {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The "record" rows of stat.db, as key=value. */
	static List<String> rows(Context c) {
		List<String> rows = new ArrayList<String>();
		// Ordering by _id keeps insertion order. Both columns are stored Base64-encoded and are
		// decoded here, and try-with-resources closes the cursor even on an exception.
		try (Cursor cur = new QuaraRenMonitoringDbHelper(c).getReadableDatabase().query("record", null, null, null, null, null, "_id")) {
			while (cur.moveToNext()) {
				rows.add(Base64Coder.decodeString(cur.getString(cur.getColumnIndex("key"))) + "="
						+ Base64Coder.decodeString(cur.getString(cur.getColumnIndex("value"))));
			}
		}
		return rows;
	}

	/** What the stat server got, as key=value (phone info without its XML), in the order sent. */
	static List<String> sent() {
		List<String> got = new ArrayList<String>();
		synchronized (StatService.records) {
			// String.valueOf turns a missing value into "null" instead of throwing, and any value
			// starting with <root> is collapsed to XML so the varying phone info stays out of
			// comparisons.
			for (Map<String, String> r : StatService.records) got.add(r.get("key") + "=" + String.valueOf(r.get("value")).replaceAll("^<root>.*", "XML"));
		}
		return got;
	}

	static String sorted(List<String> l) {
		// Sorts the caller's list in place; it is used where the upload order is not under test.
		Collections.sort(l);
		return l.toString();
	}

	/** J33: a menu used is recorded in stat.db, uploaded on Wi-Fi at the next start and deleted on code 200. */
	@Test
	public void usageRecordedAndUploaded() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		QuaraRenBrowserActivity b = AppStart.launch();
		// item_sixth is the entry whose use is recorded as menu_id_settings, as the next assertion
		// shows.
		Screens.menu(b).findViewById(R.id.item_sixth).performClick();
		AppStart.settle();
		assertEquals("[feature/usage=menu_id_settings]", rows(b).toString());
		// Emptied so that sent() below holds only what the second launch uploaded.
		StatService.records.clear();
		b = AppStart.launch();
		AppStart.settle();
		List<String> sent = sent();
		// contains rather than equality, because the second start sends other items as well.
		assertTrue(sent.toString(), sent.contains("feature/usage=menu_id_settings"));
		assertTrue(sent.toString(), sent.contains("feature/usage=StartUp"));
		// The empty table shows the uploaded rows were removed after the server's answer.
		assertEquals("[]", rows(b).toString());
	}

	/** Off Wi-Fi only phone info and StartUp go out; on Wi-Fi the rows go in batches of 100, oldest first. */
	@Test
	public void batchesOfHundredOnWifi() throws Exception {
		network(ConnectivityManager.TYPE_MOBILE);
		QuaraRenBrowserActivity b = AppStart.launch();
		QuaraRenMonitoringAgent agent = QuaraRenMonitoringAgent.getInstance(b);
		// The 120 reports go into the table next to the HomePage row of the launch, and on mobile
		// none of them is uploaded.
		for (int i = 0; i < 120; i++) agent.report(QuaraRenMonitoringData.createFeatureUsageRecord("f" + i));
		// Sorted because only the set of items is fixed here, not their order.
		assertEquals("[Info/PhoneInfo=XML, feature/usage=StartUp, feature/usage=StartUp]", sorted(sent()));
		// 121 = the launch's HomePage row plus f0 through f119.
		assertEquals(121, rows(b).size());
		StatService.records.clear();
		network(ConnectivityManager.TYPE_WIFI);
		b = AppStart.launch();
		AppStart.settle();
		List<String> sent = sent();
		// Index 0 is one item sent ahead of the batch. The batch itself starts with the oldest
		// rows: HomePage, then f0.
		assertEquals("[feature/usage=HomePage, feature/usage=f0]", sent.subList(1, 3).toString());
		assertEquals("feature/usage=f98", sent.get(sent.size() - 1));
		// 101 = that first item plus a batch of 100 rows, HomePage and f0..f98.
		assertEquals(101, sent.size());
		// The phone info went out at the mobile start, so it is not sent again.
		assertFalse(sent.contains("Info/PhoneInfo=XML"));
		List<String> left = rows(b);
		assertEquals("[feature/usage=f99, feature/usage=f100]", left.subList(0, 2).toString());
		assertEquals("feature/usage=HomePage", left.get(left.size() - 1));
		// 22 = f99..f119 (21 rows) plus the HomePage row written by this launch, which is the
		// newest and so comes last.
		assertEquals(22, left.size());
	}

	/** Records handed in with an empty table go out on Wi-Fi; none of them is a stored row to delete. */
	@Test
	@Config(qualifiers = "zh")
	public void handedInRecordsAloneAreSent() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		QuaraRenBrowserActivity b = AppStart.launch();
		AppStart.settle();
		// The first start on Wi-Fi has already emptied the table before the records are handed in.
		assertEquals("[]", rows(b).toString());
		ReportService.errors.clear();
		StatService.records.clear();
		QuaraRenMonitoringAgent agent = QuaraRenMonitoringAgent.getInstance(b);
		agent.reportUrl(new QuaraRenMonitoringData.MonitoringUrlRecord("http://forum.example/", "WIFI", 0, 4));
		AppStart.settle();
		List<MonitoringRecord> more = new ArrayList<MonitoringRecord>();
		more.add(QuaraRenMonitoringData.createFeatureUsageRecord("handed"));
		// The list is passed straight to the upload rather than stored first, with 1-android as
		// the channel.
		agent.tryUploadStatData(b, more, "1-android");
		AppStart.settle();
		assertTrue(sent().toString(), sent().contains("feature/usage=handed"));
		// An empty error list shows the upload reported nothing to the error server.
		assertTrue(ReportService.errors.toString(), ReportService.errors.isEmpty());
	}

	/** Without code 200 nothing is deleted and the phone info is sent again at the next start. */
	@Test
	public void failedUploadKeepsRows() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		AppStart.server = StubServer.start();
		// The HTTP status is 200 but the body carries code 500, so the test proves that the code
		// attribute in the reply decides success.
		AppStart.server.route("stat.example/stat.php", ex -> StubServer.reply(ex, 200, "text/xml", "<root code=\"500\"/>".getBytes()));
		QuaraRenBrowserActivity b = AppStart.launch();
		AppStart.settle();
		// The HomePage row survives the refused upload.
		assertEquals("[feature/usage=HomePage]", rows(b).toString());
		// From here StatService answers on the same server, so the next start's uploads are
		// captured and, as the last assertion shows, accepted.
		StatService.register(AppStart.server);
		b = AppStart.launch();
		AppStart.settle();
		// Phone info that was never acknowledged goes out again.
		assertTrue(sent().contains("Info/PhoneInfo=XML"));
		assertEquals("[]", rows(b).toString());
	}

	/** Visited URLs (Chinese build) go out on Wi-Fi as one Info/Url item and are then deleted. */
	@Test
	@Config(qualifiers = "zh")
	public void urlBatch() throws Exception {
		network(ConnectivityManager.TYPE_WIFI);
		QuaraRenBrowserActivity b = AppStart.launch();
		QuaraRenMonitoringAgent agent = QuaraRenMonitoringAgent.getInstance(b);
		// As the expected list shows, this record carries type 2 and mode 100, and the & in the
		// query survives unescaped.
		agent.reportUrl(QuaraRenMonitoringData.MonitoringUrlRecord.getRssFeedRecord("http://feed.example/a?x=1&y=2", "WIFI"));
		agent.reportUrl(new QuaraRenMonitoringData.MonitoringUrlRecord("http://forum.example/", "MOBILE", 0, 4));
		AppStart.settle();
		StatService.records.clear();
		b = AppStart.launch();
		AppStart.settle();
		List<String> urls = new ArrayList<String>();
		synchronized (StatService.records) {
			// Only Info/Url items are kept, each reduced to its url, network, type and mode fields
			// in send order.
			for (Map<String, String> r : StatService.records)
				if ("Info/Url".equals(r.get("key"))) urls.add(r.get("url") + " " + r.get("network") + " " + r.get("type") + " " + r.get("mode"));
		}
		assertEquals("[http://feed.example/a?x=1&y=2 WIFI 2 100, http://forum.example/ MOBILE 0 4]", urls.toString());
		// An empty url table shows the sent url records were deleted.
		try (Cursor cur = new QuaraRenMonitoringDbHelper(b).getReadableDatabase().query("url", null, null, null, null, null, null)) {
			assertEquals(0, cur.getCount());
		}
	}

	/** J33: a broken bookmark in a restored backup is reported to the error server; the rest is imported. */
	@Test
	public void importErrorIsReported() throws Exception {
		ReportService.errors.clear();
		QuaraRenBrowserActivity b = AppStart.launch();
		File backup = new File(QuararenConstants.BACKUP_PATH, "quararen_backup.html");
		backup.getParentFile().mkdirs();
		// The second entry has no HREF, so it is the broken one; the first should still be
		// imported.
		Files.writeString(backup.toPath(), "<DL><p>\n<DT><A HREF=\"http://saved.example/\" BOOKMARK=\"1\">Saved</A>\n<DT><A BOOKMARK=\"1\">Broken</A>\n</DL><p>\n");
		Screens.menu(b).findViewById(R.id.item_sixth).performClick();
		ActivityController<BrowserSettingActivity> settings = Screens.next(b);
		// Tab 1 of the settings activity is the preference screen that holds one_key_import.
		PreferenceActivity advanced = Screens.<PreferenceActivity>tab(settings.get(), 1).get();
		Screens.tap(advanced, "one_key_import");
		Screens.press(DialogInterface.BUTTON_POSITIVE);
		AppStart.settle();
		assertEquals("Bookmarks imported", ShadowToast.getTextOfLatestToast());
		// The good bookmark lands in the history provider under its url.
		try (Cursor c = b.getContentResolver().query(BrowserHistoryDataProvider.HISTORY_URI, null, "url=?", new String[] {"http://saved.example/"}, null)) {
			assertEquals(1, c.getCount());
		}
		Map<String, String> report = ReportService.errors.get(0);
		// Type 1 marks this import error; the thread crash below reports type 0.
		assertEquals("1", report.get("type"));
		assertTrue(report.get("stacktrace").startsWith("java.lang.NullPointerException"));
		// The five fields are joined with spaces and compared as one string, so a mismatch shows
		// all of them at once.
		assertEquals("cn.quararen.browser 1.3.1 131 1-android " + UserInfo.getUserId(b), report.get("app") + " " + report.get("version")
				+ " " + report.get("version_code") + " " + report.get("channel") + " " + report.get("uuid"));
	}

	/** A crash of one of the app's threads is reported before the default handler takes it. */
	@Test
	public void crashIsReported() throws Exception {
		ReportService.errors.clear();
		AppStart.launch();
		// An unchecked exception ends the thread named worker, which is the name expected in the
		// report's thread field.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom");
		}, "worker");
		t.start();
		// join waits for the thread to end, so the report must already be in the list when it
		// returns.
		t.join();
		Map<String, String> report = ReportService.errors.get(0);
		assertEquals("0 worker", report.get("type") + " " + report.get("thread"));
		assertTrue(report.get("stacktrace").startsWith("java.lang.IllegalStateException: boom"));
	}
}
