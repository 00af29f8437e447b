/*
 * Binds browser history rows to a list for one of three tabs: favourites, most visited, or full
 * history. getData runs a managed query chosen by the tab id into mCursor, and getCount, getView
 * and the position getters all read that shared cursor by moving it to the requested row. The
 * constructor queries first and then registers a content observer on the history URI, so each
 * provider change re-runs getData and refreshes the list until unRegisterContentObserver is
 * called. Tapping the star icon in a row re-reads that row from the provider and either removes or
 * adds the bookmark, which in turn fires the observer.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.model.BrowserHistoryDataProvider;

public class BookmarkAdapter extends BaseAdapter {

	public final static int TAB_NAME_FAVORITE = 0x000;
	public final static int TAB_NAME_MOSTVISITED = 0x001;
	public final static int TAB_NAME_HISTORY = 0x002;
	private final Activity mContext;
	private Cursor mCursor;
	private int bookmarkTabNameId;

	/**
	 * Replaces mCursor with a new managed query, so the activity handles the cursor's lifecycle;
	 * an unknown tab id throws AssertionError instead of leaving the old cursor in place.
	 */
	public void getData(Activity mContext, int bookmarkTabNameId) {
		String orderby = "visits DESC";

		String date = "date DESC";

		switch (bookmarkTabNameId) {
		case TAB_NAME_FAVORITE:
			mCursor = mContext.managedQuery(BrowserHistoryDataProvider.HISTORY_URI,
					BrowserInternal.HISTORY_PROJECTION, "bookmark = 1", null,
					orderby);
			break;

		case TAB_NAME_MOSTVISITED:
			// The last clear time defaults to 0 when never stored, so a fresh install lists every
			// row with visits and a positive date, while a clear at time T hides all rows dated T
			// or earlier.
			long lastClearedTime = PreferenceManager.getDefaultSharedPreferences(
					mContext).getLong("clear_history_date", 0);

			mCursor = mContext.managedQuery(BrowserHistoryDataProvider.HISTORY_URI,
					BrowserInternal.HISTORY_PROJECTION,
					"visits != 0 AND date > ?",
					new String[] {String.valueOf(lastClearedTime)}, orderby);

			break;

		case TAB_NAME_HISTORY:
			mCursor = mContext.managedQuery(BrowserHistoryDataProvider.HISTORY_URI,
					BrowserInternal.HISTORY_PROJECTION, "visits > 0 AND date > 0", null,
					date);
			break;
		default:
			throw new AssertionError("the bookmark center doesn't have the tab. Please have a check.");
		}
	}

	public BookmarkAdapter(Activity context, int bookmarkTabNameId) {
		mContext = context;
		this.bookmarkTabNameId = bookmarkTabNameId;

		// Must run before the observer is registered so getCount and getView have a cursor from
		// the first layout.
		getData(context, this.bookmarkTabNameId);

		//注册监听数据库的变化
		mContentObserver = new MyContentObserver(new Handler());
		mContext.getContentResolver().registerContentObserver(
				BrowserHistoryDataProvider.HISTORY_URI, true, mContentObserver);

	}

	/**
	 * 解除对数据库变化的监听
	 */
	public void unRegisterContentObserver(){
		mContext.getContentResolver().unregisterContentObserver(mContentObserver);
	}

	/**
	 * Each getter moves the shared cursor, so afterwards its current row is the one last asked
	 * for.
	 */
	public String getUrl(int position) {
		if (position < 0 || position > getCount()) {
			throw new IllegalArgumentException(
					"BrowserBookmarksAdapter tried to get a view out of range");
		}
		mCursor.moveToPosition(position);
		return mCursor.getString(1);
	}

	public String getTitle(int position) {
		if (position < 0 || position > getCount()) {
			throw new IllegalArgumentException(
					"BrowserBookmarksAdapter tried to get a view out of range");
		}
		mCursor.moveToPosition(position);
		return mCursor.getString(5);
	}

	public int getMode(int position) {
		if (position < 0 || position > getCount()) {
			throw new IllegalArgumentException(
					"BrowserBookmarksAdapter tried to get a view out of range");
		}
		mCursor.moveToPosition(position);
		// Returns column 12 of the history projection as an int.
		return mCursor.getInt(12);
	}

	@Override
	public int getCount() {
		// A null cursor is reported as an empty list rather than failing.
		return mCursor == null ? 0 : mCursor.getCount();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		mCursor.moveToPosition(position);
		// Column 0 is the row id, the same value the click handler in getView matches with
		// "_id=?".
		return mCursor.getLong(0);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		

		
		if (position < 0 || position > getCount()) {
			throw new IllegalArgumentException(
					"BrowserBookmarksAdapter tried to get a view out of range");
		}
		
		mCursor.moveToPosition(position);
		final String title = mCursor.getString(5);
		final String url = mCursor.getString(1);

		final int id = mCursor.getInt(0);
		
		byte data[] = mCursor.getBlob(6);
		// The touch icon column is looked up by name, while the other columns rely on their fixed
		// positions in the history projection.
		byte touchicon[] = mCursor.getBlob(mCursor.getColumnIndex("touch_icon"));
		
		
		if (convertView == null) {
			convertView =
					LayoutInflater.from(mContext).inflate(
							R.layout.bookmark_most_visited_itemview, null);
			
		}
		
		((TextView) convertView.findViewById(R.id.TextViewFolderItem)).setText(title);
		((TextView) convertView.findViewById(R.id.TextViewFolderItemUrl)).setText(url);
		
		// A non-empty touch icon wins over the blob in column 6; with neither present the default
		// web icon is shown.
		if (touchicon != null && touchicon.length != 0) {
			((ImageView) convertView.findViewById(R.id.ImageViewFolderItem)).setImageBitmap(BitmapFactory
					.decodeByteArray(touchicon, 0, touchicon.length));
		} else if (data != null && data.length != 0) {
			((ImageView) convertView.findViewById(R.id.ImageViewFolderItem)).setImageBitmap(BitmapFactory
					.decodeByteArray(data, 0, data.length));
		} else {
			((ImageView) convertView.findViewById(R.id.ImageViewFolderItem)).setImageResource(R.drawable.reader_web_icon);
		}
		
		

		// getIsBookmark reads the cursor's current row without moving it, so it relies on the
		// moveToPosition call above.
		if (getIsBookmark(position)) {
			((ImageView) convertView.findViewById(R.id.ImageViewFolderItem2))
					.setImageResource(R.drawable.add_bookmark_2);
		} else {
			((ImageView) convertView.findViewById(R.id.ImageViewFolderItem2))
					.setImageResource(R.drawable.add_bookmark);
		}
		
		// The same icon choice is decoded again into a bitmap kept for the click handler, left
		// null when the row has no icon bytes.
		Bitmap bitmap = null;

		if (touchicon != null && touchicon.length != 0) {
			bitmap = BitmapFactory
					.decodeByteArray(touchicon, 0, touchicon.length);
		} else if (data != null && data.length != 0) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}

		final Bitmap mbitmap = bitmap;
		((ImageView) convertView.findViewById(R.id.ImageViewFolderItem2)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Re-queries this row by id at click time, so the add or remove choice follows the
				// provider's current state rather than the cursor as it was when the view was
				// bound.
				Cursor c = mContext.getContentResolver().query(BrowserHistoryDataProvider.HISTORY_URI,
						BrowserInternal.HISTORY_PROJECTION,
						"_id=?",
						new String[] {String.valueOf(id)}, null);
				if (c != null) {
					// Column 4 equal to 1 removes the row from bookmarks; any other value, or no
					// matching row, adds it with the captured url, title and bitmap.
					if (c.moveToFirst() && 1 == c.getInt(4)) {
						Bookmarks.removeFromBookmarks(mContext, mContext.getContentResolver(), id);

						notifyDataSetChanged();
					} else {				

						Bookmarks.addBookmark(mContext, mContext.getContentResolver(), url, title,
								null, mbitmap, true, 0);
						
						notifyDataSetChanged();
					}
					c.close();
					
				}
			
			}
		});
		
		
		return convertView;
	}
	
	/**
	 * Positions outside the range check return false; otherwise column 4 of whatever row the
	 * cursor is on decides.
	 */
	private boolean getIsBookmark(int position){
		if (position < 0 || position > getCount()) {

		} else {
			return 1 == mCursor.getInt(4); 
		}
		return false;
	}
	
private MyContentObserver mContentObserver;
	
	/**
	 * Registered with descendant notification on, so changes on URIs under the history URI also
	 * arrive here, delivered through the handler created on the constructor's thread.
	 */
	class MyContentObserver extends ContentObserver {
		public MyContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);

			// Requery the current tab and refresh the list.
			getData(mContext, bookmarkTabNameId);
			
			notifyDataSetChanged();
		}
	}

}
