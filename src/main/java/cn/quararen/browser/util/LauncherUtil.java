/*
 * Manages the app's shortcut on the launcher home screen and the lifetime of its process. One
 * method broadcasts an install-shortcut request that opens the main browser activity. Another
 * searches the launcher's favorites for an existing shortcut with the app's name. ProcessAliveLock
 * is a process-wide reference count that components acquire and release, and the process is killed
 * when the count runs out.
 */
package cn.quararen.browser.util;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

import cn.quararen.browser.R;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;

import java.net.URISyntaxException;

public class LauncherUtil {
	private static final String LOGTAG = "cn.quararen.browser.util/LauncherUtil";
	
	public final static void addApplicationShortcutAtHome(Context context) {
		Intent shortcutLaunchIntent = new Intent(Intent.ACTION_MAIN);
		shortcutLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutLaunchIntent.setClassName(context, QuaraRenBrowserActivity.class.getName());
		
		Intent addShortcutIntent = new Intent("android.intent.action.CREATE_SHORTCUT");
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutLaunchIntent);
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.app_name));
		addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
		// This replaces the action given in the constructor, so the broadcast goes out with the
		// install-shortcut action. The launch intent inside it carries MAIN and LAUNCHER, so the
		// shortcut opens the browser activity the same way the app icon does.
		addShortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		context.sendBroadcast(addShortcutIntent);
	}
	
	public final static boolean alreadyHasApplicationShortcutAtHome( Context context ) {
		ContentResolver cr = context.getContentResolver();
		
		boolean result = false;
		Cursor c = null;
		try {
			// Launcher2 favorites
			c = cr.query( 
							Uri.parse("content://com.android.launcher2.settings/favorites"), 
							new String[] { "intent" }, 
							"title=?", 
							new String[] { context.getString(R.string.app_name) }, 
							null 
						);
			
			// Only a null cursor from the first provider triggers the second query. An empty but
			// non-null cursor goes straight to the row check.
			if( c == null ) {
				// Fall back to the older launcher's favorites
				c = cr.query( 
								Uri.parse("content://com.android.launcher.settings/favorites"), 
								new String[] { "intent" }, 
								"title=?", 
								new String[] { context.getString(R.string.app_name) }, 
								null 
							);
				
				if( c == null ) {
					return false;
				}
			}
			
			// Only the first row whose title equals the app name is examined. If a same-titled
			// shortcut for another component comes first, the result is false.
			if( ! c.moveToFirst() ) {
				return false;
			}
			
			try {
				Intent intent = Intent.parseUri( c.getString(0), 0 );
				if( intent == null ) {
					return false;
				}
				
				ComponentName info = intent.getComponent();
				// The stored intent must name this package and the browser activity class. An
				// intent with no explicit component never counts as a match.
				if( info != null
					&& context.getPackageName().equals( info.getPackageName() ) 
					&& QuaraRenBrowserActivity.class.getName().equals( info.getClassName() ) 
					) {
					result = true;
				}
				
				if( result ) { Log.v(LOGTAG, "Found existing shortcut at launcher Home"); }
			} catch( URISyntaxException e ) {
				Log.e(LOGTAG, "error", e);
				return false;
			}
		} catch( SecurityException e ) {
			Log.e(LOGTAG, "error", e);
			return false;
		} catch( SQLiteException e ) {
			Log.e(LOGTAG, "error", e);
			return false;
		} finally {
			if( c != null ) {
				c.close();
			}
		}
		
		return result;
	}
	
	public static final class ProcessAliveLock {
		private ProcessAliveLock() {}
		private static ProcessAliveLock mInstance = new ProcessAliveLock();
		
		public static ProcessAliveLock getInstance() {
			return mInstance;
		}
		
		private int mRefCount = 0;
		
		public synchronized void acquire(String component) {
			Log.v(LOGTAG, String.format("Acitivity/service '%s' is acquiring the ProcessAliveLock", component));
			++mRefCount;
		}
		
		/**
		 * The process is killed as soon as the count reaches zero or below, so every acquire needs
		 * a matching release. A release with no earlier acquire kills the process at once. For
		 * example, acquire, acquire, release leaves the count at 1 and the process lives.
		 */
		public synchronized void release(String component) {
			Log.v(LOGTAG, String.format("Acitivity/service '%s' is releasing the ProcessAliveLock", component));
			--mRefCount;
			if(mRefCount <= 0) {
				Log.v(LOGTAG, "No acitivity/service exists anymore, let's kill the process");
				android.os.Process.killProcess( android.os.Process.myPid() );
			}
		}
	}
	
	
}
