/*
 * Shows browser history visited after the last clear time as an expandable list, grouped into
 * DateSorter day bins with the newest first. The constructor queries the history provider and
 * builds mItemMap, a row count per bin. It then registers a content observer, which re-queries,
 * rebuilds the map and notifies the list on every change. Group positions count only non-empty
 * bins, so groupPositionToBin maps a group to its DateSorter bin, and moveCursorToChildPosition
 * adds the counts of earlier bins to reach the cursor row. getChildView binds the title, URL, icon
 * and bookmark toggle of that row.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DateSorter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.api_v8.BrowserInternal;
import cn.quararen.browser.model.BrowserHistoryDataProvider;

import java.util.Vector;

public class HistoryAdapter extends BaseExpandableListAdapter {

	private final static String LOGTAG = "cn.quararen.browser.controller.HistoryAdapter";
	private Context mContext;
	private Cursor mCursor;
	private int mIdIndex;
	private int mDateIndex;
	private DateSorter mDateSorter;
	private ChangeObserver mContentObserver;
	private Vector<DataSetObserver> mObservers;
	private int[] mItemMap;
	private int mNumberOfBins;

	public HistoryAdapter(Activity context, int dateIndex) {
		mContext = context;
		mDateSorter = new DateSorter(context);
		// The stored clear time defaults to 0, so with no clear recorded every row whose date is
		// greater than 0 is listed.
		long preTime = PreferenceManager.getDefaultSharedPreferences(mContext)
				.getLong("clear_history_date", 0);
		final String WHERE_HISTORY = "visits > 0 AND date > ? ";
		String order = "date DESC";
		mCursor = context.managedQuery(
				BrowserHistoryDataProvider.HISTORY_URI,
				BrowserInternal.HISTORY_PROJECTION, WHERE_HISTORY,
				new String[] { String.valueOf(preTime) }, order);
		// With a null cursor the map is never built and no observer is registered, so
		// mNumberOfBins stays 0 and the list shows no groups.
		if (mCursor != null) {
			mIdIndex = mCursor.getColumnIndexOrThrow("_id");
			// dateIndex is the caller's column index of the visit date, used by every bin lookup.
			mDateIndex = dateIndex;
			buildMap();
			mContentObserver = new ChangeObserver(new Handler());
			mContext.getContentResolver().registerContentObserver(
					BrowserHistoryDataProvider.HISTORY_URI, true,
					mContentObserver);
		}
	}
	
	public void unRegisterContentObserver(){
		mContext.getContentResolver().unregisterContentObserver(mContentObserver);
	}

	/**
	 * Scans the cursor from the start for the row with this _id and returns its group position, or
	 * -1 if there is none. When a bin before it is empty the group is the number of non-empty bins
	 * before its bin; with counts {3,0,2,...} a row in bin 2 is group 1.
	 */
	int groupFromChildId(long id) {
		long itemId;
		int group = -1;
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
			itemId = mCursor.getLong(mIdIndex);
			if (itemId == id) {
				int bin = mDateSorter.getIndex(mCursor.getLong(mDateIndex));
				if (DateSorter.DAY_COUNT == mNumberOfBins) {
					return bin;
				}

				group = 0;
				for (int j = 0; j < bin; j++) {
					if (mItemMap[j] != 0) {
						group++;
					}
				}
				break;
			}
			mCursor.moveToNext();
		}
		return group;
	}

	// Counts the rows of each date bin; the cursor is sorted newest first.
	private void buildMap() {
		int[] items = new int[DateSorter.DAY_COUNT];
		for (int j = 0; j < items.length; j++) {
			items[j] = 0;
		}
		int binCount = 0;
		// The query sorts date DESC, so bin indices never decrease down the cursor and pos only
		// moves forward to each newly opened bin.
		if (mCursor.moveToFirst() == true && mCursor.getCount() > 0) {
			int pos = -1;
			while (!mCursor.isAfterLast()) {
				long value = mCursor.getLong(mDateIndex);
				int bin = mDateSorter.getIndex(value);
				if (bin > pos) {
					binCount++;
					// Rows of the oldest bin are counted in one step as the rows left: with 10
					// rows and its first row at position 6 it gets 4.
					if (bin == DateSorter.DAY_COUNT - 1) {
						items[bin] = mCursor.getCount() - mCursor.getPosition();
						break;
					}
					pos = bin;
				}
				items[pos]++;
				mCursor.moveToNext();
			}
		}
		// mNumberOfBins counts only the bins that received rows, which is why group and bin
		// numbers can differ.
		mNumberOfBins = binCount;
		mItemMap = items;
	}

	public int getChildMode(int groupPosition, int childPosition) {
		moveCursorToChildPosition(groupPosition, childPosition);
		// Column 12 of the history projection holds the mode that getChildView also passes to
		// addBookmark.
		return mCursor.getInt(12);
	}

	public String getChildUrl(int groupPosition, int childPosition) {
	    // Returns null when the cursor is closed or the computed position is not a valid row.
	    return moveCursorToChildPosition(groupPosition, childPosition) ? mCursor
	            .getString(1) : null;
	}
	
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Out-of-range positions return no view instead of reaching groupPositionToBin, which
		// would throw.
		if (groupPosition < 0 || groupPosition >= getGroupCount())
			return null;
		if (childPosition < 0
				|| childPosition >= getChildrenCount(groupPosition))
			return null;
		try {
			moveCursorToChildPosition(groupPosition, childPosition);
			final String title = mCursor
					.getString(5);
			final String urlStr = mCursor
					.getString(1);
			final int id = mCursor
					.getInt(0);
			final int mode = mCursor.getInt(12);
			// getChildId repositions the cursor to this same child, so the blob reads after it
			// still come from this row.
			final int child_id = (int) getChildId(groupPosition, childPosition);
			final byte[] data = mCursor
					.getBlob(6);
			final byte[] thumbnail = mCursor
					.getBlob(mCursor.getColumnIndex("touch_icon"));
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.bookmark_most_visited_itemview, null);
			}
			TextView display;
			display = (TextView) convertView
					.findViewById(R.id.TextViewFolderItem);
			display.setText(title);
			display = (TextView) convertView
					.findViewById(R.id.TextViewFolderItemUrl);
			display.setText(urlStr);
			// The touch icon is preferred, then the favicon blob, then a default web icon.
			if (thumbnail == null || thumbnail.length == 0) {
				if (data == null || data.length == 0) {
					ImageView iconView = (ImageView) convertView
							.findViewById(R.id.ImageViewFolderItem);
					iconView.setImageResource(R.drawable.browser_label_icon_web_1);
				} else {
					ImageView iconView = (ImageView) convertView
							.findViewById(R.id.ImageViewFolderItem);
					iconView.setImageBitmap(BitmapFactory.decodeByteArray(data,
							0, data.length));
				}
			} else {
				ImageView iconView = (ImageView) convertView
						.findViewById(R.id.ImageViewFolderItem);
				iconView.setImageBitmap(BitmapFactory.decodeByteArray(thumbnail,
						0, thumbnail.length));
			}
			
			// getIsBookmark reads column 4 of whatever row the cursor is on, so it must run while
			// the cursor is still on this child.
			if (getIsBookmark(child_id)) {
				ImageView iconView = (ImageView) convertView
						.findViewById(R.id.ImageViewFolderItem2);
				iconView.setImageResource(R.drawable.add_bookmark_2);
			} else {
				ImageView iconView = (ImageView) convertView
						.findViewById(R.id.ImageViewFolderItem2);
				iconView.setImageResource(R.drawable.add_bookmark);
			}
			// The same icon choice is decoded again into a final bitmap that the click listener
			// captures for addBookmark.
			final Bitmap itemIcon;
			if (thumbnail!= null && thumbnail.length != 0) {
				itemIcon = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
			} else if(data != null && data.length != 0){
				itemIcon = BitmapFactory.decodeByteArray(data, 0, data.length);
			}else{
				itemIcon = null;
			}
			ImageView iconView = (ImageView) convertView
					.findViewById(R.id.ImageViewFolderItem2);
			iconView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is queried again by _id at click time because mCursor may be on
					// another row by then; column 4 equal to 1 means the row is already a
					// bookmark, so the click removes it, and otherwise adds it.
					Cursor cursor = mContext.getContentResolver().query(
							BrowserHistoryDataProvider.HISTORY_URI,
							BrowserInternal.HISTORY_PROJECTION, "_id=?",
							new String[] { String.valueOf(id) }, null);
					if (cursor != null) {
						//if isBookmark is true, cancel bookmark.
						if (cursor.moveToFirst()
								&& cursor
										.getInt(4) == 1) {
							Bookmarks.removeFromBookmarks(mContext,
									mContext.getContentResolver(), id);
							HistoryAdapter.this.notifyDataSetChanged();
						} else {
							Bookmarks.addBookmark(mContext,
									mContext.getContentResolver(), urlStr,
									title, null, itemIcon, true, mode);
							HistoryAdapter.this.notifyDataSetChanged();
						}
						cursor.close();
					}
				}
			});
			return convertView;
			
		} catch (SQLiteException e) {
			Log.e(LOGTAG, "error while accessing DB", e);
			return convertView;
		}
	}

	/**
	 * Adds the counts of all bins before the group's bin to the child index: with counts {3,0,2},
	 * group 1 maps to bin 2, so child 1 is row 1+0+3=4.
	 */
	boolean moveCursorToChildPosition(int groupPosition, int childPosition) {
		if (mCursor.isClosed()) {
			return false;
		}
		int pos;
		int bin = groupPositionToBin(groupPosition);
		for (pos = childPosition; bin > 0; bin--) {
			pos += mItemMap[bin - 1];
		}
		return mCursor.moveToPosition(pos);
	}

	private int groupPositionToBin(int groupPosition) {
		if (groupPosition < 0 || groupPosition >= DateSorter.DAY_COUNT) {
			throw new AssertionError("group position out of range");
		}
		// When every bin has rows, or none do, group positions and bins coincide.
		if (DateSorter.DAY_COUNT == mNumberOfBins || mNumberOfBins == 0) {
			return groupPosition;
		}
		int groupPos = groupPosition;
		int bin = -1;
		// Walks bins and decrements groupPos at each non-empty one, stopping at the bin where it
		// drops below zero; with {3,0,2} and group 1, bin 0 gives 0, bin 1 is skipped and bin 2
		// gives -1, so bin 2 is returned.
		while (groupPos > -1) {
			bin++;
			if (mItemMap.length > bin && mItemMap[bin] != 0) {
				groupPos--;
			}
		}
		return bin;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		String label = mDateSorter.getLabel(groupPositionToBin(groupPosition));
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.history_header, null);
		}
		((TextView) convertView.findViewById(R.id.history_header))
				.setText(label);
		// Every header except the first shows the toolbar image.
		if(groupPosition > 0){
			((ImageView) convertView.findViewById(R.id.history_toolbar_imageview))
			.setVisibility(View.VISIBLE);
		}else{
			((ImageView) convertView.findViewById(R.id.history_toolbar_imageview))
			.setVisibility(View.GONE);

		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are row ids and positions shift after each re-query, so they are reported as
		// unstable.
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		if (moveCursorToChildPosition(groupPosition, childPosition)) {
			return mCursor.getLong(mIdIndex);
		}
		// 0 is returned when the cursor is closed or the position is not a valid row.
		return 0;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mItemMap[groupPositionToBin(groupPosition)];
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return mNumberOfBins;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * Re-queries with the same filter and order as the constructor whenever the history URI or its
	 * descendants change.
	 */
	private class ChangeObserver extends ContentObserver {
		public ChangeObserver(Handler handler) {
			super(new Handler());
		}

		@Override
		public boolean deliverSelfNotifications() {
			// Self notifications are accepted, so changes made through this adapter's own content
			// resolver also refresh it.
			return true;
		}

		@Override
		public void onChange(boolean selfChange) {
			try {
				long preTime = PreferenceManager.getDefaultSharedPreferences(
						mContext).getLong("clear_history_date", 0);
				final String WHERE_HISTORY = "visits > 0 AND date > ? ";
				String order = "date DESC";
				// The new cursor replaces mCursor before buildMap recounts it; an
				// IllegalStateException is logged and the list is notified anyway.
				mCursor = ((Activity) mContext).managedQuery(
						BrowserHistoryDataProvider.HISTORY_URI,
						BrowserInternal.HISTORY_PROJECTION, WHERE_HISTORY,
						new String[] { String.valueOf(preTime) }, order);
				buildMap();
			} catch (IllegalStateException e) {
				Log.e(LOGTAG, "error", e);
			}
			notifyDataSetChanged();
		}
	}

	/**
     * 是否已经是标签
     */
	private boolean getIsBookmark(int id){
		// Column 4 equal to 1 marks the current row as bookmarked.
		return 1 == mCursor.getInt(4);
	}
}
