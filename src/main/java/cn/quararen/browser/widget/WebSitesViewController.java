/*
 * Drives the most-visited-sites page of the widget through a RemoteViews, showing three sites per
 * page with page dots and left and right arrows. initViews binds click actions to the arrows and
 * to three item slots. onAction turns those clicks into page changes or into launching the browser
 * activity for the tapped site. On the update action, setUpdateTimer reloads the shared
 * WebSitesCache, redraws the current page and schedules the next update.
 */
package cn.quararen.browser.widget;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.RemoteViews;

import cn.quararen.browser.R;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;

class WebSitesViewController extends BaseViewController {
    /**
     * Holds one dot per page. showPage indexes it with the items-per-page bound, so its length
     * must equal WEBSITES_ITEM_COUNT_IN_PAGE, which is 3. With 9 items at most, that is also the
     * page count.
     */
    private static final int[] DOT_IMG = {R.id.browser_widget_dot_img01, R.id.browser_widget_dot_img02, R.id.browser_widget_dot_img03};
    /**
     * Static, so the page index is shared by every controller instance in the process and survives
     * between widget updates.
     */
    private static int CURRENT_PAGE_INDEX = 0;
    
    public WebSitesViewController(Context ctx, RemoteViews views) {
        super(ctx, views);
    }

    @Override
    public void initViews() {
        setOnClickIntent(WidgetConstants.ACTION_WEBSITES_PREVIOUS_PAGE, R.id.browser_widget_websites_left_arrow);
        setOnClickIntent(WidgetConstants.ACTION_WEBSITES_NEXT_PAGE, R.id.browser_widget_websites_right_arrow);
        setOnClickIntent(WidgetConstants.ACTION_WEBSITES_ITEM1, R.id.browser_widget_websites_01);
        setOnClickIntent(WidgetConstants.ACTION_WEBSITES_ITEM2, R.id.browser_widget_websites_02);
        setOnClickIntent(WidgetConstants.ACTION_WEBSITES_ITEM3, R.id.browser_widget_websites_03);
    }

    /**
     * The three item actions map to slot positions 0 to 2 within the current page; openWebSite
     * adds the page offset.
     */
    @Override
    public void onAction(String action) {
        if (action.equals(WidgetConstants.ACTION_WEBSITES_NEXT_PAGE)) {
            showPage(CURRENT_PAGE_INDEX + 1);
        } else if (action.equals(WidgetConstants.ACTION_WEBSITES_PREVIOUS_PAGE)) {
            showPage(CURRENT_PAGE_INDEX - 1);
        } else if (action.equals(WidgetConstants.ACTION_WEBSITES_ITEM1)) {
            openWebSite(0);
        } else if (action.equals(WidgetConstants.ACTION_WEBSITES_ITEM2)) {
            openWebSite(1);
        } else if (action.equals(WidgetConstants.ACTION_WEBSITES_ITEM3)) {
            openWebSite(2);
        }
    }

    /**
     * Reloads the list, redraws the stored page (clamped if the list has shrunk), then re-arms the
     * timer for WEBSITES_UPDATE_TIME milliseconds.
     */
    @Override
    public void setUpdateTimer(String action) {
        if (action.equals(WidgetConstants.ACTION_WEBSITE_UPDATE)) {
            WebSitesCache.getInstance(context).loadMostVisitedSites(context);
            showPage(CURRENT_PAGE_INDEX);
            updateTimer(WidgetConstants.ACTION_WEBSITE_UPDATE, WidgetConstants.WEBSITES_UPDATE_TIME);
        }
    }
    
    public int getCurrentWebPageIndex() {
        return CURRENT_PAGE_INDEX;
    }
    
    private void showPage(int pageIndex) {
        // Integer division gives the last page: 7 items give 6/3 = 2, so pages 0 to 2, and 3 items
        // give 0. An empty cache gives -1/3, which Java truncates to 0, so page 0 shows all slots
        // as placeholders.
        int maxIndex = (WebSitesCache.getInstance(context).size() - 1) / WidgetConstants.WEBSITES_ITEM_COUNT_IN_PAGE;
        // Clamping means clicking an arrow past either end redraws the same page.
        int index = Math.max(0, pageIndex);
        index = Math.min(maxIndex, index);
        CURRENT_PAGE_INDEX = index;
     
        // Highlights the dot whose position equals the page index and resets the others.
        for (int i = 0; i < WidgetConstants.WEBSITES_ITEM_COUNT_IN_PAGE; i++) {
            int dotRes;
            if (i == index) {
                dotRes = R.drawable.browser_widget_website_dian_02;
            } else {
                dotRes = R.drawable.browser_widget_website_dian_01;
            }
            views.setImageViewResource(DOT_IMG[i], dotRes);
        }
        
        // The arrow images switch according to whether the page sits at a bound: the first page
        // for the left arrow, the last page for the right.
        views.setImageViewResource(R.id.browser_widget_websites_left_arrow,
                index == 0 ? R.drawable.browser_widget_website_left_01 : R.drawable.browser_widget_website_left_02);
        
        views.setImageViewResource(R.id.browser_widget_websites_right_arrow,
                index == maxIndex ? R.drawable.browser_widget_website_right_01 : R.drawable.browser_widget_website_right_02);
       
        // Page p starts at item p*3, so page 2 covers items 6, 7 and 8.
        int itemIdex = index * WidgetConstants.WEBSITES_ITEM_COUNT_IN_PAGE;
        setItemView(R.id.browser_widget_websites_img01, R.id.browser_widget_websites_text01, itemIdex++);
        setItemView(R.id.browser_widget_websites_img02, R.id.browser_widget_websites_text02, itemIdex++);
        setItemView(R.id.browser_widget_websites_img03, R.id.browser_widget_websites_text03, itemIdex++);
    }
    
    /**
     * A missing item shows a placeholder icon with grey "no more" text. An existing item shows its
     * title in black, with either its bitmap or one of two default images chosen by the
     * alternating flag.
     */
    private void setItemView(int resImg, int resText, int itemIndex) {
        WebSitesCache.WebSiteItemData data = getWebSiteItemData(itemIndex);
        if (data == null) {
            views.setImageViewResource(resImg, R.drawable.reader_web_icon_2);
            views.setTextColor(resText, Color.GRAY);
            views.setTextViewText(resText,
                    context.getResources().getString(R.string.browser_widget_tab_websites_nomore_text));
        } else {
            views.setTextColor(resText, Color.BLACK);
            if(data.Thumb != null){
                // Bitmaps narrower than 50 pixels are scaled to 50x50, and the scaled copy
                // replaces Thumb in the cached item, so later redraws reuse it.
                if(data.Thumb.getWidth()<50)
                    data.Thumb = Bitmap.createScaledBitmap(data.Thumb, 50, 50, true);
                views.setImageViewBitmap(resImg, data.Thumb);
            }else{
                int imageRes = data.UseFirstDefaultIfNoThumb ? R.drawable.browser_widget_website_default_001
                        : R.drawable.browser_widget_website_default_002;
                views.setImageViewResource(resImg, imageRes);
            }
            views.setTextViewText(resText, data.Title);
        }
    }
    
    /**
     * Uses the page stored by the last showPage, so the slot maps to the same item the user saw.
     * An empty slot does nothing.
     */
    private void openWebSite(int indexInPage) {
        int itemIndex = getCurrentWebPageIndex() * WidgetConstants.WEBSITES_ITEM_COUNT_IN_PAGE + indexInPage;
        WebSitesCache.WebSiteItemData data = getWebSiteItemData(itemIndex);
        if (data != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            ComponentName component = new ComponentName(context, QuaraRenBrowserActivity.class);
            intent.setComponent(component);
            intent.setData(Uri.parse(data.Url));
            
            // The intent is sent through a PendingIntent, and a CanceledException is ignored.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }
    
    /**
     * Every lookup goes through getInstance, which loads the cache on first use.
     */
    private WebSitesCache.WebSiteItemData getWebSiteItemData(int index) {
        WebSitesCache cache = WebSitesCache.getInstance(context);
        return cache.get(index);
    }

}
