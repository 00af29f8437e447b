/*
 * Static helpers that manage bookmark folders through the provider's folder URI. addBookmarkFolder
 * treats the title as a key, refusing a second folder with the same title, and getFolderIdByTitle
 * relies on that to map a title back to a row id. Removing a folder also clears folder_id on
 * history rows that pointed at it, and the two update methods rewrite a single column of one
 * folder selected by id.
 */
package cn.quararen.browser.controller;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.model.BrowserHistoryDataProvider;

import java.util.Date;

public class BookmarkFolder {

	private static final String LOGTAG = "cn.quararen.browser.controller.BookmarkFolder";

	/**
	 * Returns false when a folder with this title already exists or the provider throws
	 * IllegalStateException; the cursor is closed whenever it was opened.
	 */
	public static boolean addBookmarkFolder(Context context, ContentResolver cr, final String title){
		ContentValues map = new ContentValues();
		long currentMillis = new Date().getTime();
		Cursor c = null;
		boolean isSuccess = true;

		try {
			c = cr.query(BrowserHistoryDataProvider.FOLDER_URI, BrowserInternal.HISTORY_FOLDER_PROJECTION,
					"title=?", new String[]{title}, null);

			if(c.moveToFirst()){
				isSuccess = false;
			} else {
				map.put("created", currentMillis);
				map.put("date", currentMillis);
				map.put("flags", 0);
				map.put("title", title);
				// The initial position is the creation time in milliseconds, so folders made later
				// get larger positions.
				map.put("position", currentMillis);
				cr.insert(BrowserHistoryDataProvider.FOLDER_URI, map);
			}



		} catch (IllegalStateException e) {
			Log.e(LOGTAG, "add bookmark folder " , e);
			isSuccess = false;
		} finally {
			if(c != null)
			{
				c.close();
			}
		}

		return isSuccess;
	}

	/**
	 * Returns the id of the first folder with this exact title, or -1 when none matches.
	 */
	public static int getFolderIdByTitle(ContentResolver cr, final String title){
		Cursor c = cr.query(BrowserHistoryDataProvider.FOLDER_URI, BrowserInternal.HISTORY_FOLDER_PROJECTION,
				"title=?", new String[]{title}, null);
		int id = -1;
		if(c.moveToFirst()){
			id = c.getInt(0);
		}
		c.close();

		return id;
	}

	public static void removeBookmarkFolder(Context context, ContentResolver cr, int id){
		try {
			// The folder row is deleted before its bookmarks are detached; the id is an int, so
			// the concatenated selection holds only digits.
			cr.delete(BrowserHistoryDataProvider.FOLDER_URI,"_id=" + String.valueOf(id),null);
			// Its bookmarks go back to the default folder.
			ContentValues map = new ContentValues();
			map.putNull("folder_id");
			cr.update(BrowserHistoryDataProvider.HISTORY_URI, map, "folder_id = ?", new String[] { String.valueOf(id) });
			// A null context skips only the toast; the delete and update still run.
			if (context != null) {
				Toast.makeText(context, R.string.bookmark_folder_deleted,
						Toast.LENGTH_SHORT).show();
			}
		} catch (IllegalStateException e) {
			Log.e(LOGTAG, "remove bookmark folder", e);
		}
	}

	/**
	 * Position is stored as a real number, so a folder can be placed between two neighbours without
	 * renumbering the others. A double keeps the millisecond creation times exact.
	 */
	public static void updatePositionById(Context context, long id, ContentResolver cr, double position){
		String selectedId = "_id=" + id;
		ContentValues map = new ContentValues();
		map.put("position", position);
		cr.update(BrowserHistoryDataProvider.FOLDER_URI, map, selectedId, null);
	}


	/**
	 * No duplicate-title check happens here, unlike addBookmarkFolder.
	 */
	public static void updateTitleById(Context context, long id, ContentResolver cr, String title){
		String selectedId = "_id =" + String.valueOf(id);
		ContentValues map = new ContentValues();
		map.put("title", title);
		cr.update(BrowserHistoryDataProvider.FOLDER_URI, map, selectedId, null);
	}
}
