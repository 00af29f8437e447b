/*
 * Drives reading mode: for a URL it finds a site rule, pulls content, title, next link and
 * comments from the page through a page-data provider, then follows next links one page at a time.
 * Each later page comes from the local cache, a remote cache, or a hidden background web view; for
 * WAP sites it is downloaded, converted by a WML parser and loaded into that view. Every page is
 * stored in mReadingData and pushed into the foreground view as JavaScript, and the page script
 * calls back through the "controller" interface to ask for more pages. A rule must be found, by
 * queryReadingHTML or onEnterReadingModeDirectly, before getNextPage runs, because that method
 * reads mRule's fields.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.quararen.browser.R;
import cn.quararen.browser.api_v8.Bookmarks;
import cn.quararen.browser.model.ReadingModeCacheManager;
import cn.quararen.browser.model.ReadingModePageDataProvider;
import cn.quararen.browser.model.ReadingModeRuleProvider;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.browser.ui.QuaraRenWebViewBase;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.util.JavaScriptUtils;
import cn.quararen.browser.util.LanguageUtil;
import cn.quararen.browser.util.QuaraRenWebViewUtils;
import cn.quararen.browser.util.ReadingDataUtil;
import cn.quararen.browser.util.WMLParserSax;
import cn.quararen.common.Network;
import cn.quararen.rssparser.util.Strings;
import cn.quararen.common2.downloadmanager.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * This class is to get the content of a news page in reading mode.
 */
public class ReadingModeController implements ReadingController {

    private static String LOGTAG = ReadingModeController.class.getName();
    private ReadingModeRuleProvider mRuleProvider;
    /**
     * Milliseconds a failed page fetch waits, on a background thread, before getNextPage is called
     * again.
     */
    private static final int RETRY_INTERVAL = 5000;
    /**
     * mRetry starts at 0 and goes up by one per scheduled retry, so a failing page gets at most
     * two retries: after failures at 0 and 1 it retries, and at 2 it shows the retry button
     * instead.
     */
    private static final int MAX_RETRY = 2;
    /**
     * ReadingDataRunnable counts page requests; on the tenth it shows the cached-page count, if
     * nonzero, and resets the counter.
     */
    private static final int PAGES_TO_NOTIFY_CACHE = 10;
    
    /**
     * Base for resolving relative next links in getNextPage; set to the URL reading mode was
     * entered on.
     */
    private String mBaseUrl;
    /**
     * Link of the page still to be fetched; null or empty means the last loaded page has no
     * successor, which also makes addNewReadingPage show comments and hide the loading sign.
     */
    private String mNextUrl;
    private String mCurrentUrl;
    private String mCurrentTitle;
    /**
     * True while the view still waits for its first ready/not-ready report; UiCallRunnable sends
     * one report and clears it, and later pages clear it too.
     */
    private boolean mNotify = false;
    /**
     * Set by cancelLoad and, when a background view exists, by setReadingModeOff; cleared by
     * getNextPage. While set, background page loads, WAP downloads and scheduled retries are
     * ignored when they finish.
     */
    private boolean mCanceled = false;
    private ReadingModeRuleProvider.Rule mRule;
    /**
     * Together with mDelayLoadScript, lets a javascript: next link run only after the base page
     * has loaded in the background view.
     */
    private boolean mLoadOriginalPage;

    private QuaraRenWebViewCore mView;
    private QuaraRenWebViewBase mBackgroundView;
    private WMLParserSax mWmlParser = null;
    /**
     * The foreground provider reads from mView; the background one reads from mBackgroundView once
     * it exists. mPageDataProvider is whichever is active, and onReadingDataReady accepts results
     * only from that one.
     */
    ReadingModePageDataProvider mForegroundProvider;
    ReadingModePageDataProvider mBackgroundProvider;
    ReadingModePageDataProvider mPageDataProvider;
    private ReadingModeCacheController mCacheController = new ReadingModeCacheController();
    /**
     * Whether fetched pages are pushed into the foreground view; when false they are still stored
     * in mReadingData.
     */
    private boolean mShowReading;

    private String mUserAgent;
    /**
     * Bookmark row that follows the current reading page's URL and title; -1 means none has been
     * set.
     */
    private long mId = -1;
    private int mRetry = 0;
    private int mReadPages = 0;
    /**
     * Whether the last page came from a cache, so the first network fetch after it can warn when
     * Wi-Fi is off.
     */
    private boolean mPreviousPageInCache = false;
    private String mDelayLoadScript;

    /**
     * One fetched reading page, kept in mReadingData and stored in the page caches as JSON.
     */
    public static class ReadingData {
        public String url;
        public String content;
        public String title;
        public String nextLink;
        public String comments;
        public String imageUrl;
        /**
         * Only non-null, non-empty fields go into the object, and comments is not written. On a
         * JSONException the result is null.
         */
        public String toCacheString() {
            JSONObject ret = new JSONObject();
            String s;
            try {
                if (!TextUtils.isEmpty(this.url)) {
                    ret.put("url", this.url);
                }
                if (!TextUtils.isEmpty(this.title)) {
                    ret.put("title", this.title);
                }

                if (!TextUtils.isEmpty(this.content)) {
                    ret.put("content", this.content);
                }

                if (!TextUtils.isEmpty(this.nextLink)) {
                    ret.put("nextLink", this.nextLink);
                }

                if (!TextUtils.isEmpty(this.imageUrl)) {
                    ret.put("imageUrl", this.imageUrl);
                }

                s = ret.toString(1); // indent nested levels by one space.

            } catch (JSONException e) {
                Log.e(LOGTAG, "ignored error", e);
                s = null;
            }
            
            return s;
        }

        /**
         * Only text starting with "{" is parsed; anything else, or JSON the parser rejects, gives
         * null. Missing keys come back as null through optString's default, and imageUrl is not
         * read back. A null argument throws NullPointerException at startsWith.
         */
        public static ReadingData fromCacheString(final String val) {
            ReadingData ret = null;
            if (val.startsWith("{")) {
                try {
                    JSONObject dat = new JSONObject(val);
                    ret = new ReadingData();
                    ret.url = dat.optString("url", null);
                    ret.title = dat.optString("title", null);
                    ret.content = dat.optString("content", null);
                    ret.nextLink = dat.optString("nextLink", null);
                    ret.comments = dat.optString("comments", null);
                } catch (JSONException e) {
                    Log.e(LOGTAG, "ignored error", e);
                }
            }
            return ret;
        }
    }

    /**
     * Pages in display order, oldest first. clearData and removeOldPage drop entries from the
     * front; new pages are appended.
     */
    private ArrayList<ReadingData> mReadingData = new ArrayList<ReadingData>();

    /**
     * Constructor.
     * @param view the foreground view which the page to load will be displayed in.
     */
    public ReadingModeController(QuaraRenWebViewCore view) {
        // The bridge object is exposed to page script as "controller". Only the foreground
        // provider is bound now; the background one is bound when the background view is created,
        // and no provider is active until a query picks one.
        mView = view;
        mView.addJavascriptInterface(new ReadingJSInterface(), "controller");
        mForegroundProvider = new ReadingModePageDataProvider(this);
        mBackgroundProvider = new ReadingModePageDataProvider(this);
        mPageDataProvider = null;
        mForegroundProvider.init(view);
    }

    /**
     * Builds the rule provider from the view's context on first use; the lock keeps two callers
     * from both creating it.
     */
    private ReadingModeRuleProvider getRuleProvider() {
        if (mRuleProvider == null) {
            synchronized (this) {
                if (mRuleProvider == null) {
                    mRuleProvider = ReadingModeRuleProvider.getInstance(mView.getContext());
                }
            }
        }
        return mRuleProvider;
    }

    /**
     * Saves the url that has been loaded as the current url.
     * @param originalUrl the loaded url
     */
    public void setLoadedUrl(String originalUrl) {
    	mCurrentUrl = originalUrl;
    }
    
    /**
     * Clearing the rule makes isReadingModeDataAvailable false and makes background loads, retries
     * and getNextPageFromHost do nothing until a rule is looked up again.
     */
    public void reset() {
        mRule = null;
    }

    public void onWebViewPause() {
        if (mCacheController != null){
            mCacheController.pauseCache();
        }
    }

    /**
     * Pauses caching, then has the cache manager write its cached list back.
     */
    public void onBrowserPause() {
        onWebViewPause();
        ReadingModeCacheManager.writeBackCachedList();
    }

    public void onWebViewResume() {
        if (mCacheController != null){
            mCacheController.resumeCache();
        }
    }

    public void onBrowserResume() {
        onWebViewResume();
    }

    /**
     * The cache controller is destroyed first; cancelLoad then also calls stopCache on it.
     */
    public void onWebViewDestroy() {
        if (mCacheController != null){
            mCacheController.destroy();
        }
        cancelLoad();
    }

    public boolean isReadingModeSupported(String url) {
        ReadingModeRuleProvider.Rule rule = getRuleProvider().getRuleFromUrl(url);
        return rule != null;
    }
    
    /**
     * Enters reading mode without first reading the page in the foreground view. Stored pages are
     * trimmed so the list starts at this URL; if any remain they are shown again. Otherwise the
     * rule is looked up, and with no rule the view is told loading is over and false is returned.
     */
    public boolean onEnterReadingModeDirectly(String url) {
        cancelLoad();
        clearData(url);
        if(mReadingData.isEmpty()){
            mRule = getRuleProvider().getRuleFromUrl(url);
            if (mRule == null) {
                if(QuaraRenBrowserActivity.isInTest){
                    Log.v(LOGTAG, "URL 不在阅读模式规则中: "+url);
                }
                mView.onPageDataFinish();
                return false;
            }
            if (mBackgroundView != null) {
                mBackgroundView.destroy();
                mBackgroundView = null;
            }
            // Base, next and current URL are all this URL, so the ReadingDataRunnable below makes
            // getNextPage treat the article itself as the next page, checking the caches before
            // loading it in a new background view.
            mBaseUrl = url;
            mNextUrl = url;
            
            mCurrentUrl = url;
            mCurrentTitle = "";
            mShowReading = true;
            // The first page's result will be reported to the view through UiCallRunnable.
            mNotify = true;
            mRetry = 0;
            // Start fetching the first page.
            ((Activity) mView.getContext()).runOnUiThread(
                    new ReadingDataRunnable());
            onEnterFirstPage(url);
        }else{
            setReadingModeOn();
        }
        return true;
    }
    
    public boolean isReadingModeDataAvailable() {
        return (mRule != null);
    }
    
    /**
     * When no id was set yet and a page is current, the bookmark update runs before mId changes,
     * so it is given the old value, -1.
     */
    public void setBookmarkDBId(long id) {
        if (mId == -1 && mCurrentUrl != null) {
            Bookmarks.updateUrlAndTitleById(mView.getContext(), mId,
                    mView.getContext().getContentResolver(),
                    mCurrentUrl, mCurrentTitle);
        }
        mId = id;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }
    
    public String getCurrentUrl() {
        return mCurrentUrl;
    }
    
    public String getCurrentTitle() {
        return mCurrentTitle;
    }

    /**
     * Stops the active query, WML parsing, background load and caching. Setting mCanceled makes
     * results that arrive later get dropped until getNextPage clears it.
     */
    public void cancelLoad() {
        if (mPageDataProvider != null) {
            mPageDataProvider.cancelQuery();
        }
        mCanceled = true;
        if (mWmlParser != null) {
            mWmlParser.cancelParsing();
        }
        if (mBackgroundView != null) {
            mBackgroundView.stopLoading();
        }
        if(mCacheController != null){
            mCacheController.stopCache();
        }
    }
    
    /**
     * Reads the page already shown in the foreground view. Pages stored for this URL are reused
     * and reported ready if a rule is set; with stored pages but no rule the view gets a not-ready
     * report. With nothing stored, the foreground provider is queried with the rule's paths and
     * the result arrives through onReadingDataReady.
     */
    public void queryReadingHTML() {
        // Pull out the DOM data from the host page
        String url = mView.getLoadedUrl();
        clearData(url);
        if(mReadingData.isEmpty()){
            mBaseUrl = url;
            mPageDataProvider = mForegroundProvider;
            if (mBackgroundView != null) {
                mBackgroundView.destroy();
                mBackgroundView = null;
            }
            // The previous next-page chain is dropped; the next link now comes from this page's
            // extraction result.
            mNextUrl = null;
            
            mRule = getRuleProvider().getRuleFromUrl(url);
            if (mRule == null) {
                mView.onReadingModeDataReady(false);
                return;
            } else {
                // The stored title is the reading-title string with the foreground page's title
                // appended.
                mCurrentTitle = mView.getContext().getString(R.string.reading_title)+ mView.getTitle();
                mRetry = 0;
                mPageDataProvider.doQuery(mRule.contentPaths, mRule.titlePaths, mRule.nextLinkUrls, mRule.comments,
                        mRule.firstPage, mRule.ads);
            }
            // Only reached after a query starts, since the no-rule case returns above.
            mNotify = true;
        }else if(mRule!=null&&!mReadingData.isEmpty()){
            mView.onReadingModeDataReady(true);
        }else{
            mView.onPageDataFinish();
            mView.onReadingModeDataReady(false);
        }
        mCurrentUrl = url;
    }

    /**
     * Show the whole reading page (may include several content/title pairs).
     */
    public void setReadingModeOn() {
        // Pages are replayed into the view through addNewReadingPage. For stored titles A, A, A:
        // the second is blanked here, the third differs from the blanked value but is blanked in
        // addNewReadingPage, since the stored record before it still has title A.
        if (mRule != null) {
            String previousTitle = null;
            // The pages are put back one by one, so that addNewReadingPage compares each title
            // with the page before it, not with the last page.
            ArrayList<ReadingData> pages = new ArrayList<ReadingData>(mReadingData);
            mReadingData.clear();
            for (int i = 0; i < pages.size(); i++) {
                ReadingData data = pages.get(i);
                String content = data.content;
                String title = data.title;
                // pretty hacky, if the next page has the same title, don't display it.
                if (title != null && previousTitle != null
                        && title.equals(previousTitle)) {
                    title = null;
                }
                previousTitle = title;
                addNewReadingPage(title, content, data.comments);
                mReadingData.add(data);
                mShowReading = true;
            }
            // Shows the Wi-Fi or cached-count toast and starts background caching for the current
            // URL.
            onEnterFirstPage(mCurrentUrl);
        }
    }

    /**
     * Turn to the original page.
     */
    public void setReadingModeOff() {
        // Pages that still arrive are stored but not shown. mCanceled is set only when a
        // background view exists to stop.
        mShowReading = false;
        if (mBackgroundView != null) {
            mBackgroundView.stopLoading();
            mCanceled = true;
        }
    }

    /**
     * Builds one script that appends a page and fills its content, title and comments, with each
     * string made into a JavaScript literal by JSONObject.quote. The title is left out when it
     * equals the last stored page's title. Comments and hideLoading depend on mNextUrl, so callers
     * set mNextUrl from the new page before calling. Nothing runs once the view is destroyed.
     */
    public void addNewReadingPage(String title, String content, String comments) {
        if(!mView.isDestroyed()){
            String _title = title;
            if (_title != null && !mReadingData.isEmpty()
                    && _title.equals(mReadingData.get(mReadingData.size()-1).title)) {
                _title = null;
            }
            String code = "var contentHTML="+JSONObject.quote(QuaraRenWebViewUtils.processImageElements(content))
                    +";appendPage();setContent(contentHTML);";

            if(_title!=null){
                code+="var titleHTML="+JSONObject.quote(_title)+";setTitle(titleHTML);";
            }

            if(TextUtils.isEmpty(mNextUrl)&&!TextUtils.isEmpty(comments)){
                code+="var commentsHTML="+JSONObject.quote(comments)+";setComments(commentsHTML);";
            }

            JavaScriptUtils.executeJSCode(mView, code);

            if (Strings.isNullOrEmpty(mNextUrl)) {
                JavaScriptUtils.executeJSCode(mView, "hideLoading();");
            }
        }
    }

    /**
     * Reports the first page's outcome to the view once: only while mNotify is set, and it clears
     * the flag. A failure also tells the view that page data is done. In test mode the ready
     * report is not sent.
     */
    private class UiCallRunnable implements Runnable {
        boolean mRes;
        UiCallRunnable(boolean res) {
            mRes = res;
        }
        
        public void run() {
            if (mNotify) {
                if (!mRes) {
                    mView.onPageDataFinish();
                }
                if(!QuaraRenBrowserActivity.isInTest){
                    mView.onReadingModeDataReady(mRes);
                }
                mNotify = false;
            }
        }
    }

    /**
     * Callback from ReadingModePageDataProvider when the fetched data is ready.
     */
    @Override
    public void onReadingDataReady(ReadingModePageDataProvider provider, boolean successful) {
        if (provider == mPageDataProvider) {
            if (successful) {
                if (mPageDataProvider != null) {
                    String contentHTML = mPageDataProvider.getContent();
                    if (mRule != null && (mRule.isWapSite || mRule.isWapLike)) {
                        contentHTML = preprocessWapHTML(contentHTML);
                    }
                    String titleHTML = mPageDataProvider.getTitle();
                    // Set before addNewReadingPage so that call sees whether this is the last
                    // page.
                    mNextUrl = mPageDataProvider.getNextLink();
                    String commentsHTML = mPageDataProvider.getComments();
                    if (mShowReading) {
                        addNewReadingPage(titleHTML, contentHTML, commentsHTML);
                    }
                    ReadingData data = new ReadingData();
                    data.content = contentHTML;
                    data.title = titleHTML;
                    data.comments = commentsHTML;
                    data.nextLink = mNextUrl;
                    data.url = mPageDataProvider.getUrl();
                    data.imageUrl = mPageDataProvider.getImageUrl();
                    mReadingData.add(data);
                    // Once more than one page is stored, this is a later page and needs no
                    // first-page report.
                    if (mReadingData.size() > 1) {
                        mNotify = false;
                    }
                    if (mRule != null) {
                        ReadingDataUtil.trySendMcacheDataAsync(mView.getContext().getApplicationContext(), data, mRule.mcacheKeepAlive);
                    }
                    mView.onPageDataFinish();
                    
                    if(mNotify){
                        ((Activity) mView.getContext()).runOnUiThread(
                                new UiCallRunnable(successful));
                    }
                }
            } else {
                // query next page failed, we may do some retry here
                if(mRetry < MAX_RETRY) {
                    // retry in 5 seconds
                    new AsyncTask<Void,Void,Void>() {

                        @Override
                        protected Void doInBackground(Void... params) {
                            try {
                                Thread.sleep(RETRY_INTERVAL);
                            } catch (InterruptedException e) {
                                Log.e(LOGTAG, "Failed to sleep", e);
                            }
                            return null;
                        }
                        
                        @Override
                        protected void onPostExecute(Void result) {
                            super.onPostExecute(result);
                            // A retry runs only if the rule is still set and nothing was canceled;
                            // otherwise mRetry is pushed to the limit so the next failure goes
                            // straight to showRetry.
                            if (mRule != null && !mCanceled) {
                                mRetry++;
                                Log.v(LOGTAG, "Retrying to get the next page, retry " + mRetry);
                                getNextPage();
                            } else {
                                mRetry = MAX_RETRY;
                            }
                        }
                    }.execute();
                } else {
                    if(QuaraRenBrowserActivity.isInTest){
                        Log.v(LOGTAG, "当前阅读模式不可用！:"+mCurrentUrl);
                    }
                    // The page script shows a retry control; queryNextPage, called from the
                    // script, resets mRetry to 0 before fetching again.
                    JavaScriptUtils.executeJSCode(mView, "showRetry();");
                    if(mNotify){
                        ((Activity) mView.getContext()).runOnUiThread(
                                new UiCallRunnable(successful));
                    }
                }
            }
        }
    }

    @Override
    public Context getContext() {
        return mView.getContext();
    }

    public void setTextSize(WebSettings.TextSize size) {
        String sizeString = QuaraRenWebViewUtils.transformTextSizeToString(size);
        // The size is turned into a string first, then passed quoted to the page's setTextSize
        // function.
        JavaScriptUtils.executeJSCode(mView, "setTextSize('"+sizeString+"')");
    }
    
    public void updateNightMode() {
        String state = BrowserSettings.getInstance().getIsInNightMode() ? "true" : "false";
        // The mode is sent as the string 'true' or 'false', the same form getIsNightMode returns
        // to the script.
        JavaScriptUtils.executeJSCode(mView, "setNightMode('"+state+"')");
    }

    /**
     * When the rule is cacheable and Wi-Fi is on, a Wi-Fi toast is shown; otherwise the number of
     * cached pages for the URL is shown if above zero. The user agent is captured once, and
     * caching starts only for cacheable rules in the current tab.
     */
    private void onEnterFirstPage(String currentUrl) {
        if(mRule != null) {
            if (mRule.isCacheable && Helpers.isWifiAvailable(mView.getContext())) {
                Toast.makeText(getContext(), R.string.reading_wifi_on, Toast.LENGTH_SHORT).show();
            } else {
                int count = ReadingModeCacheManager.getCachedPageNumber(currentUrl);
                if (count > 0) {
                    // show cached sign
                    String text = String.format(mView.getContext().getString(R.string.reading_cached_page_number), count);
                    Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
                }
            }

             if (mUserAgent == null) {
                 mUserAgent = mView.getSettings().getUserAgentString();
             }
             
             if (mRule.isCacheable && mView.getListener().isCurrent()) {
                 mCacheController.startCache(currentUrl, mRule, mView.getContext(), mUserAgent);
             }
        }
    }
    
    /**
     * Removes entries from the front until one's URL matches ignoring case; for stored URLs a, b,
     * c and url b the list becomes b, c. With no match the list is emptied.
     */
    private void clearData(String url){
        int i = 0;
        while (i < mReadingData.size()) {
            ReadingData data = mReadingData.get(i);
            if (data.url.equalsIgnoreCase(url)) {
                break;
            }
            mReadingData.remove(i);
        }
    }
    
    /**
     * Creation may fail and leave the field null; callers check. User agent type 0 is the default,
     * so mUserAgent is null then and the WAP download passes no custom agent.
     */
    private void createBackgroundView() { 
            mBackgroundView = QuaraRenWebViewUtils.createBackgroundWebView(mView);
            if(mBackgroundView != null) {
                int type = mView.getSettings().getUserAgent();
                if(type != 0) { // 0 is default, so when default, we set it null.
                    mUserAgent = mView.getSettings().getUserAgentString();
                } else {
                    mUserAgent = null;
                }
                mBackgroundView.setWebViewClient(new BackgroundWebViewClient());
            }
    }
    
    /**
     * Methods called from page script as controller.*; calls that touch the web view are posted to
     * the UI thread because the script's calls arrive on another thread.
     */
    final class ReadingJSInterface {
        public void queryNextPage() {
            mRetry = 0;
            ((Activity) mView.getContext()).runOnUiThread(
                    new ReadingDataRunnable());
        }

        /**
         * Lets the page script drop the oldest stored page; with an empty list this throws
         * IndexOutOfBoundsException.
         */
        public void removeOldPage() {
            mReadingData.remove(0);
        }

        public void pageUp() {
            ((Activity) mView.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    mView.pageUp(false);
                }
            });
        }

        public void pageDown() {
            ((Activity) mView.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    mView.pageDown(false);
                }
            });
        }

        /**
         * Returned as a string, 'true' or 'false', for the script to read.
         */
        public String getIsNightMode() {
            boolean isNight = BrowserSettings.getInstance().getIsInNightMode();
            return (isNight ? "true" : "false");
        }

        public void log(String log) {
            Log.v(LOGTAG, log);
        }
    }
    
    /**
     * Every request counts toward PAGES_TO_NOTIFY_CACHE; at ten the counter resets even when no
     * cached-page toast is shown, then the next page is fetched.
     */
    private class ReadingDataRunnable implements Runnable {
        public void run() {
            mReadPages++;
            if(mReadPages == PAGES_TO_NOTIFY_CACHE) {
                int count = mCacheController.getCachedPageNum();
                if(count != 0) {
                    //show cached sign
                    String text = mView.getContext().getString(R.string.reading_cached);
                    text = String.format(text, count);
                    Toast.makeText(mView.getContext(), text, Toast.LENGTH_SHORT).show();
                }
                mReadPages = 0;
            }
            getNextPage();
        }
    }
    
    /**
     * Runs the extraction query when the background view finishes loading, or first loads a
     * delayed javascript: link.
     */
    private class BackgroundWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!mCanceled && mRule != null) {
                // In test mode, loads of any URL other than the current one are skipped.
                if(QuaraRenBrowserActivity.isInTest&&!url.equals(mCurrentUrl)){
                    return;
                }
                Log.v(LOGTAG, "background view loaded the page " + url);
                // With nothing stored yet, the current URL and title come from the provider's last
                // page, and the tab title and bookmark are updated.
                if(mReadingData.size() == 0
                        && mPageDataProvider.getUrl()!=null
                        && mPageDataProvider.getPageTitle()!=null){
                    mCurrentUrl = mPageDataProvider.getUrl();
                    mCurrentTitle = mView.getContext().getString(
                            R.string.reading_title)+ mPageDataProvider.getPageTitle();
                    
                    mView.getListener().updateTitle();
                    Bookmarks.updateUrlAndTitleById(mView.getContext(),mId, 
                            mView.getContext().getContentResolver(), mCurrentUrl, mCurrentTitle);
                }
                // Load the original script first, when it loads, load the capture script
                if (mLoadOriginalPage && mDelayLoadScript != null) {
                    // The base page has now loaded, so the javascript: link runs in it; its own
                    // finish event then reaches the query branch below.
                    view.loadUrl(mDelayLoadScript);
                    mLoadOriginalPage = false;
                    mDelayLoadScript = null;
                } else {
                    // Runs on the background provider; the result returns through
                    // onReadingDataReady.
                    mPageDataProvider.doQuery(mRule.contentPaths, mRule.titlePaths, mRule.nextLinkUrls,
                            mRule.comments, mRule.firstPage, mRule.ads);
                }
            }
        }
    }

    /**
     * Load the other page in background.
     */
    private void getNextPage() {
        // Does nothing when there is no next link. With three or more stored pages, the one before
        // the newest is marked read; with three, index 1. A relative next link is resolved against
        // mBaseUrl, so a bare file name replaces the last path segment of the base page.
        if (!Strings.isNullOrEmpty(mNextUrl)) {
            try {
                if(mReadingData.size()>1){
                    ReadingData readData = mReadingData.get(mReadingData.size()-2);
                    mCacheController.markAsRead(readData.url);
                }
                mCanceled = false;
                URI baseUri = new URI(mBaseUrl);
                URI nextUri = new URI(mNextUrl);
                if (!nextUri.isAbsolute()) {
                    nextUri = baseUri.resolve(nextUri);
                }
                
                final ReadingData cachedData = ReadingModeCacheManager.getCachedData(nextUri.toString());
                // A local cache miss goes to the remote cache only when the rule keeps pages there
                // for a positive time; that lookup runs off the UI thread and yields null for the
                // international version.
                if (cachedData == null && mRule.mcacheKeepAlive > 0) {
                    //再本机缓存找不到, 也不是国际版,则去mcache找下.
                    final URI _nextUri = nextUri;
                    new AsyncTask<Void, Void, ReadingData>() {

                        @Override
                        protected ReadingData doInBackground(Void... params) {
                            return LanguageUtil.isInternationalVersion() ? null :
                                ReadingDataUtil.getMcacheData(mView.getContext().getApplicationContext(),  
                                        _nextUri.toString());
                        }

                        @Override
                        protected void onPostExecute(ReadingData result) {
                            super.onPostExecute(result);
                            if (result != null) {
                                result.content = QuaraRenWebViewUtils.processImageElements(result.content);
                            }   
                            // Runs on the UI thread with the remote result, or null to load from
                            // the network.
                            getNextPageFromHost(_nextUri, result);
                        }
                    }.execute();
                } else {
                    getNextPageFromHost(nextUri, cachedData);
                }
            } catch (URISyntaxException e) {
                // A bad URL only logs; no page is fetched and no retry is scheduled.
                Log.e(LOGTAG, e.toString());
            } catch (IOException e) {
                Log.e(LOGTAG, e.toString());
            }
        }
    }
    
    /**
     * A cached page is shown and stored without any network use; otherwise the next page loads in
     * the background view, or for WAP rules is downloaded and converted first. Nothing happens
     * when the rule has been cleared.
     */
    private void getNextPageFromHost(URI nextUri, final ReadingData cachedData) {
        if(mRule != null) {
            if(cachedData != null) {
                // The chain continues from the cached record's own next link, set before
                // addNewReadingPage reads it.
                mNextUrl = cachedData.nextLink;
                if (mShowReading) {
                    final String title = cachedData.title;
                    addNewReadingPage(title, cachedData.content, cachedData.comments);
                    ReadingData data;
                    // The current URL and title come from the last page already stored, which at
                    // this point is the one before cachedData, or from cachedData when nothing is
                    // stored.
                    if(mReadingData.size() > 0) {
                        data = mReadingData.get(mReadingData.size()-1);
                    } else {
                        data = cachedData;
                    }
                    mCurrentUrl = data.url;
                    mCurrentTitle = mView.getContext().getString(
                            R.string.reading_title)+ data.title;
                    if(mId != -1){
                        Bookmarks.updateUrlAndTitleById(mView.getContext(),mId, 
                                mView.getContext().getContentResolver(), mCurrentUrl, mCurrentTitle);
                    }
                    mView.getListener().updateTitle();
                    mNotify = false;
                }
                
                mReadingData.add(cachedData);
                mPreviousPageInCache = true;
                mView.onPageDataFinish();
            } else {
                if(!Strings.isNullOrEmpty(mNextUrl)) {
                    // Warns when moving from cached pages to the network without Wi-Fi.
                    if (mPreviousPageInCache && !Helpers.isWifiAvailable(mView.getContext())) {
                        // show network sign
                        Toast.makeText(getContext(), R.string.reading_no_cache, Toast.LENGTH_SHORT).show();
                    }
                    mPreviousPageInCache = false;

                    // With a background view in use, the current URL and title are refreshed from
                    // the provider's last extraction before the next load.
                    if (mBackgroundView !=null&&
                            mPageDataProvider.getUrl()!=null
                            &&mPageDataProvider.getPageTitle()!=null){
                        mCurrentUrl = mPageDataProvider.getUrl();
                        mCurrentTitle = mView.getContext().getString(
                                R.string.reading_title)+ mPageDataProvider.getPageTitle();
                        mView.getListener().updateTitle();
                        Bookmarks.updateUrlAndTitleById(mView.getContext(),mId, 
                                mView.getContext().getContentResolver(), mCurrentUrl, mCurrentTitle);
                    }

                    if (!TextUtils.isEmpty(mNextUrl)) {
                        if (mBackgroundView == null) {
                            createBackgroundView();
                            // Without a background view no page can load, so the chain stops here.
                            if(mBackgroundView == null) {
                                // No WebView available
                                return;
                            }
                            mBackgroundProvider.init(mBackgroundView);
                            // From now on only the background provider's results are accepted in
                            // onReadingDataReady.
                            mPageDataProvider = mBackgroundProvider;
                            // A javascript: link needs a loaded page to run in, so the base page
                            // loads first and BackgroundWebViewClient runs the script afterwards.
                            // This only happens when the view was just created.
                            if (nextUri.getScheme().equals("javascript")) {
                                mDelayLoadScript = nextUri.toString();
                                mBackgroundView.loadUrl(mBaseUrl);
                                mLoadOriginalPage = true;
                                return;
                            }
                        }
                        if(mRule.isWapSite) {
                            if(QuaraRenBrowserActivity.isInTest)
                                Log.v(LOGTAG, "is wap site: " + nextUri.toString());
                            try {
                                final URL url = nextUri.toURL();
                                new AsyncTask<Void, Void, Object>() {

                                    @Override
                                    protected Object doInBackground(Void... params) {
                                        InputStream responseStream = null;
                                        try {
                                            // The request carries the WebView's cookies for the
                                            // URL, the current page as Referer when known, and the
                                            // captured user agent.
                                            String cookie = CookieManager.getInstance().getCookie(url.toString());
                                            HashMap<String, String> extraHdr = null;
                                            if (mCurrentUrl != null) {
                                                extraHdr = new HashMap<String, String>();
                                                extraHdr.put("Referer", mCurrentUrl);
                                            }
                                            Network.HttpHeaderInfo info = new Network.HttpHeaderInfo();
                                            responseStream =  Network.downloadXmlAsStream(mView.getContext(), url, 
                                                    true, mUserAgent, cookie, extraHdr, info);
                                            // The charset named in the response's content type is
                                            // passed to the WML parser for decoding.
                                            String enc = Network.getCharsetFromContentType (info.ContentType);
                                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                            if(mWmlParser == null) {
                                                mWmlParser = new WMLParserSax();
                                            }
                                            mWmlParser.parseWML(responseStream, bos, null, enc);
                                            // The converted markup is returned as the byte stream;
                                            // on any caught error the result is null.
                                            return bos;
                                        } catch (IOException e) {
                                            Log.e(LOGTAG, "load wap site error:"+e);
                                        } catch (ParserConfigurationException e) {
                                            Log.e(LOGTAG, "load wap site error:"+e);
                                        } catch (SAXException e) {
                                            Log.e(LOGTAG, "load wap site error:"+e);
                                        } finally {
                                            if (responseStream != null) {
                                                try {
                                                    responseStream.close(); 
                                                } catch (IOException e) {
                                                    Log.e(LOGTAG,"error to close stream:" + e);
                                                }
                                            }
                                        }
                                        return null;
                                    }
                                    
                                    // Runs on the UI thread. A null result is handed to
                                    // onReadingDataReady as a failure, which starts the retry
                                    // path. The stream's toString decodes with the platform
                                    // default charset.
                                    protected void onPostExecute(Object result) {
                                        if (!mCanceled) {
                                            if (result == null) {
                                                // if something wrong happened, we should handle this case.
                                                onReadingDataReady(mPageDataProvider, false);
                                            } else {
                                                String wapHtml = result.toString();
                                                if (mBackgroundView != null)
                                                    // we use the url as the base url of the loaded html, then we can use id 
                                                    // selector in wml page, because in wml page, there usually exits sevral web page in one wml page.
                                                    mBackgroundView.loadDataWithBaseURL(url.toString(), wapHtml, "text/html", "utf-8", url.toString());
                                            }
                                        }
                                    }
                                }.execute();
                            } catch (MalformedURLException e) {
                                Log.e(LOGTAG, "URL"+ nextUri.toString()+"is not valid");
                            }
                        } else {
                            // Non-WAP pages load directly; extraction follows in
                            // BackgroundWebViewClient.onPageFinished.
                            mBackgroundView.loadUrl(nextUri.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Splits on "<br>" or "<br />", drops every segment containing "<a" or "<button", turns single
     * quotes into double quotes, and ends each kept segment with "<br>". For "text<br><a
     * href=x>next</a><br />more" the result is "text<br>more<br>". A null argument throws
     * NullPointerException.
     */
    public static String preprocessWapHTML(final String wapHTML) {
        StringBuilder builder = new StringBuilder();
        String[] lines = wapHTML.split("<br( /)?>");
        for(String line: lines) {
            if(line.indexOf("<a") == -1 && line.indexOf("<button") == -1 ) { // don't have links.
                line = line.replaceAll("'", "\""); // replace single quotes by double quote
                builder.append(line).append("<br>");
            }
        }
        return builder.toString();
    }
    /**
     * False when no rule is set.
     */
    public boolean isWapSite() {
        return mRule == null ? false : mRule.isWapSite;
    }
}
