/*
 * Builds the home page from its inflated layout. After inflation it wires a suggestion button, two
 * thumbnail lists (a grid shown in portrait and a gallery shown in landscape) and an access point
 * grid. setTab then binds them to the host tab's controller, whose one thumbnail adapter feeds
 * both lists. Thumbnail taps navigate or add a thumbnail, long presses open an edit/delete menu,
 * and access point taps launch screens. Key and touch events go to shared handlers before normal
 * dispatch.
 */
package cn.quararen.browser.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.QuaraRenMonitoringAgent;
import cn.quararen.browser.controller.NavigationHomeController;
import cn.quararen.browser.controller.Tab;
import cn.quararen.browser.model.QuaraRenMonitoringData;
import cn.quararen.browser.model.NavigationHomeDataLoader.ThumbnailData;

public class QuaraRenHomePage extends LinearLayout {
    /**
     * Set only by setTab, and the click and menu handlers use it without a null check, so setTab
     * must run before the page takes input.
     */
    NavigationHomeController mHomePageController;
    
    GridView mBarcon_p; // for portait screen
    Gallery mBarcon_l; // for landscape
    GridView mAccessPoint; // for both portait and landscape
    /**
     * Starts as portrait, so the first call from init changes nothing in portrait and rearranges
     * the page only when it starts in landscape.
     */
    int mOrientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Stays 0 until the first orientation switch stores the grid height; the portrait branch
     * enlarges the height only once this is nonzero.
     */
    int mAccessPointHeight = 0;
    
    Context mContext;
    QuararenGestureDetector mGestDector;
    
    Tab mTab; //host
    
    public QuaraRenHomePage(Context context) {
        super(context);
        mContext = context;
        // The context must be a QuaraRenBrowserActivity; any other context throws ClassCastException
        // here.
        mGestDector = new QuararenGestureDetector((QuaraRenBrowserActivity)context);
        setClickable(true);
        
    }
    
    public QuaraRenHomePage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mGestDector =new QuararenGestureDetector((QuaraRenBrowserActivity)context);
        setClickable(true);
    }
    
    /**
     * Swaps which thumbnail container is visible and sets 2 access columns in portrait or 3 in
     * landscape, doing nothing if the orientation is unchanged. The access grid height is divided
     * by 1.5 going to landscape and multiplied by 1.5 coming back, so a height of 300 becomes 200
     * and then 300 again.
     */
    public void onOrientationChanged(int orientation)
    {

        RelativeLayout barconLayoutPort = (RelativeLayout)findViewById(R.id.homepage_barcon_p);
        LinearLayout barconLayoutland = (LinearLayout)findViewById(R.id.homepage_barcon_l);
        if (orientation != mOrientation) {

            ViewGroup.LayoutParams params = mAccessPoint.getLayoutParams();
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                barconLayoutPort.setVisibility(View.VISIBLE);
                barconLayoutland.setVisibility(View.GONE);
                mAccessPoint.setNumColumns(2);
                if (mAccessPointHeight!=0){
                    params.height = (int) (params.height * 1.5);
                    mAccessPoint.setLayoutParams(params);
                }
            } else {
                barconLayoutland.setVisibility(View.VISIBLE);
                barconLayoutPort.setVisibility(View.GONE);
                mAccessPoint.setNumColumns(3);
                // The cast truncates, so a height of 301 becomes 200 here and 300 after scaling
                // back in portrait.
                params.height = (int) (params.height / 1.5);
                mAccessPoint.setLayoutParams(params);
            }
            mAccessPointHeight = params.height;
            mOrientation = orientation;
        }
    }
    
    /**
     * Both thumbnail views get the same adapter instance, each with its own menu listener over it.
     * Must run after onFinishInflate, which finds the views used here.
     */
    public void setTab(Tab tab)
    {
        mTab = tab;
        mHomePageController = tab.getHomePageController();
        
        BaseAdapter adapter = mHomePageController.getThumbnailAdapter();
        mBarcon_p.setAdapter(adapter);
        ((QuaraRenBrowserActivity)mContext).registerForContextMenu(mBarcon_p);
        mBarcon_p.setOnCreateContextMenuListener(new OnBarconCreateContextMenuListener(adapter));
        
        mBarcon_l.setAdapter(adapter);
        ((QuaraRenBrowserActivity)mContext).registerForContextMenu(mBarcon_l);
        mBarcon_l.setOnCreateContextMenuListener(new OnBarconCreateContextMenuListener(adapter));
        mBarcon_l.setSelection(2);
        
        adapter = mHomePageController.getAccessPointAdapter();
        mAccessPoint.setAdapter(adapter);
        
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    /**
     * The shared key dispatcher sees each key first, with this page and its tab; only keys it does
     * not handle reach normal view dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return (KeyEventDispatcher.dispatchKeyEvent(
                event, mContext, this, mTab)) ? true
                : super.dispatchKeyEvent(event);
    }
    
    /**
     * Touches the gesture detector consumes never reach the child views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return (mGestDector.onTouchEvent(ev)) ? true
                : super.dispatchTouchEvent(ev);        	
    }
    
    /**
     * Every id looked up here must exist in the inflated layout, or the listener calls fail on a
     * null view.
     */
    private void init() {
        View suggestView = findViewById(R.id.homepage_button_suggest);
        suggestView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mTab.doNavigation("http://browser-forum.example/bbs/m.php");
            }        	
        });
        
        mBarcon_p = (GridView)findViewById(R.id.homepage_barcon_grid);
        mBarcon_p.setStretchMode(GridView.NO_STRETCH);
        mBarcon_p.setOnItemClickListener(new OnBarconItemClickListener());
        mBarcon_l = (Gallery)findViewById(R.id.homepage_barcon_gal);
        mBarcon_l.setOnItemClickListener(new OnBarconItemClickListener());
        
        mAccessPoint = (GridView)findViewById(R.id.homepage_accesspoint);
        mAccessPoint.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // The position is compared with the controller's access point constants; one
                // matching none of them does nothing. Every branch except sites reports a feature
                // usage record asynchronously before launching its screen.
                if (arg2 == NavigationHomeController.HOMEPAGE_ACCESS_POINT_SITES)
                {
                    mTab.doNavigation("quararen:sites");
                }
                else if (arg2 ==  NavigationHomeController.HOMEPAGE_ACCESS_POINT_BOOKMARK) {
                    // monitoring
                    QuaraRenMonitoringAgent.getInstance(mContext).reportAsync(QuaraRenMonitoringData.createFeatureUsageRecord("homepage_access_point_bookmark"));
                    mHomePageController.launchFavoriate();
                }
                else if (arg2 == NavigationHomeController.HOMEPAGE_ACCESS_POINT_DOWNLOAD_CENTER) {
                    // monitoring
                    QuaraRenMonitoringAgent.getInstance(mContext).reportAsync(QuaraRenMonitoringData.createFeatureUsageRecord("homepage_access_point_download_center"));
                    mHomePageController.launchDownloadCenter();
                }
                else if (arg2 == NavigationHomeController.HOMEPAGE_ACCESS_POINT_HISTORY) {
                    // monitoring
                    QuaraRenMonitoringAgent.getInstance(mContext).reportAsync(QuaraRenMonitoringData.createFeatureUsageRecord("homepage_access_point_history"));        	
                    mHomePageController.launchHistory();
                }
                else if (arg2 == NavigationHomeController.HOMEPAGE_ACCESS_POINT_READING_CENTER) {
                    // monitoring
                    QuaraRenMonitoringAgent.getInstance(mContext).reportAsync(QuaraRenMonitoringData.createFeatureUsageRecord("homepage_access_point_reading_center"));
                    mHomePageController.launchReadingCenter();
                }
                else if (arg2 == NavigationHomeController.HOMEPAGE_ACCESS_POINT_NOVEL_CENTER)
                {
                    // monitoring
                    QuaraRenMonitoringAgent.getInstance(mContext).reportAsync(QuaraRenMonitoringData.createFeatureUsageRecord("homepage_access_point_novel_center"));
                    mHomePageController.launchNovelCenter();
                }
            }            
        });
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Must come after mAccessPoint is assigned, because onOrientationChanged resizes it.
        onOrientationChanged(mContext.getResources().getConfiguration().orientation);
    }

    /**
     * Shared by the grid and the gallery; it reads the item from whichever adapter view was
     * tapped.
     */
    private final class OnBarconItemClickListener implements AdapterView.OnItemClickListener {
        
        public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            ThumbnailData data = (ThumbnailData)arg0.getAdapter().getItem(arg2);
            // A position whose item is null asks the controller to add a new thumbnail; any other
            // navigates the tab to the item's url.
            if (data != null) {
                mTab.doNavigation(data.url);
            }
            else mHomePageController.addNewThumbnail();
               
        }
        
    }

    private final class OnBarconCreateContextMenuListener implements OnCreateContextMenuListener {
        
        Adapter mAdapter = null;
        
        OnBarconCreateContextMenuListener(Adapter adapter)
        {
            mAdapter = adapter;
        }
        
        public void onCreateContextMenu(ContextMenu menu, View v, 
                ContextMenu.ContextMenuInfo menuInfo) {
            // The cast holds because an AdapterView registered for context menus supplies
            // AdapterContextMenuInfo carrying the pressed position.
            int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
            ThumbnailData data = (ThumbnailData)mAdapter.getItem(pos);
            // Positions with a null item add no menu entries.
            if (data != null){
            ((QuaraRenBrowserActivity) mContext).getMenuInflater().inflate(
                    R.menu.homepagecontext, menu);
            // Each click handler looks the item up again from the menu info and returns false, so
            // normal menu item handling still runs.
            MenuItem item = menu.findItem(R.id.home_edit_menu_id);
            item.setVisible(true);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                    ThumbnailData data = (ThumbnailData)mAdapter.getItem(info.position);
                    if (null != data) {
                        ((QuaraRenBrowserActivity)mContext).openEditHomeItemDialog(data.url);
                    }
                    return false;
                }
            });
            item = menu.findItem(R.id.home_delete_menu_id);
            item.setVisible(true);
            item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
                    ThumbnailData data = (ThumbnailData)mAdapter.getItem(info.position);
                    ((QuaraRenBrowserActivity)mContext).deleteHomeQuickAccessItem(data.url);
                    return false;
                }
            });

        }
        }
    }
}
