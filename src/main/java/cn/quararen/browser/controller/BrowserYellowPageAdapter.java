/*
 * Feeds an ExpandableListView with site categories from BrowserYellowPageDataProvider: one group
 * per category, and one child row per line of up to mItemsPerLine sites. Each row view has four
 * fixed slots, whose ids sit in the parallel arrays arrayLayouts, arrayIcons and arrayTitles.
 * getChildView shows the slots a row needs, sizes them to split the screen width, and wires each
 * click to loadUrl, which navigates the Tab given to setTab. Expanding or collapsing a group saves
 * the titles of all expanded groups to the default shared preferences, unless setInitStatus(true)
 * has switched saving off.
 */
package cn.quararen.browser.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.model.BrowserYellowPageDataProvider;

import java.util.ArrayList;

public class BrowserYellowPageAdapter extends BaseExpandableListAdapter {

	public static final String LOGTAG = BrowserYellowPageAdapter.class.getName();
	
	/**
	 * Gaps in pixels: WIDTH_BETWEEN goes between slots and below inner rows, and WIDTH_TOP_BOTTOM
	 * goes above the first row and below the last.
	 */
	private static int WIDTH_BETWEEN = 8;
	private static int WIDTH_TOP_BOTTOM = 15;
	/**
	 * Parallel id tables indexed by slot 0 to 3, so mItemsPerLine must lie between 1 and 4; a
	 * larger value indexes past them, and 0 divides by zero in the width and row-count arithmetic.
	 */
	private int[] arrayLayouts;
	private int[] arrayIcons;
	private int[] arrayTitles;
	private ArrayList<BrowserYellowPageDataProvider.Category> mItems;
	private ExpandableListView mList;
	private int mItemsPerLine;
	private int mScreenWidth;
	private Context mContext;
	private Tab mTab;
	// Indicate that if now in initialization state
	private boolean mIsInitialization = true;

	public BrowserYellowPageAdapter(Context ctx,
			ExpandableListView list, int numPerLine) {
		mContext = ctx;
		mList = list;
		mItems = BrowserYellowPageDataProvider.getCategories(mContext);
		DisplayMetrics dm = new DisplayMetrics();
		dm = ctx.getApplicationContext().getResources()
				.getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		arrayLayouts = new int[] { R.id.first, R.id.second, R.id.third,
				R.id.fourth };
		arrayIcons = new int[] { R.id.wapsite_icon_first,
				R.id.wapsite_icon_second, R.id.wapsite_icon_third,
				R.id.wapsite_icon_fourth };
		arrayTitles = new int[] { R.id.website_title_first,
				R.id.website_title_second, R.id.website_title_third,
				R.id.website_title_fourth };
		mItemsPerLine = numPerLine;
		// Leaves the flag false after construction, so expand and collapse events are saved from
		// the start unless a caller sets it back to true.
		setInitStatus(false);
	}

	public void setTab(Tab tab) {
		mTab = tab;
	}

	public void setInitStatus(boolean value) {
		mIsInitialization = value;
	}

	public String getGroupTitle(int groupPosition) {
		// Out-of-range positions throw rather than return null; saveGroupExpandStatus only passes
		// indexes below getGroupCount.
		if (groupPosition < 0 || groupPosition >= mItems.size())
			throw new IllegalArgumentException(LOGTAG+"get group title out of bound.");

		return mItems.get(groupPosition)._title;
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		if (true != mIsInitialization)
			saveGroupExpandStatus(groupPosition);
		super.onGroupCollapsed(groupPosition);
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		if (true != mIsInitialization)
			saveGroupExpandStatus(groupPosition);
		super.onGroupExpanded(groupPosition);
	}

	/**
	 * Ignores its argument and rebuilds the whole value from mList. Each expanded group adds a tab
	 * and then its title, so open groups titled A and C give "\tA\tC", and no open groups give an
	 * empty string.
	 */
	private void saveGroupExpandStatus(int clickGroupPosition) {
		String strExpandStatus = "";
		for (int i = 0; i < getGroupCount(); ++i) {
			if (mList.isGroupExpanded(i)) {
				strExpandStatus = strExpandStatus.concat("\t"
						+ getGroupTitle(i));
			}
		}
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putString("yellowPageExpandStatus", strExpandStatus);
		ed.commit();
	}

	/**
	 * Groups and children carry no data objects or ids; the views read mItems directly by
	 * position.
	 */
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public android.view.View getChildView(int groupPosition,
			final int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (null == convertView) {
			LayoutInflater factory = LayoutInflater.from(mContext);
			convertView = factory.inflate(R.layout.browser_yellowpage_item,
					null);
		}
		// Slot width after 8-pixel gaps at both edges and between slots: a 480-pixel screen with 4
		// per line gives (480 - 8*5)/4 = 110.
		final int width = (mScreenWidth - WIDTH_BETWEEN * (mItemsPerLine + 1))
				/ mItemsPerLine;
		// A recycled view may still show slots from another row, so all four are hidden first and
		// only this row's sites are shown again below.
		for (int i = 0; i < arrayLayouts.length; i++) {
			((LinearLayout) convertView.findViewById(arrayLayouts[i]))
					.setVisibility(View.GONE);
		}

		// Clears padding left on a recycled view before choosing padding for this row's position.
		convertView.setPadding(0, 0, 0, 0);

		final ArrayList<BrowserYellowPageDataProvider.Site> array = mItems
				.get(groupPosition)._sites;
		// Sites for this row: with 10 sites and 4 per line, row 2 gives begin 8 and end min(12,
		// 10) = 10, so only slots 0 and 1 are shown.
		int begin = (childPosition) * mItemsPerLine;
		int end = begin + mItemsPerLine < array.size() ? begin + mItemsPerLine
				: array.size();
		// Child positions are compared against the row count, so the bottom-padding branch for
		// the last row matches the final row of sites.
		if (childPosition == 0)
			convertView.setPadding(0, WIDTH_TOP_BOTTOM, 0, WIDTH_BETWEEN);
		else if (childPosition == getChildrenCount(groupPosition) - 1) {
			convertView.setPadding(0, 0, 0, WIDTH_TOP_BOTTOM);
		} else if (childPosition < getChildrenCount(groupPosition)) {
			convertView.setPadding(0, 0, 0, WIDTH_BETWEEN);
		}

		final int indexBegin = begin;
		for (int i = indexBegin; i < end; i++) {
			// Copied into a final local so that each click listener opens the site of its own
			// slot.
			final int index = i;
			// Slot within the row; begin is a multiple of mItemsPerLine, so the slots run from 0
			// upward.
			final int id = i % mItemsPerLine;
			LinearLayout layout = (LinearLayout) convertView
					.findViewById(arrayLayouts[id]);
			layout.setVisibility(View.VISIBLE);
			// The icon is shown only for sites flagged _isWapsite; it is set both ways because the
			// view may be recycled.
			if (!array.get(i)._isWapsite) {
				(((ImageView) convertView.findViewById(arrayIcons[id])))
						.setVisibility(View.GONE);
			} else {
				(((ImageView) convertView.findViewById(arrayIcons[id])))
						.setVisibility(View.VISIBLE);
			}
			((TextView) convertView.findViewById(arrayTitles[id]))
					.setText(array.get(i)._title);
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadUrl(Uri.parse(array.get(index)._url));
				}
			});
			if (layout != null) {
				ViewGroup.LayoutParams params = layout.getLayoutParams();
				params.width = width;
				layout.setLayoutParams(params);
			}

		}
		// set the last child of last group a height
		if (groupPosition == (getGroupCount() - 1) && end == array.size())
			convertView.setPadding(0, 0, 0, 15);

		return convertView;
	}

	private void loadUrl(Uri uri) {
		// Clicks do nothing until setTab has supplied a tab.
		if (null != mTab)
			mTab.doNavigation(uri.toString());
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Rows needed, rounded up: 10 sites at 4 per line give (10 + 3) / 4 = 3, and an empty
		// category gives 0.
		return (mItems.get(groupPosition)._sites.size() + mItemsPerLine - 1)
				/ mItemsPerLine;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public int getGroupCount() {
		return mItems.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.browser_yellowpage_header, null);
		}

		// Picks one of two header icons depending on whether the group is open.
		if (isExpanded) {
			((ImageView) convertView.findViewById(R.id.expand_icon))
					.setImageResource(R.drawable.daohang_header_icon_shouqi);
		} else {
			((ImageView) convertView.findViewById(R.id.expand_icon))
					.setImageResource(R.drawable.daohang_header_icon_zhankai);
		}
		((TextView) convertView.findViewById(R.id.yellowpage_header))
				.setText(mItems.get(groupPosition)._title);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Rows themselves are not selectable; clicks go to the per-slot listeners set in
		// getChildView.
		return false;
	}
}
