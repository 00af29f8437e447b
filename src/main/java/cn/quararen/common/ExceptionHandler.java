/*
 * Sends crash and error reports as form posts to Settings.serverUrl. registerExceptionHandler
 * first copies package, device, uuid and channel data into the static Settings fields that every
 * report reads, then puts itself in front of the previous default handler. An uncaught exception
 * is reported on the crashing thread before the previous handler runs. sendMessageAsync reports
 * caught exceptions from a new thread.
 */
package cn.quararen.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reports exceptions, uncaught ones included, to the error-report server of {@link Settings}.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static final String LOG_TAG = "common/ExceptionHandler";

	/**
	 * The handler that was the default at registration, or null; it is called after the report so
	 * the usual crash handling still happens.
	 */
	private final Thread.UncaughtExceptionHandler mDefaultHandler;

	private ExceptionHandler(Thread.UncaughtExceptionHandler defaultHandler) {
		mDefaultHandler = defaultHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// type 0: a crash; the report is attempted before the default handler ends the process.
		try {
			sendMessage(thread, ex, 0, null);
		} catch (RuntimeException e) {
			// Catching here makes sure the previous handler runs even when building or sending the
			// report fails at runtime.
			Log.e(LOG_TAG, "Failed to send the exception report", e);
		}
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Fills in Settings and installs the handler once per process.
	 */
	public static void registerExceptionHandler(Context context, String uuid, String channel) {
		PackageInfo info = Misc.getPackageInfo(context);
		Settings.versionCode = info.versionCode;
		Settings.appVersionName = info.versionName;
		Settings.appName = info.packageName;
		Settings.sdkVersion = Build.VERSION.RELEASE;
		Settings.phoneType = Build.MANUFACTURER + " " + Build.MODEL;
		Settings.uuid = uuid;
		Settings.channel = channel;
		Settings.serverUrl = Settings.DEFAULT_SERVER_URL;

		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// The instanceof check keeps repeated registration from chaining the handler to itself;
		// the Settings fields are still refreshed each time.
		if (!(current instanceof ExceptionHandler)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(current));
		}
	}

	/**
	 * type and msg are passed on unchanged; a null msg goes out as "message=" with no value.
	 */
	public static void sendMessageAsync(final Thread thread, final Exception e, final int type,
			final String msg) {
		new Thread() {
			@Override
			public void run() {
				sendMessage(thread, e, type, msg);
			}
		}.start();
	}

	private static void sendMessage(Thread thread, Throwable e, int type, String msg) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("app", Settings.appName));
		params.add(new BasicNameValuePair("version", Settings.appVersionName));
		params.add(new BasicNameValuePair("version_code", String.valueOf(Settings.versionCode)));
		params.add(new BasicNameValuePair("sdk", Settings.sdkVersion));
		params.add(new BasicNameValuePair("phone", Settings.phoneType));
		params.add(new BasicNameValuePair("uuid", Settings.uuid));
		params.add(new BasicNameValuePair("channel", Settings.channel));
		params.add(new BasicNameValuePair("thread", thread.getName()));
		params.add(new BasicNameValuePair("type", String.valueOf(type)));
		params.add(new BasicNameValuePair("message", msg));
		// getStackTraceString includes the chain of causes.
		params.add(new BasicNameValuePair("stacktrace", Log.getStackTraceString(e)));
		try {
			// A failed post is only logged and is not retried.
			Network.doHttpPost(Settings.serverUrl, params);
		} catch (IOException ex) {
			Log.e(LOG_TAG, "Failed to send the exception report", ex);
		}
	}
}
