/*
 * Mirrors thumbnail blobs from the browser history provider into JPEG files in a private
 * "thumbnails" directory, one file per item id, for the items matched by a single
 * folder-and-bookmark selection. syncThumbnailStorage and refreshOneThumbnailFile copy stored
 * blobs to disk, purgeThumbnailStorage deletes files for ids no longer selected, and
 * refreshThumbnailData makes missing thumbnails by loading each url in a hidden tab and taking a
 * screenshot. All file writes go through storePicture, and each path reports changes through the
 * shared ThumbnailStorageChangeObservable singleton. The id list from the last sync is kept in
 * static state so that a repeated sync with the same result does not notify.
 */
package cn.quararen.browser.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObservable;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.util.QuaraRenWebViewUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;

public class ThumbnailStorageManager {
	private static final String LOG_TAG = "browser/ThumbnailStorageManager";

	private static String mThumbnailRefreshThreadLock = "_mThumbnailRefreshThreadLock_";
	/**
	 * Ids that had a non-empty thumbnail at the last sync, in "position" order; it is guarded by
	 * synchronizing on itself.
	 */
	private static ArrayList<Integer> mLastThumbnailList = new ArrayList<Integer>(8);

	/**
	 * observable class to raise the thumbnail storage change
	 */
	static public class ThumbnailStorageChangeObservable extends ContentObservable {
		/**
		 * One shared instance, so observers registered here hear changes raised from any method of
		 * the manager.
		 */
		private static ThumbnailStorageChangeObservable mInstance = new ThumbnailStorageChangeObservable();

		private ThumbnailStorageChangeObservable() {
		}

		public static ThumbnailStorageChangeObservable getInstance() {
			return mInstance;
		}

		public void notifyChanges() {
			// Passes selfChange as true to every registered ContentObserver.
			notifyChange(true);
		}
	}

	private ThumbnailStorageManager() {
	}

	public static File getStorageDirPath(Context context) {
		return context.getDir("thumbnails", Context.MODE_PRIVATE);
	}

	public static File getStorageFile(Context context, int boormarkItemKey) {
		// For example, key 42 gives "42.jpg" inside the thumbnails directory, which is the name
		// purgeThumbnailStorage later checks for.
		return new File(getStorageDirPath(context), String.format("%s.jpg", boormarkItemKey));
	}

	/**
	 * Passing notNotifyObserver as true still writes missing files and updates the remembered id
	 * list, but raises no change notification.
	 */
	public static void syncThumbnailStorage(Context context, boolean notNotifyObserver) {
		Cursor cursor = null;
		
		try {
		ContentResolver cr = context.getContentResolver();
		cursor = cr.query(BrowserHistoryDataProvider.HISTORY_URI, new String[] { "_id", "thumbnail", "url" },
										getSearchAllThumbnailItemQuery(cr), null, "position");
		if (cursor == null)
			return;
		boolean fNotifyChange = false;
		
		// Sized to every row, but filled only for rows with a non-empty blob, so any slots left
		// over stay 0 and are part of the comparison.
		int[] thumbnailIds = new int[cursor.getCount()];
		int thumbCount = 0;
		cursor.moveToFirst();
		while(!cursor.isAfterLast()) {
			int id = cursor.getInt(cursor.getColumnIndex("_id"));
			byte[] thumb = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
			String url = cursor.getString(cursor.getColumnIndex("url"));
			// No overwrite here, so an existing file is kept and only missing files are written; a
			// true result means a new file was made.
			boolean backareStorePic = storePicture(context, id, thumb, false, url);
			fNotifyChange = fNotifyChange || backareStorePic;
			
			if(thumb != null && thumb.length > 0)
				thumbnailIds[thumbCount ++] = id;
			
			cursor.moveToNext();
		}
		
		// When a file was written, the list comparison is skipped and the remembered list is left
		// as it was.
		boolean fListChanged = fNotifyChange ? true : isThumbnailListChanged(thumbnailIds);

		if(!notNotifyObserver && fListChanged) {
			notifyChangesOnly();
		}
		
		} catch(SQLiteException e) {
			Log.e(LOG_TAG, "error while access DB", e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	public static void refreshOneThumbnailFile(Context context, int boormarkItemKey) {
		if(boormarkItemKey < 0)
			return ;
		
		ContentResolver cr = context.getContentResolver();
		// The id is appended to the URI and the same folder selection is applied, so a key outside
		// the folder yields no row and nothing is written.
		Cursor cursor = cr.query(Uri.withAppendedPath(BrowserHistoryDataProvider.HISTORY_URI, String.valueOf(boormarkItemKey)), new String[] { "thumbnail", "url" }, getSearchAllThumbnailItemQuery(cr), null, null);
		if (cursor != null) {
			if(cursor.moveToFirst())
			{
				byte[] thumb = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
				String url = cursor.getString(cursor.getColumnIndex("url"));
				// Overwrites any existing file, since this is called when one item's thumbnail is
				// known to have changed.
				storePicture(context, boormarkItemKey, thumb, true, url);
				// Observers are notified whenever the row has a blob, even if storePicture
				// declined to write it.
				if(thumb != null && thumb.length > 0)
					notifyChangesOnly();
			}
			
			cursor.close();
		}
	}
	
	/**
	 * delete all files which don't associate with current items
	 * @param context
	 */
	public static void purgeThumbnailStorage(Context context) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(	BrowserHistoryDataProvider.HISTORY_URI, new String[] { "_id" },
										getSearchAllThumbnailItemQuery(cr), null, "position");
		if (cursor != null) {
			final HashSet<String> usefulFileNames = new HashSet<String>();
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				// Builds the names the same way getStorageFile does; ids 3 and 7 keep "3.jpg" and
				// "7.jpg" and every other file in the directory is removed.
				usefulFileNames.add(getStorageFile(context, id).getName());
				cursor.moveToNext();
			}
			cursor.close();
			
			try {
				File f = getStorageDirPath(context);
				// If the query returns no cursor, this method is never reached and nothing is
				// deleted.
				if (f == null || !f.exists())
					return;
				
				File[] fileList = f.listFiles(new FilenameFilter() {
					
					@Override
					public boolean accept(File dir, String filename) {
						return !usefulFileNames.contains(filename);
					}
				});
				if(fileList != null) {
					for(File del : fileList) {
						// The delete result is ignored; a file that cannot be removed stays until
						// the next purge.
						del.delete();
					}
				}
			} catch (SecurityException e) {
				Log.e(LOG_TAG, "error in purging the thumbnail dir... ", e);
			}
		}
	}
	
	/**
	 * Must run off the UI thread: it sleeps and waits for runnables posted to the UI thread,
	 * taking up to about 25 seconds per url (5 s to start, 15 s of loading, 5 s for the
	 * screenshot).
	 */
	public static synchronized void refreshThumbnailData(final QuaraRenBrowserActivity activity) {
		synchronized (mThumbnailRefreshThreadLock) {
			if(activity.isFinishing())
				return;
			
			final ContentResolver cr = activity.getContentResolver();
			Cursor cursor = cr.query(BrowserHistoryDataProvider.HISTORY_URI,
							new String[] { "_id", "url" , "thumbnail" }, 
							getSearchAllThumbnailItemQuery(cr), null, "position");
			
			if (cursor != null) {
				cursor.moveToFirst();
				while(!cursor.isAfterLast()) {
					// The activity is checked before each row so a finishing activity ends the
					// loop and releases the cursor.
					if(activity.isFinishing()) {
						cursor.close();
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if(activity.getTabController() != null && activity.getTabController().getHiddenTab() == null) {
								}
							}
						});
						return;
					}
					
					final int id = cursor.getInt(cursor.getColumnIndex("_id"));
					final String url = cursor.getString(cursor.getColumnIndex("url"));
					byte[] thumbnail = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
					// Skips urls that have a preloaded picture, empty urls, and rows that already
					// have a thumbnail, so only missing screenshots are made.
					if(BrowserDatabaseHelper.getPreloadPic(url) != null || TextUtils.isEmpty(url) || (thumbnail != null && thumbnail.length != 0)) {
						cursor.moveToNext();
						continue;
					}
					
					Log.v(LOG_TAG, "prepare screenshot for url: " + url);
					// load the url in the hidden tab
					Runnable runnable = new Runnable() {
						public void run() {
							Log.d(LOG_TAG, "start loading url: " + url);
							if(activity.isFinishing()) {
								synchronized (this) {
									notifyAll();
								}
								return;
							}
							
							if(activity.getTabController() != null && activity.getTabController().getHiddenTab() != null) {
								activity.getTabController().getHiddenTab().doNavigation(url, true);
								synchronized (this) {
									notifyAll();
								}
							}
							return ;
						}
					};
					
					activity.runOnUiThread(runnable);

					try {
						synchronized (runnable) {
							// The wait is capped at 5000 ms, so if the hidden tab is missing and
							// no notify comes, the loop still moves on.
							runnable.wait(5000);
						}
					} catch (InterruptedException e) {
						Log.e(LOG_TAG, "fatal error in loading the url... ", e);
						cursor.moveToNext();
						continue;
					}
					
					// wait for the page to load
					int nloop = 0;
					// Five passes of 3000 ms give the hidden tab 15 seconds to load before the
					// screenshot.
					while(nloop < 5) {
						if(activity.isFinishing()) {
							cursor.close();
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if(activity.getTabController() != null && activity.getTabController().getHiddenTab() == null) {
									}
								}
							});
							return ;
						}
						
						// give the page time to load
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							Log.e(LOG_TAG, "error", e);
						}
						
						nloop ++;
					}
					
					// create bitmap for thumbnail
					runnable = new Runnable() {
						public void run() {
							Log.d(LOG_TAG, "stop loading url: " + url);
							if(activity.isFinishing()) {
								synchronized (this) {
									notifyAll();
								}
								return ;
							}
							if(activity.getTabController().getHiddenTab() == null) {
								synchronized (this) {
									notifyAll();
								}
								
								return ;
							}
							
							// first stop loading!!!
							activity.getTabController().getHiddenTab().getWebView().stopLoading();
							Bitmap thumbnail = QuaraRenWebViewUtils.createScreenshot(activity, activity.getTabController().getHiddenTab().getWebView());
							
							ContentValues map = new ContentValues();
							byte[] site = Bookmarks.bitmapToBytes(thumbnail);
				            String title = activity.getTabController().getHiddenTab().getWebView().getTitle();
				            if (!TextUtils.isEmpty(title)) {
				                map.put("title", title);
				            }
				            map.put("thumbnail", site);
				            map.put("mode", Integer.valueOf(activity.getTabController().getHiddenTab().getWebView().getMode()));
			                // The screenshot, title and mode are written back to the item's row
			                // before the file is stored.
			                cr.update(	Uri.withAppendedPath(BrowserHistoryDataProvider.HISTORY_URI, String.valueOf(id)),
											map, null, null);
							// Overwrites the file, and passes no url so the preloaded-picture
							// check is skipped.
							storePicture(activity, id, site, true, null);
							if(site != null && site.length > 0) {
								Log.d(LOG_TAG, "screenshot saved: " + url);
								notifyChangesOnly();
							} else {
								Log.d(LOG_TAG, "screenshot is empty: " + url);
							}
							
							// Wakes the worker thread waiting on this runnable so it can move to
							// the next row.
							synchronized (this) {
								notifyAll();
							}
						}
					};
					activity.runOnUiThread(runnable);

					try {
						synchronized (runnable) {
							runnable.wait(5000);
						}
					} catch (InterruptedException e) {
						Log.e(LOG_TAG, "error in creating screen shot...", e);
					}

					cursor.moveToNext();
				}
				cursor.close();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if(activity.getTabController() != null && activity.getTabController().getHiddenTab() == null) {
						}
					}
				});
			}
		}
	}
	
	private static void notifyChangesOnly() {
		ThumbnailStorageChangeObservable.getInstance().notifyChanges();
	}
	
	private static String getSearchAllThumbnailItemQuery(ContentResolver cr) {
		// For a folder id of 5 this gives "folder_id='5' AND bookmark='1'", the selection shared
		// by every query in this class.
		return String.format("%s='%d' AND %s='1'", "folder_id", BrowserHistoryDataProvider.getOneClickSystemFolderId(cr), "bookmark");
	}
	
	/**
	 * Returns false only when the new array has the same length and the same ids in the same order
	 * as the stored list; otherwise it replaces the stored list and returns true.
	 */
	private static boolean isThumbnailListChanged(int[] thumbnails) {
		synchronized(mLastThumbnailList) {
			boolean fListChanged = mLastThumbnailList.size() == thumbnails.length;
			if(fListChanged) {
				for(int i = 0; i < thumbnails.length; ++ i) {
					if(mLastThumbnailList.get(i).intValue() != thumbnails[i]) {
						fListChanged = false;
						break;
					}
				}
				
				if(fListChanged)
					return false;
			}
			
			mLastThumbnailList.clear();
			for(int thumb : thumbnails) {
				mLastThumbnailList.add(thumb);
			}
			return true;
		}
	}
	/**
	 * 
	 * @param context
	 * @param thumbnailIndex
	 * @param picInfo
	 * @param fForceOverwrite
	 * @param url url of the item; preloaded pictures are not stored
	 * @return outcome of the process
	 */
	private static boolean storePicture(Context context, int thumbnailIndex, byte[] picInfo, boolean fForceOverwrite, String url) {
		// Returns true only when the bitmap was compressed to the file; negative ids, preloaded
		// urls, empty data and existing files without forced overwrite all give false.
		if(thumbnailIndex < 0)
			return false;
		
		if(url != null && BrowserDatabaseHelper.getPreloadPic(url) != null) {
			return false;
		}
		
		if(picInfo == null || picInfo.length == 0) {
			return false;
		}
		
		boolean fSuc = false;
		FileOutputStream fos = null;
		try {
			Bitmap bm = BitmapFactory.decodeByteArray(picInfo, 0, picInfo.length);
			
			File filePic = getStorageFile(context, thumbnailIndex);
			if(!fForceOverwrite && filePic.exists() && !filePic.isDirectory()) {
				return false;
			}
			
			fos = new FileOutputStream(filePic);
			// Re-encodes the decoded blob as JPEG at quality 80, whatever format the blob had.
			fSuc = bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		} catch(SecurityException e) {
			Log.e(LOG_TAG, "error", e);
		} catch(FileNotFoundException e) {
			Log.e(LOG_TAG, "error", e);
		} finally {
			if(fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					Log.e(LOG_TAG, "error", e);
				}
			}
		}
		
		return fSuc;
	}
}
