/*
 * Builds image-only tabs in a TabActivity's TabHost from parallel arrays of names, intents, normal
 * images and selected images, all indexed by tab position. setTabHostAppearance adds one tab per
 * name, with indicators from getIndicatorView, then keeps the current tab showing its selected
 * image.
 */
package cn.quararen.browser.ui.rss;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

import cn.quararen.browser.R;

public class RSSIndicatorView extends View{
	
	private Context mContext;
	private View mView;
	private CharSequence[] mTabNames;
	private Intent[] mIntents;
	private int[] mImages; 
	private int[] mSelectedImages;
	public RSSIndicatorView(Context context, CharSequence[] tabNames, Intent[] intents, int[] images, int[] selectedImages) {
		super(context);
		mContext = context;
		mTabNames = tabNames;
		mIntents = intents;
		mImages = images;
		mSelectedImages = selectedImages; 
	}


	public void setTabHostAppearance(TabActivity tabActivity){
		final TabHost tabHost = tabActivity.getTabHost();
		final TabWidget tabWidget = tabHost.getTabWidget();
		for (int i = 0; i < mTabNames.length; i++) {
			tabHost.addTab(tabHost
				.newTabSpec(mTabNames[i].toString())
				.setIndicator(getIndicatorView(mImages[i]))
				.setContent(mIntents[i]));
		}
		// Reapplies each normal image, matching tab indicators to the image array by child
		// position.
		for (int i = 0; i < tabWidget.getChildCount(); i++) {
			((ImageView)tabWidget.getChildAt(i).findViewById(R.id.tab_name)).setImageResource(mImages[i]);
		}
		// On every change, the tab at the current index gets its selected image and all others
		// their normal one.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				for (int i = 0; i < tabWidget.getChildCount(); i++) {
					if(tabHost.getCurrentTab() == i){
						((ImageView)tabWidget.getChildAt(i).findViewById(R.id.tab_name)).setImageResource(mSelectedImages[i]);
					}else{
						((ImageView)tabWidget.getChildAt(i).findViewById(R.id.tab_name)).setImageResource(mImages[i]);
					}
				}
			}
		});
		// Tab 0 is set by hand too, because selecting an already current tab does not fire the
		// listener; an empty name array leaves no child 0 here.
		tabHost.setCurrentTab(0);
		((ImageView)tabWidget.getChildAt(0).findViewById(R.id.tab_name)).setImageResource(mSelectedImages[0]);
	}
	
	/**
	 * Each call inflates a new indicator with no parent; mView only keeps the latest one.
	 */
	private View getIndicatorView(int id) {
		mView = LayoutInflater.from(mContext).inflate(R.layout.rss_tabhost_tab, null);
		((ImageView)mView.findViewById(R.id.tab_name)).setImageResource(id);
		return mView;
	}
}
