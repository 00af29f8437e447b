/*
 * Drives the browser home page: a grid of quick-access entries, a grid of eight site thumbnails,
 * and launchers for the screens those entries open. The constructor initialises the data loader
 * and rewrites the shared static layout tables. The entry count, labels, icons and public
 * HOMEPAGE_ACCESS_POINT_* positions therefore follow the language build seen by the most recently
 * constructed controller. getAccessPointAdapter and getThumbnailAdapter create their adapters
 * once, and handleChanged reloads the loader and gives its new list to the thumbnail adapter.
 * Thumbnail bitmaps are decoded the first time they are shown and kept in a static cache shared by
 * every instance.
 */
package cn.quararen.browser.controller;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.model.NavigationHomeDataLoader;
import cn.quararen.browser.ui.BookmarkCenter;
import cn.quararen.browser.ui.DownloadHomeTabActivity;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.NovelCenterActivity;
import cn.quararen.browser.ui.OnlineMusicActivityWithBangdan;
import cn.quararen.browser.ui.rss.RSSHomeActivity;
import cn.quararen.browser.util.LanguageUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class NavigationHomeController
{
    private static final String               LOG_TAG        = "cn.quararen.browser.controller.NavigationHomeController";

    /**
     * Number of thumbnail cells. The loader is initialised with it, and the thumbnail adapter
     * always reports this many items, filling unused ones with an add button.
     */
    private static final int                  MAX_BARCON_COUNT    = 8;

    private QuaraRenBrowserActivity              mContext;

    private NavigationHomeDataLoader          mDataLoader    = new NavigationHomeDataLoader();

    /**
     * Decoded thumbnails keyed by thumbnail path. The map is static so it outlives a single
     * controller, access is guarded by synchronizing on the map itself, and nothing in this class
     * removes entries.
     */
    private static HashMap<String, BitmapDrawable> sThumbnailDrawableCache = new HashMap<String, BitmapDrawable>();

    private ThumbnailDataAdapter mThumbnailAdapter;

    private AccessPointAdapter mAccessPointAdapter;

    /**
     * Number of quick-access entries, read by AccessPointAdapter.getCount. It is not final because
     * the constructor sets it to 5 or 6 depending on the language build.
     */
    private static int        ACCESS_POINT_NUM     = 6;

	/**
	 * Labels here and icons in sAccessIconDrawables are parallel arrays indexed by grid position.
	 * The constructor swaps both together, so they must keep the same length and order.
	 */
	private static int[]                      sAccessTextStrings    = { R.string.homepage_sites,
		R.string.homepage_novel_center, R.string.homepage_bookmark, 
		R.string.menu_rss,R.string.homepage_history, R.string.homepage_download_center};

    private static int[]                      sAccessIconDrawables  = { R.drawable.ico_1,
        R.drawable.ico_6, R.drawable.ico_3,R.drawable.ico_2,
        R.drawable.ico_4,
        R.drawable.ico_5
	};

    // The Chinese grid, put back when a Chinese build follows an international one in the process.
    private static final int[] ZH_TEXTS = sAccessTextStrings, ZH_ICONS = sAccessIconDrawables;

    // if we add new access point, we should change these values
	public static int HOMEPAGE_ACCESS_POINT_SITES         = 0;
	/**
	 * Grid positions of each entry. The constructor reassigns them along with the arrays, and in
	 * the international build the novel center gets -1, which no cell has. MOST_VISITED is never
	 * touched by the constructor and stays 6.
	 */
	public static int HOMEPAGE_ACCESS_POINT_NOVEL_CENTER  = 1;	
    public static int HOMEPAGE_ACCESS_POINT_BOOKMARK      = 2;
    public static int HOMEPAGE_ACCESS_POINT_READING_CENTER = 3;
	public static int HOMEPAGE_ACCESS_POINT_HISTORY       = 4;
    public static int HOMEPAGE_ACCESS_POINT_DOWNLOAD_CENTER  = 5;
	public static int HOMEPAGE_ACCESS_POINT_MOST_VISITED  = 6;

    public NavigationHomeController(QuaraRenBrowserActivity context)
    {
        mContext = context;
        // The loader is given the cell count before any adapter asks it for a list.
        mDataLoader.initialize(MAX_BARCON_COUNT, mContext);
        // for international version, we will not show novel center.
        if (LanguageUtil.isInternationalVersion()) {
            // International grid: five entries, with reading center at position 3 and no novel
            // center. Each label, icon and index set here must refer to the same position.
            sAccessTextStrings = new int[] { R.string.homepage_sites,
                R.string.homepage_bookmark,
                R.string.homepage_history,
                R.string.homepage_reading_center,
                R.string.homepage_download_center };
            sAccessIconDrawables = new int[] { R.drawable.ico_1,
                R.drawable.ico_3,
                R.drawable.ico_4,
                R.drawable.ico_2,
                R.drawable.ico_5};
            ACCESS_POINT_NUM = 5;
            HOMEPAGE_ACCESS_POINT_SITES = 0;
            HOMEPAGE_ACCESS_POINT_BOOKMARK = 1;
            HOMEPAGE_ACCESS_POINT_HISTORY = 2;
            HOMEPAGE_ACCESS_POINT_READING_CENTER = 3;
            HOMEPAGE_ACCESS_POINT_DOWNLOAD_CENTER = 4;
            HOMEPAGE_ACCESS_POINT_NOVEL_CENTER = -1;
            
        } else {
            // Restores the arrays captured at class load, because an earlier international
            // construction in the same process may have replaced them. SITES needs no reset, since
            // it is 0 in both builds.
            sAccessTextStrings = ZH_TEXTS;
            sAccessIconDrawables = ZH_ICONS;
            ACCESS_POINT_NUM = 6;
            HOMEPAGE_ACCESS_POINT_NOVEL_CENTER = 1;
            HOMEPAGE_ACCESS_POINT_BOOKMARK = 2;
            HOMEPAGE_ACCESS_POINT_READING_CENTER = 3;
            HOMEPAGE_ACCESS_POINT_HISTORY = 4;
            HOMEPAGE_ACCESS_POINT_DOWNLOAD_CENTER = 5;
        }
    }

    /**
     * BookmarkCenter opens on the tab given by the DefaultTab extra: 1 here, 0 for favorites and 2
     * for history.
     */
    public void launchMostVisited()
    {
        Intent intent = new Intent().setClass(mContext, BookmarkCenter.class);
        intent.putExtra("cn.quararen.browser/BookmarkCenter/DefaultTab", 1);
        mContext.startActivity(intent);
    }

    /**
     * The reading-center entry opens the RSS home screen.
     */
    public void launchReadingCenter()
    {
        Intent intent = new Intent().setClass(mContext, RSSHomeActivity.class);		
        mContext.startActivity(intent);
    }

    public void launchFavoriate()
    {
        Intent intent = new Intent().setClass(mContext, BookmarkCenter.class);
        intent.putExtra("cn.quararen.browser/BookmarkCenter/DefaultTab", 0);
        mContext.startActivity(intent);
    }

    public void launchHistory()
    {
        Intent intent = new Intent().setClass(mContext, BookmarkCenter.class);
        intent.putExtra("cn.quararen.browser/BookmarkCenter/DefaultTab", 2);
        mContext.startActivity(intent);
    }

    public void launchMusicCenter()
    {
        Intent musicCenterIntent = new Intent(mContext, OnlineMusicActivityWithBangdan.class);
        mContext.startActivity(musicCenterIntent);
    }

    public void launchDownloadCenter()
    {
        Intent musicCenterIntent = new Intent(mContext, DownloadHomeTabActivity.class);
        mContext.startActivity(musicCenterIntent);
    }

    public void launchNovelCenter()
    {
        Intent novelCenterIntent = new Intent(mContext, NovelCenterActivity.class);
        mContext.startActivity(novelCenterIntent);
    }

    public void addNewThumbnail()
    {
        // Posted to the UI thread, so this method can be called from any thread. It shows a hint
        // toast, then switches the title bar so the user can pick a page to add.
        mContext.runOnUiThread(new Runnable() {

            public void run()
            {
                Toast.makeText(mContext, R.string.browser_select_shortcut_url, Toast.LENGTH_SHORT).show();
                // title view mode for picking a new shortcut
                mContext.switchTitleViewMode(5);
            }

        });

    }
    
    /**
     * Created on the first call with the list the loader holds at that moment. Later lists reach
     * the adapter only through handleChanged.
     */
    public BaseAdapter getThumbnailAdapter()
    {
        if (null == mThumbnailAdapter)
        {
            mThumbnailAdapter = new ThumbnailDataAdapter(mDataLoader.getThumbnailList());
        }
        return mThumbnailAdapter;
    }

    public AccessPointAdapter getAccessPointAdapter()
    {
        if (null == mAccessPointAdapter)
        {
            mAccessPointAdapter = new AccessPointAdapter();
        }
        return mAccessPointAdapter;
    }

    /**
     * Reloads the loader, then gives the adapter the list returned after the reload, because the
     * adapter keeps a reference to the earlier list. notifyDataSetChanged then makes the grid
     * redraw every cell.
     */
    public void handleChanged()
    {
        mDataLoader.forceReload();
        if (null == mThumbnailAdapter)
        {
            mThumbnailAdapter = (ThumbnailDataAdapter)this.getThumbnailAdapter();
        }
        mThumbnailAdapter.resetData(mDataLoader.getThumbnailList());
        mThumbnailAdapter.notifyDataSetChanged();
    }

    /**
     * Fills the quick-access grid from the static label and icon arrays. Items have no object or
     * id, only a position, and that position corresponds to the HOMEPAGE_ACCESS_POINT_* values.
     */
    public class AccessPointAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return ACCESS_POINT_NUM;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = null;
            // Positions past ACCESS_POINT_NUM return null. A reused view is refilled with both
            // text and icon, so no earlier entry shows through.
            if (position < ACCESS_POINT_NUM) {
                if (null == convertView) {
                    view = LayoutInflater.from(mContext).inflate(R.layout.homepage_quick_access_item, null);
                } else {
                    view = convertView;
                }
                TextView textview = (TextView) view.findViewById(R.id.homepage_accesspoint_btn);
                textview.setText(mContext.getString(sAccessTextStrings[position]));
                // Places the icon to the left of the label at its natural size.
                textview.setCompoundDrawablesWithIntrinsicBounds(
                        mContext.getResources().getDrawable(sAccessIconDrawables[position]), null, null, null);
            }
            return view;
        }
    }

    /**
     * Shows the loader's thumbnails followed by add-button cells, MAX_BARCON_COUNT cells in total.
     */
    public class ThumbnailDataAdapter extends BaseAdapter
    {
        private ArrayList<NavigationHomeDataLoader.ThumbnailData> mDataList;

        protected ThumbnailDataAdapter(ArrayList<NavigationHomeDataLoader.ThumbnailData> dataList)
        {
            mDataList = dataList;
        }

        protected void resetData(ArrayList<NavigationHomeDataLoader.ThumbnailData> dataList)
        {
            mDataList = dataList;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (null == convertView)
            {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.homepage_barcon_item, null);
            }
            TextView text = (TextView) convertView.findViewById(R.id.barcon_text);
            ImageView image = (ImageView) convertView.findViewById(R.id.barcon_image);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.barcon_item_loading);

            // Example: with three thumbnails, positions 0 to 2 show pages and 3 to 7 show the add
            // icon. Each branch sets the visibility of text, image and progress bar, because
            // convertView may come from the other branch.
            if (position < mDataList.size())
            {
                text.setVisibility(View.VISIBLE);
                image.setVisibility(View.VISIBLE);

                NavigationHomeDataLoader.ThumbnailData data = mDataList.get(position);
                
                // While a thumbnail is still loading, a spinner takes the place of the image.
                if (data.loadingInProgress)
                {
                    progressBar.setVisibility(View.VISIBLE);
                    image.setImageDrawable(null);
                }
                else
                {
                    progressBar.setVisibility(View.GONE);
                    
                    BitmapDrawable drawable = null;
                    // Synchronized because the cache is static and shared by every controller and
                    // adapter.
                    synchronized (sThumbnailDrawableCache) {
                        if (sThumbnailDrawableCache.containsKey(data.thumbnailPath))
                        {
                            drawable = sThumbnailDrawableCache.get(data.thumbnailPath);
                        }
                        else
                        {
                            Bitmap bmp = null;
                            if (data.thumbnailPath.startsWith("file:///android_asset/"))
                            {
                                try {
                                    AssetManager am = mContext.getAssets();
                                    InputStream is = am.open(data.thumbnailPath.substring("file:///android_asset/".length()));
                                    bmp = BitmapFactory.decodeStream(is);
                                } catch (IOException e) {
                                    Log.e(LOG_TAG, "Cannot load bitmap from assed", e);
                                }
                            }
                            else
                            {
                                bmp = BitmapFactory.decodeFile(data.thumbnailPath);
                            }
                            drawable = new BitmapDrawable(bmp);
                            sThumbnailDrawableCache.put(data.thumbnailPath, drawable);
                        }
                    }
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setImageDrawable(drawable);
                }
                
                text.setText(data.title);
                
                // Cells stay non-clickable so the cell view does not consume taps and the grid
                // receives them.
                convertView.setClickable(false);
            }
            else
            {
                convertView.setClickable(false);

                image.setImageResource(R.drawable.add_icon);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                progressBar.setVisibility(View.GONE);
                text.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        @Override
        public int getCount()
        {
            // Fixed at MAX_BARCON_COUNT, however many thumbnails exist.
            return MAX_BARCON_COUNT;
        }

        @Override
        public Object getItem(int position)
        {
            // Add-button cells return null.
            return position < mDataList.size() ? mDataList.get(position) : null;
        }

        @Override
        public long getItemId(int arg0)
        {
            return 0;
        }

    }
}
