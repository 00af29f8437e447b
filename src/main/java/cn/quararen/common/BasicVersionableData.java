/*
 * Keeps one local version number per data set in a private preferences file, keyed by the
 * subclass's data key, and supplies a shared "data" folder under the app's files directory.
 * Subclasses decide which files may be deleted and carry out the upgrade from the current to the
 * remote version; the post-upgrade hook does nothing by default.
 */
package cn.quararen.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

/**
 * This class keeps the local version of a versionable data set in the preferences,
 * and provides the folder where versionable files are stored.
 * 
 */
public abstract class BasicVersionableData {
	private final static String PREF_FILE_NAME = "VersionableDataInfo";
	public abstract String getVersionDataKey();
	public abstract boolean canDeleteFile(Context context, String filepath);
	public abstract boolean doUpgradeNow(Context context, int currVersion, int remoteVersion) throws IOException;
	public void doPostUpgradeAction(Context context, int remoteVersion) {}
	
	public int getLocalVersion(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		// Integer.MIN_VALUE means nothing was ever persisted, so any remote version compares as
		// newer.
		return sp.getInt(getVersionDataKey(), Integer.MIN_VALUE);
	}
	
	public void persistLocalVersion(Context context, int remoteVersion) {
		SharedPreferences sp = context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(getVersionDataKey(), remoteVersion);
		ed.commit();
	}
	
	public static File getVersionableFileFolder(Context context) {
		File folder = new File(context.getFilesDir(), "data");
		if ( !folder.exists() ) {
			// Locks on a static constant shared by all instances and checks again inside, so
			// concurrent callers create the folder only once.
			synchronized (PREF_FILE_NAME) {
				if ( !folder.exists() )
					folder.mkdirs();
			}
		}
		return folder;
	}
}
