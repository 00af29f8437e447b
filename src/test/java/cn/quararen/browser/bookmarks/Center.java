/*
 * Helpers that drive the browser the way a user would in Robolectric tests. They load a page by
 * replaying the engine's callbacks, open main-menu items, start activities from the intents that
 * screens record, choose list-dialog items, read row titles and drag rows. start underlies next
 * and tab, and pick underlies longPress. The helpers that change state (visit, pick, longPress,
 * drag) end with AppStart.settle, so posted work has run before the caller checks anything.
 */
package cn.quararen.browser.bookmarks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.quararen.browser.AppStart;
import cn.quararen.browser.R;
import cn.quararen.browser.controller.Tab;
import cn.quararen.browser.ui.MenuView;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Steps a user takes through the browser and the bookmark centre. */
final class Center {
	/** Visits the page in the current tab, playing the engine's load. */
	static void visit(QuaraRenBrowserActivity b, String url) throws Exception {
		// Delivering a VIEW intent to the running activity follows the same path as a link opened
		// from outside. settle then lets the tab begin loading before its web view is read.
		new Instrumentation().callActivityOnNewIntent(b, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		AppStart.settle();
		Tab t = b.getTabController().getCurrentTab();
		// No real engine loads the page, so the client the app installed on the current tab's view
		// is called in the order a load produces: start, history update, finish.
		WebViewClient c = shadowOf(t.getWebView()).getWebViewClient();
		c.onPageStarted(t.getWebView(), url, null);
		c.doUpdateVisitedHistory(t.getWebView(), url, false);
		c.onPageFinished(t.getWebView(), url);
		AppStart.settle();
	}

	/** Clicks the main menu's item (R.id.item_first is Favourites, item_second Home). */
	static void menu(QuaraRenBrowserActivity b, int item) {
		// Both halves of the key press are sent so the menu opens as it would on a device.
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The menu is a window root of its own, so it is searched among the window manager's
		// views, not inside the activity. Every MenuView found gets the click.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(b.getWindowManager())).getViews())
			if (v instanceof MenuView) v.findViewById(item).performClick();
	}

	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> start(Intent i) throws Exception {
		// The intent must name a component, because its class name picks the activity class. setup
		// takes the activity through create, start and resume, so its views exist when it is
		// returned.
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
	}

	/** The activity that the one started next from a. */
	static <T extends Activity> T next(Activity a) throws Exception {
		// getNextStartedActivity removes the intent it returns, so each call consumes one recorded
		// start, in order.
		return Center.<T>start(shadowOf(a).getNextStartedActivity()).get();
	}

	/** The current tab's activity, built from its intent as the TabHost starts it. */
	static <T extends Activity> ActivityController<T> tab(TabActivity c) throws Exception {
		// The tab host does not launch tab content here, so the current spec's intent is built by
		// hand. Each call makes a fresh instance.
		ShadowTabHost sh = Shadow.extract(c.getTabHost());
		return start(((ShadowTabHost.ShadowTabSpec) Shadow.extract(sh.getCurrentTabSpec())).getContentAsIntent());
	}

	/** Picks the item of the shown list dialog (control menu, context menu). */
	static void pick(int which) throws Exception {
		// Only the most recent alert dialog is used, so the menu must have been shown just before.
		// which is a list position, not an item id.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d.getListView()).performItemClick(which);
		AppStart.settle();
	}

	static void longPress(ViewGroup list, int row, int item) throws Exception {
		// The long click shows the row's context menu, which pick then reads as the latest dialog.
		list.getChildAt(row).performLongClick();
		pick(item);
	}

	/** The shown titles of the rows (folder names, bookmark and history titles, day headers). */
	static List<String> rows(ViewGroup list) {
		// Only rows the list has laid out as children are read. Each row adds one entry per listed
		// id it contains, in the listed order, and a row with none adds nothing.
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			for (int id : new int[] { R.id.bookmark_folder_name, R.id.TextViewFolderItem, R.id.history_header }) {
				TextView t = (TextView) v.findViewById(id);
				if (t != null) r.add(t.getText().toString());
			}
		}
		return r;
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// Down time and event time are the same instant. The event is recycled after dispatch
		// because obtain draws it from a shared pool.
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Drags row from by its handle and drops it on row to. */
	static void drag(ViewGroup list, int from, int to) throws Exception {
		View row = list.getChildAt(from), h = row.findViewById(R.id.ImageViewFolderItem2);
		// Coordinates are relative to the list, so the handle's centre adds the row's offset to
		// the handle's own offset. For example, a row at top 100 with a 40 px handle at top 10
		// gives y = 130.
		float x = row.getLeft() + h.getLeft() + h.getWidth() / 2f, y = row.getTop() + h.getTop() + h.getHeight() / 2f;
		// The drop keeps the same x and moves only to the vertical centre of the target row.
		float ty = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_MOVE, x, ty);
		touch(list, MotionEvent.ACTION_UP, x, ty);
		AppStart.settle();
	}
}
