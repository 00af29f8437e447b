/*
 * Brings the browser up under Robolectric the way a device would. It starts a StubServer kept in a
 * shared static field, marks external storage as mounted, and forces the download provider to be
 * created. It then runs the launcher activity to capture the intent it starts and builds
 * QuaraRenBrowserActivity from that intent. settle pumps the main looper with real sleeps in
 * between so background work can post back, and shot renders the decor view to a PNG file.
 */
package cn.quararen.browser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import cn.quararen.browser.ui.BrowserActivity;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.stubs.StubServer;

import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android does: the stand-ins, the app's providers, then the launcher's intent. */
public final class AppStart {
	/**
	 * Replaced by every launch; tests read it for urls the app can load, so it is only meaningful
	 * after launch.
	 */
	public static StubServer server;

	public static QuaraRenBrowserActivity launch() throws Exception {
		return launch(null);
	}

	/** Starts the browser for another app's intent, as Android does when it isn't running; null is the launcher's. */
	public static QuaraRenBrowserActivity launch(Intent intent) throws Exception {
		// Setting the system property log sends Robolectric's log output to stdout.
		if (System.getProperty("log") != null) ShadowLog.stream = System.out;
		server = StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// Set before any activity is built, so the app sees mounted storage from its first call.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Android creates the app's providers when its process starts; Robolectric only on first use.
		app.getContentResolver().query(Uri.parse("content://quararen_browser_download/download"), null, null, null, null).close();
		// With no intent given, the launcher activity runs first and the activity it starts next
		// is captured; that intent is what opens the browser.
		if (intent == null) {
			Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			BrowserActivity first = Robolectric.buildActivity(BrowserActivity.class, launcher).setup().get();
			intent = shadowOf(first).getNextStartedActivity();
		}
		// setup drives the activity through create, start, post-create, resume and visible.
		QuaraRenBrowserActivity browser = Robolectric.buildActivity(QuaraRenBrowserActivity.class, intent).setup().get();
		settle();
		return browser;
	}

	/** Lets posted work and background tasks run for a while. */
	public static void settle() throws InterruptedException {
		// Forty rounds of 25 ms give background threads about a second in all to post their
		// results.
		for (int i = 0; i < 40; i++) {
			// idle runs only what is already queued on the main looper; the sleep lets other
			// threads queue more.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(25);
		}
	}

	/** Saves what the activity shows as a PNG. */
	public static void shot(Activity activity, String file) throws Exception {
		View v = activity.getWindow().getDecorView();
		// The decor view must already be laid out; a zero width or height makes createBitmap
		// throw.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
