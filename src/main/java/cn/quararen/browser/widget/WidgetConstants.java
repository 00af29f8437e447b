/*
 * Action strings and tuning values shared by the browser widget's news and most-visited-sites
 * views. The strings name the click and timer actions that controllers such as
 * WebSitesViewController compare against.
 */
package cn.quararen.browser.widget;

public final class WidgetConstants {
    
    public static final String ACTION_BUTTON_NEWS = "cn.quararen.browser.widget.button.news";
    
    public static final String ACTION_BUTTON_WEBSITES = "cn.quararen.browser.widget.button.websites";
    
    public static final String ACTION_NEWS_UPDATE = "cn.quararen.browser.widget.news.update";
    
    public static final String ACTION_NEWS_REFRESHED = "cn.quararen.browser.widget.news.refreshed";
    
    public static final String ACTION_NEWS_SCROLL = "cn.quararen.browser.widget.news.scroll";
    
    public static final String ACTION_NEWS_OPEN_ITEM = "cn.quararen.browser.widget.news.openitem";
    
    /**
     * In milliseconds: 600000 is ten minutes.
     */
    public static final long WIFI_ENABLED_NEWS_UPDATE_TIME = 600000;
    
    /**
     * 3600000 milliseconds is one hour.
     */
    public static final long WIFI_DISABLED_NEWS_UPDATE_TIME = 3600000;
    
    public static final int MAX_RSS_ITEM_COUNT = 25;
    
    /**
     * 5000 milliseconds, five seconds.
     */
    public static final long NEWS_SCROLL_INTERVAL = 5000;
    
    public static final String ACTION_WEBSITE_UPDATE = "cn.quararen.browser.widget.websites.update";
    
    /**
     * Ten minutes between reloads of the most visited list; each update re-arms this timer.
     */
    public static final long WEBSITES_UPDATE_TIME = 600000;
    
    public static final String ACTION_WEBSITES_PREVIOUS_PAGE = "cn.quararen.browser.widget.websites.prepage";
    
    public static final String ACTION_WEBSITES_NEXT_PAGE = "cn.quararen.browser.widget.websites.nextpage";
    
    public static final String ACTION_WEBSITES_ITEM1 = "cn.quararen.browser.widget.websites.item1";
    
    public static final String ACTION_WEBSITES_ITEM2 = "cn.quararen.browser.widget.websites.item2";
    
    public static final String ACTION_WEBSITES_ITEM3 = "cn.quararen.browser.widget.websites.item3";
    
    /**
     * Used as the LIMIT of the history query; with three items per page this gives at most three
     * pages.
     */
    public static final int MAX_WEBSITES_ITEM_COUNT = 9;
    
    /**
     * Must match the three item slots, the three ACTION_WEBSITES_ITEM actions and the three page
     * dots in WebSitesViewController.
     */
    public static final int WEBSITES_ITEM_COUNT_IN_PAGE = 3;
    
}
