/*
 * Keeps the ordered tab list in step with three views: the view flipper holding each tab's
 * container, and the tab strips of the real and fake title views, all addressed by Tab.getIndex().
 * addTab takes a prebuilt tab from a one-slot buffer, which a delayed handler message refills 750
 * ms later, or builds a new one. It then adds the tab's container and titles, wires click
 * listeners and may make the tab current. removeTab reverses these steps, asks the activity to
 * show a neighbouring tab and rebinds every listener. Save and restore use one bundle per tab plus
 * the index of the foreground tab, and a hidden off-screen tab is created on first request.
 */
package cn.quararen.browser.controller;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import cn.quararen.browser.R;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenViewFlipperWrapper;
import cn.quararen.browser.ui.TitleView;

import java.util.ArrayList;
import java.util.List;

public class TabController {
	private final static String LOG_TAG = TabController.class.getCanonicalName();
	
	private final static int MSG_CREATE_CACHE_BUFFER_TAB = 1;
	private QuaraRenBrowserActivity mContext;
	private QuaraRenViewFlipperWrapper mViewFlipper;
	private TitleView mTitleView;
	private TitleView mFakeTitleView;
	private List<Tab> mTabs = new ArrayList<Tab>();
	private Tab mCurrentTab;
	private Tab mHiddenTab;
	private Tab mCachedBufferTab;
	/**
	 * Refills the buffer slot unless the activity is finishing or the slot is already filled. The
	 * check is repeated inside a lock on LOG_TAG, so at most one tab is built for the slot.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CREATE_CACHE_BUFFER_TAB:
				if(mContext.isFinishing()){
					return;
				}
				if(mCachedBufferTab == null){
					synchronized (LOG_TAG) {
						if(mCachedBufferTab == null){
							mCachedBufferTab = createNewTab();
						}
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	public TabController(QuaraRenBrowserActivity context) {
		super();
		mContext = context;
		mViewFlipper = mContext.getViewFlipper();
		mTitleView = mContext.getTitleView();
		mFakeTitleView = mContext.getFakeTitleView();
	}
	
	private Tab createNewTab(){
		Tab newTab = new Tab(this, mContext);
		newTab.initWebView(newTab.getWebView());
		return newTab;
	}
	
	/**
	 * Clears the slot when it hands out the buffered tab, so that one tab is never given out
	 * twice. Every call schedules a refill.
	 */
	private Tab getCachedBufferTab(){
		Tab newTab;
		if(mCachedBufferTab != null){
			newTab = mCachedBufferTab;
			mCachedBufferTab = null;
		}else{
			newTab = createNewTab();
		}
		

		Message msg = mHandler.obtainMessage(MSG_CREATE_CACHE_BUFFER_TAB);
		mHandler.sendMessageDelayed(msg, 750);
		return newTab;
	}

	/**
	 * The keys "tab_num", "tab_" plus index and "forground_index" must match what onRestoreState
	 * reads.
	 */
	public void onSaveState(Bundle outState) {
		outState.putInt("tab_num", mTabs.size());
		for(int i = 0; i < mTabs.size(); i++){
	    	Tab tab = mTabs.get(i);
	    	Bundle b = tab.onSaveState(i);
	    	outState.putBundle("tab_" + i, b);

	    	if(tab == mCurrentTab){
	    		outState.putInt("forground_index", i);
	    	}
	    }
	}

	public void onRestoreState(Bundle inState) {
		int tabNum = inState.getInt("tab_num");
		// If the foreground index was never saved, getInt returns 0, so the first tab becomes
		// foreground.
		int forground_index = inState.getInt("forground_index");
		Tab tab;
		Bundle b;
		if(tabNum != 0){
			// Passing false removes the existing first tab without adding a home-page replacement
			// while the list is briefly empty.
			removeTab(mTabs.get(0), false);
		}
		for(int i = 0; i < tabNum; i++){
			b = inState.getBundle("tab_" + i);
			tab = addTab(false, null, false, false);
			// Each restored WebView is registered as a settings observer and given the current
			// settings at once.
			BrowserSettings.getInstance().addObserver(tab.getWebView()).update(BrowserSettings.getInstance(), null);
			if(i == forground_index){
				// Only the foreground tab restores its state now, loading the home page if that
				// fails. The other tabs keep their bundle for later and show only their saved
				// title.
				if(!tab.restoreState(b)){
		    		tab.doNavigation("quararen:home");
				}
				mContext.switchToTab(tab);
			}else{
				tab.setStateToRestore(b);
				if(b != null)
					mContext.updateTitle(b.getString("title"), tab);
			}
			
		}
	}
	
	public Tab addTab(boolean useHomePage, Tab parentTab, boolean switchToForground, boolean useBuffered) {
		Tab newTab;
		if(useBuffered){
			newTab = getCachedBufferTab();
		}else{
			newTab = createNewTab();
		}
		
		mTabs.add(newTab);
		if(parentTab != null){
			// A tab opened from another tab inherits that tab's user-agent string.
			newTab.getWebView().getSettings().setUserAgentString(parentTab.getWebView().getSettings().getUserAgentString());
		}
		addWebViewInFlipper(newTab.getContainer(), newTab.getIndex());
		mTitleView.addTabTitle(newTab.getIndex(), switchToForground);
		mFakeTitleView.addTabTitle(newTab.getIndex(), switchToForground);
		// Both title views switch to mode 0 when the home page is used, and to mode 3 otherwise.
		if(useHomePage){
			mTitleView.switchMode(0);
			mFakeTitleView.switchMode(0);
		}else{
			mTitleView.switchMode(3);
			mFakeTitleView.switchMode(3);
		}
		registerClickEvent(newTab);
		if(switchToForground){
			if(mCurrentTab != null){
				mCurrentTab.onSwitchTab(false);
			}
			mCurrentTab = newTab;
			switchDisplayChildInFlipper(newTab.getIndex());
			final HorizontalScrollView scrollView = (HorizontalScrollView)mTitleView.findViewById(R.id.TabScrollView);
			// Posted to the view's queue so the strip scrolls to its right end after the current
			// pass, when the new title is in place.
			scrollView.post(new Runnable() {
			    public void run() {
			    	scrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			    }
			});
			
			final HorizontalScrollView fakeScrollView = (HorizontalScrollView)mFakeTitleView.findViewById(R.id.TabScrollView);
			fakeScrollView.post(new Runnable() {
				public void run() {
					fakeScrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			    }
			});
		}
		return newTab;
	}

	/**
	 * On both title views, slot 0 of the tab's title switches to the tab and slot 1 removes it,
	 * each through the activity. Because the listeners are keyed by index, removeTab re-registers
	 * them for every remaining tab.
	 */
	private void registerClickEvent(Tab newTab) {
		final Tab thisTab = newTab;
		mTitleView.setOnClickListener(newTab.getIndex(), 0, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mContext.switchToTab(thisTab);
			}
			
		});
		mTitleView.setOnClickListener(newTab.getIndex(), 1, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mContext.removeTab(thisTab);
			}
		});
		
		mFakeTitleView.setOnClickListener(newTab.getIndex(), 0, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mContext.switchToTab(thisTab);
			}
		});
		mFakeTitleView.setOnClickListener(newTab.getIndex(), 1, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mContext.removeTab(thisTab);
			}
		});
	}
	
	
	public void switchToTab(Tab tab) {
		// Ignores tabs that are not in the list. onSwitchTab is called only when the current tab
		// actually changes, false for the old tab and then true for the new one.
		if(getTabIndex(tab) == -1){
			return;
		}
		switchDisplayChildInFlipper(tab.getIndex());
		mTitleView.switchToTab(tab.getIndex());
		mFakeTitleView.switchToTab(tab.getIndex());
		if(mCurrentTab != tab){
			mCurrentTab.onSwitchTab(false);
			mCurrentTab = tab;
			mCurrentTab.onSwitchTab(true);
		}
		mContext.updateProgress(tab.getWebView().getProgress());
		mContext.updateUrl(tab.getLoadedUrl());
		mContext.updateUrlTitle(tab);
		mContext.updateLockIconToLatest();
	}

	public void removeTab(Tab tab){
		removeTab(tab, true);
	}
	
	public void removeTab(Tab tab, boolean addWhenZeroTab) {
		if(getTabIndex(tab) == -1){
			return;
		}
		int oldIndex = tab.getIndex();
		mTabs.remove(tab);
		
		mTitleView.switchMode(0);
		mFakeTitleView.switchMode(0);

		mTitleView.removeTabTitle(oldIndex);
		mFakeTitleView.removeTabTitle(oldIndex);

		removeWebViewInFlipper(oldIndex);
		
		// Selects the tab that moved into the removed slot; if the last tab was removed, selects
		// the new last tab. For example, with three tabs, removing index 2 selects index 1, and
		// removing index 0 selects the former index 1.
		if(mTabs.size() > 0){
			if(oldIndex > mTabs.size()){
				mContext.switchToTab(mTabs.get(mTabs.size()));
			}else if(oldIndex == mTabs.size()){
				mContext.switchToTab(mTabs.get(oldIndex - 1));
			}else{
				mContext.switchToTab(mTabs.get(oldIndex));
			}
		}else{
			// When no tabs remain, the activity adds a home-page tab, unless the caller passed
			// false.
			if(addWhenZeroTab){
				mContext.addTab(true, null);
			}
		}
		
		for (Tab item : mTabs) {
			registerClickEvent(item);
		}
		// The tab is destroyed only after its container and titles have left the views.
		tab.destroy();
	}

	public boolean isCurrentTab(Tab tab) {
		return tab == mCurrentTab;
	}

	public int getTabIndex(Tab tab) {
		return mTabs.indexOf(tab);
	}

	public Tab getCurrentTab() {
		return mCurrentTab;
	}

	public int getCurrentIndex() {
		return mTabs.indexOf(mCurrentTab);
	}

	public void onLowMemory() {
		for (Tab tab : mTabs) {
			tab.onLowMemory();
		}
	}

	public Tab getTabAt(int index) {
		return mTabs.get(index);
	}

	public int getTabCount() {
		return mTabs.size();
	}

	/**
	 * Built directly rather than through createNewTab and never added to mTabs, so it stays out of
	 * the flipper and the title strips. Its container sits invisibly in the activity's
	 * FrameLayout, and it observes the browser settings.
	 */
	public Tab getHiddenTab() {
		if(mHiddenTab == null){
			mHiddenTab = new Tab(TabController.this, mContext);
			mHiddenTab.getWebView().setHiddenViewDrawingMode();
			((ViewGroup)mContext.findViewById(R.id.FrameLayout)).addView(mHiddenTab.getContainer());
			mHiddenTab.getContainer().setVisibility(View.INVISIBLE);
			mHiddenTab.getContainer().findViewById(R.id.WebViewFlipper).setVisibility(View.INVISIBLE);
			mHiddenTab.getWebView().setVisibility(View.INVISIBLE);
			BrowserSettings.getInstance().addObserver(mHiddenTab.getWebView()).update(BrowserSettings.getInstance(), null);
		}
		return mHiddenTab;
	}

	/**
	 * Also destroys the hidden and buffered tabs and removes the hidden tab's settings observer
	 * before clearing the WebView pool cache.
	 */
	public void destroy() {
		for (Tab item : mTabs) {
			item.destroy();
		}
		if(mHiddenTab != null){
			mHiddenTab.destroy();
			BrowserSettings.getInstance().deleteObserver(mHiddenTab.getWebView());
		}
		if(mCachedBufferTab != null){
			mCachedBufferTab.destroy();
		}
		WebViewPoolManager.destoryCache();
	}

	public void onNavigationHomeDataChanged() {
		for (Tab item : mTabs) {
			item.getHomePageController().handleChanged();
			// Only tabs currently showing the internal home URL are reloaded after their home-page
			// controller is notified.
			if("quararen:home".equalsIgnoreCase(item.getWebView().getLoadedUrl())){
				item.getWebView().reload();
			}
		}
	}

	public void onConfigurationChanged(int mCurrentOri){
		for (Tab item : mTabs) {
			item.onOrientationChanged(mCurrentOri);
		}
		// The buffered tab is rotated too, so that it matches the orientation when it is handed
		// out.
		if(mCachedBufferTab != null){
			mCachedBufferTab.onOrientationChanged(mCurrentOri);
		}
	}
	
	private void addWebViewInFlipper(ViewGroup aView, int index){
		// Additions and removals both lock the flipper, so the two cannot interleave.
		synchronized (mViewFlipper) {
			mViewFlipper.addDetachedView(aView, index);
		}
	}
	
	private void removeWebViewInFlipper(int index){
		synchronized (mViewFlipper) {
			mViewFlipper.removeDetachedViewAt(index);
		}
	}
	
    private void switchDisplayChildInFlipper(int index){
    	mViewFlipper.setDisplayedDetachedView(index, QuaraRenViewFlipperWrapper.SwitchAnimation.SWITCH_ANIMATION_NONE);
    }
}
