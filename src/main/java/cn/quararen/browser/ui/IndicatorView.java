/*
 * Builds a TabHost's tabs from parallel arrays of tab names and content intents and styles their
 * labels. setTabHostAppearance adds one tab per name with an inflated label view, fixes each tab's
 * width, and installs a listener that gives the current tab's label the selected style and every
 * other label the unselected one.
 */
package cn.quararen.browser.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cn.quararen.browser.R;

public class IndicatorView extends View{
	private Context mContext;
	private static final int selectedTextStyle = R.style.browser_tabhost_select;
	private static final int unSelectedTextStyle = R.style.browser_tabhost_unselect;
	private static final int WIDGET_WIDTH = 105;
	private CharSequence[] mTabNames;
	/**
	 * Indexed alongside mTabNames, so it needs at least as many entries as there are names.
	 */
	private Intent[] mIntents;
	/**
	 * Holds only the most recently inflated label, which after setTabHostAppearance is the last
	 * tab's; setSelectAppearance and setUnSelectAppearance act on that one view.
	 */
	private View mView;
	public IndicatorView(Context context, CharSequence[] tabNames, Intent[] intents) {
		super(context);
		mContext = context;
		mTabNames = tabNames;
		mIntents = intents;
	}
	
	public void setTabHostAppearance(TabActivity tabActivity){
		final TabHost tabHost = tabActivity.getTabHost();
		final TabWidget tabWidget = tabHost.getTabWidget();
		for(int i=0; i<mTabNames.length; i++){
			tabHost.addTab(tabHost.newTabSpec(mTabNames[i].toString())
				.setIndicator(getIndicatorView(mTabNames[i]))
				.setContent(mIntents[i]));
		}
		for(int i=0; i<tabWidget.getChildCount(); i++){
			// Layout params take raw pixel sizes, so each tab is 105 pixels wide.
			tabWidget.getChildAt(i).getLayoutParams().width = WIDGET_WIDTH;
			//setting text apperance
			TextView mTextView = (TextView)tabWidget.getChildAt(i).findViewById(R.id.tab_name);
			mTextView.setTextAppearance(mContext, unSelectedTextStyle);
		}
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
			@Override
			public void onTabChanged(String tabID) {
				for(int i=0; i<tabWidget.getChildCount(); i++){
					TextView mTextView = (TextView)tabWidget.getChildAt(i).findViewById(R.id.tab_name);
					if(tabHost.getCurrentTab() == i){
						mTextView.setTextAppearance(mContext,  
								selectedTextStyle);
					}else{
						mTextView.setTextAppearance(mContext,  
								unSelectedTextStyle);
					}
				}
			}
		});
		// Tab 0 is styled directly below instead of through the change listener; this requires at
		// least one tab name, since getChildAt(0) is dereferenced.
		tabHost.setCurrentTab(0);
		TextView mTextView = (TextView)tabWidget.getChildAt(0).findViewById(R.id.tab_name);
		mTextView.setTextAppearance(mContext,  selectedTextStyle);
	}
	 
	private View getIndicatorView(CharSequence tabName){
		// Inflated without a parent so the TabHost can attach it as the indicator.
		mView = LayoutInflater.from(mContext).inflate(R.layout.tabhost_tab, null);
		TextView txtTitle = (TextView) mView.findViewById(R.id.tab_name);
        txtTitle.setText(tabName);
		 return mView;
	}
	
	public void setSelectAppearance(){
		TextView txtTitle = (TextView) mView.findViewById(R.id.tab_name);
		txtTitle.setTextAppearance(mContext,  selectedTextStyle);
	}
	
	public void setUnSelectAppearance(){
		TextView txtTitle = (TextView) mView.findViewById(R.id.tab_name);
		txtTitle.setTextAppearance(mContext,  unSelectedTextStyle);
	}
}
