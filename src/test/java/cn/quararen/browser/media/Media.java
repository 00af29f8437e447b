/*
 * Shared helpers for media screen tests under Robolectric. They connect a network as Android
 * would, start the download service, read provider rows, and start the next requested activity.
 * They also lay out a list so its rows exist, read row texts, click rows and menu items, and poll
 * until background work finishes. Nearly every UI step idles the main looper afterwards, so posted
 * work has run before the test reads any state.
 */
package cn.quararen.browser.media;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.quararen.browser.AppStart;
import cn.quararen.common2.downloadmanager.DownloadService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The user's part on the music, novel and download screens. */
public final class Media {
	/** Connects the network of the type, as Android tells the app. */
	public static void network(int type) {
		Application app = RuntimeEnvironment.getApplication();
		// The shadow's active network becomes a connected one of the given type, with subtype 0
		// and marked available.
		shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
		// Changing the shadow does not notify anyone by itself; receivers learn of the change
		// through this broadcast, and the idle below delivers it before returning.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** On Wi-Fi, starts the download service as the app asked at its start. */
	public static void startDownloadService() {
		// Wi-Fi is connected first, so connectivity receivers have run before the started-service
		// queue is read.
		network(ConnectivityManager.TYPE_WIFI);
		Intent service;
		// Requests for other services are consumed and dropped until the download service's
		// request appears. One must be queued, or the loop runs out of intents.
		do service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		while (!service.getComponent().getClassName().equals(DownloadService.class.getName()));
		// The service is built from the captured intent so its extras reach onStartCommand, called
		// with flags 0 and start id 1.
		Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
	}

	/** The first row that the selection finds (null if none). */
	public static ContentValues row(Uri uri, String selection, String... args) {
		// A null projection returns every column and a null sort order leaves the order to the
		// provider; the cursor closes on every path.
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null)) {
			// An empty result gives null rather than an empty ContentValues.
			if (!c.moveToFirst()) return null;
			ContentValues v = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, v);
			return v;
		}
	}

	/** Starts the activity that the app asked for last, as Android does. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next() throws Exception {
		// Consumes the next recorded start request; the activity class is resolved by name from
		// its component.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// setup() runs create, start and resume, so the screen is live. The unchecked cast means
		// the caller's T must match the started class.
		T a = Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
		AppStart.settle();
		return a;
	}

	/** The list laid out on a tall screen. */
	static ListView list(Activity a, int id) {
		// Idling first applies adapter changes that were posted to the main looper.
		ListView l = a.findViewById(id);
		shadowOf(Looper.getMainLooper()).idle();
		// A ListView creates child row views only on layout. An exact 480 by 2000 pixel size gives
		// room for many rows, and rows below 2000 pixels have no child.
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 2000);
		return l;
	}

	/** The visible texts of each row, joined by "/". */
	static List<String> rows(Activity a, int id) {
		ListView l = list(a, id);
		List<String> ret = new ArrayList<String>();
		// Header rows are children too, so index 0 can be a header.
		for (int i = 0; i < l.getChildCount(); i++) ret.add(texts(l.getChildAt(i)));
		return ret;
	}

	private static String texts(View v) {
		// GONE and INVISIBLE views both yield "", so hidden buttons and bars drop out.
		if (v.getVisibility() != View.VISIBLE) return "";
		// EditText is a TextView, so an input field's text counts as well.
		if (v instanceof TextView) return ((TextView) v).getText().toString().trim();
		StringBuilder b = new StringBuilder();
		// Non-empty child texts are joined by "/". A row with title, artist and album views and a
		// hidden bar yields "Morning Rain/Lin Yue/Seasons". A non-text leaf yields "".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = texts(((ViewGroup) v).getChildAt(i));
			if (!t.isEmpty()) b.append(b.length() > 0 ? "/" : "").append(t);
		}
		return b.toString();
	}

	static void tap(Activity a, int id, int position) {
		ListView l = list(a, id);
		// The child view at that index is passed with the same position and id 0, so listeners see
		// id 0, not the adapter's id.
		l.performItemClick(l.getChildAt(position), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Long-presses the row and picks the item of its context menu. */
	static void menu(Activity a, int id, int position, int textId) {
		// The long click opens the dialog that pick() reads next.
		list(a, id).getChildAt(position).performLongClick();
		pick(textId);
	}

	/** Picks the item of the open context menu with the text. */
	public static void pick(int textId) {
		// Items are matched by the String.valueOf of each adapter item against the resolved
		// string; only the first match is clicked. With no match the test fails.
		ListView l = dialog().getListView();
		String text = RuntimeEnvironment.getApplication().getString(textId);
		for (int i = 0; i < l.getCount(); i++) {
			if (text.equals(String.valueOf(l.getAdapter().getItem(i)))) {
				shadowOf(l).performItemClick(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no item " + text);
	}

	public static AlertDialog dialog() {
		// The cast fails if the newest dialog is not an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Runs posted work and lets background work go on until the condition holds (10 s at most). */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 400 passes with 25 ms sleeps is about 10 s. Each pass runs work posted to the main
		// looper, and the sleep gives background threads real time.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
		// Checked once more, so a condition still false after the limit fails the test.
		assertTrue(condition.getAsBoolean());
		// Runs work posted between the last check and now.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
