/*
 * Deletes, on an AsyncTask background thread, the plain files directly inside a folder whose
 * last-modified time is older than a given number of days. The call returns at once and does not
 * wait for the deletion.
 */
package cn.quararen.browser.util;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;

public class QuaraRenDeleteOutOfDayFiles {
	
	private static String LOGTAG = "cn.quararen.browser.util.QuaraRenDeleteOutOfDayFils";
	
	public static void deleteOutOfDayFiles(final String dirPath, final int timeInterval) {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				long currentTime = System.currentTimeMillis();
				// The long literal makes the whole product long, so 7 days gives 604,800,000 ms
				// without int overflow. Subfolders are skipped, not searched.
				long millseconds = timeInterval * 24L*3600*1000;
				try {
					long time = currentTime - millseconds;
					File dir = new File(dirPath);
					if(dir !=null && dir.isDirectory()) {
						String[] fileName = dir.list();
						for(int i=0; i < fileName.length; i++) {
							File readfile = new File(dir, fileName[i]);
							if(!readfile.isDirectory()) {
								if(readfile.lastModified() < time) {
									readfile.delete();
								}
							}
						}
					}
					
				}catch(SecurityException e) {
					Log.e(LOGTAG, "error", e);
				}
				return null;
			}
		}.execute();
	}
}
