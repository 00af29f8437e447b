/*
 * Draws a horizontal strip of tab titles, with mTabViews in the same order as the child views and
 * one tab shown as active. Callers add, remove, retitle and switch tabs by index, and attach click
 * handlers per tab and per button; this view only changes how tabs look. The active tab is
 * narrower and shows its close button, while inactive tabs are wider and show their title. A
 * downward drag on a tab switches the host activity's screen mode.
 */
package cn.quararen.browser.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;

import java.util.ArrayList;
import java.util.List;

public class TabSelectView extends LinearLayout {

	/**
	 * One tab: inflates the title layout into itself and keeps the frame, the title and the close
	 * button. A single touch listener shared by all three watches only vertical drags.
	 */
	private class TabView extends LinearLayout {

		private LinearLayout mRootView;
		private RelativeLayout mFrameView;// tab底框
		private TextView mTitleView;
		private ImageButton mCloseBtn;
		private long downTime;
		private float downYValue;

		public TabView(Context context) {
			super(context);

			mRootView = (LinearLayout) LayoutInflater.from(context).inflate(
					R.layout.tabtitle, this);
			mFrameView = (RelativeLayout) mRootView
					.findViewById(R.id.RelativeLayout_titleView);
			mTitleView = (TextView) mRootView
					.findViewById(R.id.tabtitle_TextView);
			mCloseBtn = (ImageButton) mRootView
					.findViewById(R.id.tabtitle_ImageButton);

			OnTouchListener tl = new OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:

						// The down position is stored on the tab, so whichever of the three child
						// views receives the up event compares against it.
						downYValue = event.getY();
						downTime = event.getEventTime();
						break;

					case MotionEvent.ACTION_UP:

						float upYValue = event.getY();
						float distence = Math.abs(downYValue - upYValue);

						// A drag counts only when it moves downward by more than 10 pixels.
						// Example: down at y=5 and up at y=20 gives 15 and switches the mode; up
						// at y=12 gives 7 and does nothing. Mode 10 is used only when the tab bar
						// is always shown and the URL bar is hidden; every other qualifying drag
						// uses 8.
						if (downYValue < upYValue && distence > 10
								&& BrowserSettings.getInstance()
										.getAlwaysShowTabBar()) {
							// mContext is cast to QuaraRenBrowserActivity, so this view only works
							// when created by that activity.
							if (((QuaraRenBrowserActivity) mContext)
									.isHideUrlBar()) {
								((QuaraRenBrowserActivity) mContext)
										.switchScreenMode(10,
												false);
							} else {
								((QuaraRenBrowserActivity) mContext)
										.switchScreenMode(8,
												false);
							}
						} else if (downYValue < upYValue && distence > 10) {
							((QuaraRenBrowserActivity) mContext)
									.switchScreenMode(8,
											false);
						}
						break;

					default:
						break;
					}

					// Returning false leaves the event unconsumed, so the click listeners still
					// fire after a touch.
					return false;
				}
			};

			mTitleView.setOnTouchListener(tl);
			mCloseBtn.setOnTouchListener(tl);
			mFrameView.setOnTouchListener(tl);
		}

		/**
		 * Active look: the close button is shown, the title is hidden and the narrower params
		 * apply. A tap on the frame is forwarded to the close button's listener.
		 */
		public void setActive() {

			mCloseBtn.setVisibility(View.VISIBLE);
			mTitleView.setVisibility(View.GONE);

			mFrameView.setSelected(true);
			mFrameView.setLayoutParams(mLayoutParamsActiveTab);

			mFrameView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Link the Tab selection to the "close button" (as now
					// the close button
					// is shown when the tab is active.)
					mCloseBtn.performClick();
				}
			});
		}

		/**
		 * Inactive look: the title is shown with the wider params, and a tap on the frame is
		 * forwarded to the title's switch listener.
		 */
		public void setInactive() {

			mCloseBtn.setVisibility(View.GONE);
			mTitleView.setVisibility(View.VISIBLE);

			mFrameView.setSelected(false);
			mFrameView.setLayoutParams(mLayoutParamsInactiveTab);

			mFrameView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Link the Tab selection to the "switch button"
					mTitleView.performClick();
				}
			});
		}

		public void setTitle(String title) {
			mTitleView.setText(title);
		}

		public void setOnClickListener(int button, View.OnClickListener click) {
			switch (button) {
			case TabSelectView.SWITCH_CLICK:
				mTitleView.setOnClickListener(click);

			case TabSelectView.CLOSE_CLICK:
				mCloseBtn.setOnClickListener(click);
				break;
			default:
				break;
			}
		}
	}

	public static final int SWITCH_CLICK = 0;
	public static final int CLOSE_CLICK = 1;

	private Context mContext;
	/**
	 * The child views and this list are kept at the same indices; every add and remove updates
	 * both.
	 */
	private List<TabView> mTabViews = new ArrayList<TabView>();
	/**
	 * Index of the active tab; it starts at 0 even before any tab exists.
	 */
	private int mCurrentIndex = 0;
	private int mMaxIndex = 0;

	private LayoutParams mLayoutParamsActiveTab;
	private LayoutParams mLayoutParamsInactiveTab;

	public TabSelectView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater.from(context).inflate(R.layout.tabselectview, this);

		// Cache this to avoid creating it frequently.
		float density = getResources().getDisplayMetrics().density;
		// The active tab is 64 by 40 dp and an inactive tab 99 by 40 dp, converted to pixels by
		// density and truncated. At density 2.0 that gives 128x80 and 198x80.
		mLayoutParamsActiveTab = new LayoutParams(
				(MarginLayoutParams) new LayoutParams(Float.valueOf(
						64 * density).intValue(), Float.valueOf(40 * density)
						.intValue()));
		mLayoutParamsInactiveTab = new LayoutParams(
				(MarginLayoutParams) new LayoutParams(Float.valueOf(
						99 * density).intValue(), Float.valueOf(40 * density)
						.intValue()));
	}

	/**
	 * index must lie between 0 and the current count, as ArrayList.add requires. Adding an active
	 * tab marks every other tab inactive and moves mCurrentIndex to the new tab.
	 */
	public void addTabTitle(int index, boolean active) {
		TabView newTabView = new TabView(mContext);

		this.addView(newTabView, index);
		mTabViews.add(index, newTabView);

		if (active) {
			newTabView.setActive();
			mCurrentIndex = index;
			for (int i = 0; i < mTabViews.size(); ++i) {
				if (i != mCurrentIndex) {
					if (mTabViews.get(i) != null)
						mTabViews.get(i).setInactive();
				}
			}

		} else {
			newTabView.setInactive();
		}
		mMaxIndex++;
	}

	public void removeTabTitle(int index) {
		if (index < 0 || index > mTabViews.size() - 1)
			return;

		removeViewAt(index);
		// mCurrentIndex moves down when an earlier tab is removed; switchToTab checks its range
		// before using it.
		mTabViews.remove(index);
		if (index < mCurrentIndex)
			mCurrentIndex--;
	}

	public void switchToTab(int index) {
		if (index < 0 || index > mTabViews.size() - 1)
			return;

		// After a removal, mCurrentIndex can equal the size. Example: with three tabs and the
		// active index 2 removed, the size becomes 2, so the old index is skipped here.
		if (mCurrentIndex < mTabViews.size()) {
			if (mTabViews.get(mCurrentIndex) != null)
				mTabViews.get(mCurrentIndex).setInactive();
		}

		mTabViews.get(index).setActive();
		mCurrentIndex = index;
	}

	/**
	 * Out-of-range indices are ignored silently, as in the other index-taking methods.
	 */
	public void setTitle(int index, String title) {
		if (index < 0 || index > mTabViews.size() - 1)
			return;

		if (mTabViews.get(index) != null)
			mTabViews.get(index).setTitle(title);
	}

	/**
	 * button selects SWITCH_CLICK or CLOSE_CLICK inside the tab; an invalid tab index returns
	 * without attaching anything.
	 */
	public void setOnClickListener(int tab, int button,
			View.OnClickListener click) {
		if (tab < 0 || tab > mTabViews.size() - 1)
			return;

		if (mTabViews.get(tab) != null)
			mTabViews.get(tab).setOnClickListener(button, click);
	}

}
