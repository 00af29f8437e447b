/*
 * Drives the app under Robolectric the way a user would: it opens the browser menu with key
 * events, turns recorded startActivity intents into running activities, clicks tabs, preference
 * rows and dialog buttons, and drops process-wide singletons between tests. The helpers build on
 * one another. settings() clicks a menu item and then follows the started intent through next()
 * and start(). tab() clicks an indicator and starts the intent held by the tab spec. tap() and
 * choose() drain the main looper with idle(), so dialogs and listeners have run before the caller
 * asserts. dialog() and press() act on the latest dialog, so call them right after the step that
 * opens it.
 */
package cn.quararen.browser.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;

import cn.quararen.browser.R;
import cn.quararen.browser.ui.BrowserSettingActivity;
import cn.quararen.browser.ui.MenuView;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** What a user does on the screens of the settings jobs. */
final class Screens {
	/** Each test is a new process: drops the singletons that an earlier test's app left (stat agent, user info). */
	static void newProcess() throws Exception {
		// Each pair names a class and one of its static fields. A ClassNotFoundException or
		// NoSuchFieldException here fails the calling test rather than being skipped.
		for (String[] f : new String[][] {{"cn.quararen.browser.controller.QuaraRenMonitoringAgent", "agent"},
				{"cn.quararen.common.UserInfo", "preferences"}}) {
			java.lang.reflect.Field field = Class.forName(f[0]).getDeclaredField(f[1]);
			// Access checks are turned off because the fields need not be public. set(null, null)
			// works only because the fields are static.
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Presses the menu key and returns the menu that it shows. */
	static MenuView menu(QuaraRenBrowserActivity b) {
		// Both halves of the press are sent, so code that reacts on either the down or the up
		// event sees it.
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// The menu is searched among the views added to the window manager, not the activity's own
		// view tree, so it is found only if it was added as a window. The first visible MenuView
		// wins, which skips menus that are present but hidden.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(b.getWindowManager())).getViews())
			if (v instanceof MenuView && v.getVisibility() == View.VISIBLE) return (MenuView) v;
		throw new AssertionError("no menu");
	}

	/** The next start is the first of the build of that language: its locale, no stored settings. */
	static void newInstall(Locale build) {
		Locale.setDefault(build);
		// commit() is synchronous, unlike apply(), so the stored preferences are already empty
		// when the next launch reads them.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
	}

	/** Opens the settings screen from the browser's menu. */
	static ActivityController<BrowserSettingActivity> settings(QuaraRenBrowserActivity b) throws Exception {
		// The click only records an intent; next() turns it into a running settings activity.
		menu(b).findViewById(R.id.item_sixth).performClick();
		return next(b);
	}

	/** Starts the activity that the intent names, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> start(Intent i) throws Exception {
		// Robolectric does not start activities on its own. The class named by the intent's
		// component is built with that intent, and setup() runs it through create, start,
		// post-create, resume and visible. An intent without a component throws a
		// NullPointerException here.
		return Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup();
	}

	/**
	 * getNextStartedActivity takes one recorded intent off the queue. If nothing was started it
	 * returns null, and start() then fails with a NullPointerException.
	 */
	static <T extends Activity> ActivityController<T> next(Activity from) throws Exception {
		return start(shadowOf(from).getNextStartedActivity());
	}

	/** Selects a tab by its indicator and starts its page. */
	static <T extends Activity> ActivityController<T> tab(TabActivity a, int index) throws Exception {
		// Clicking the indicator switches the TabHost's current tab. The content intent of that
		// tab's spec is then started as its own activity, so the returned page is separate from
		// the TabHost.
		a.getTabHost().getTabWidget().getChildTabViewAt(index).performClick();
		ShadowTabHost sh = Shadow.extract(a.getTabHost());
		return start(((ShadowTabHost.ShadowTabSpec) Shadow.extract(sh.getCurrentTabSpec())).getContentAsIntent());
	}

	/** Taps the row of a preference. */
	static Preference tap(PreferenceActivity page, String key) {
		// The adapter also holds rows that are not Preferences, hence the instanceof test; the
		// first row whose key matches is used.
		ListAdapter rows = page.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof Preference && key.equals(((Preference) rows.getItem(i)).getKey())) {
				// The click goes through the ListView's item click path, which the
				// PreferenceActivity turns into the preference's own click handling, so dialogs
				// and toggles react as they would to a real tap.
				shadowOf(page.getListView()).performItemClick(i);
				// Draining the looper lets posted work, such as showing a dialog, finish before
				// the caller looks for it.
				idle();
				return (Preference) rows.getItem(i);
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Taps a list preference and picks the entry of the value in its dialog. */
	static void choose(PreferenceActivity page, String key, String value) {
		// The cast fails if the key is not a ListPreference. findIndexOfValue returns -1 for a
		// value not among the entry values, and that index is passed on unchanged.
		android.preference.ListPreference p = (android.preference.ListPreference) tap(page, key);
		shadowOf(dialog().getListView()).performItemClick(p.findIndexOfValue(value));
		idle();
	}

	/** Runs what is due on the main thread, frames and posted dismissals included. */
	static void idle() {
		// idleFor advances the main looper's clock by 100 ms and runs everything due by then, so
		// posts delayed up to 100 ms also run; anything later stays queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** A release folder for the update server with version code v: its APK and update texts. */
	static File release(int v, String text) throws IOException {
		// For example, release(132, "Faster pages") gives tmp/132/browser-1-android.apk holding
		// "APK 132", plus both update texts with the same content. Each call makes a new temp
		// folder and nothing removes it.
		File dir = Files.createTempDirectory("release").toFile();
		new File(dir, v + "").mkdirs();
		Files.write(new File(dir, v + "/browser-1-android.apk").toPath(), ("APK " + v).getBytes());
		Files.writeString(new File(dir, v + "/update.txt").toPath(), text);
		Files.writeString(new File(dir, v + "/update-english.txt").toPath(), text);
		return dir;
	}

	/**
	 * Returns the dialog Robolectric recorded last, or null if there is none. The cast fails for a
	 * dialog that is not an AlertDialog.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * button is DialogInterface.BUTTON_POSITIVE, NEGATIVE or NEUTRAL. getButton returns null for a
	 * button the dialog lacks. The idle afterwards lets the dismissal and the button's listener
	 * run.
	 */
	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}
}
