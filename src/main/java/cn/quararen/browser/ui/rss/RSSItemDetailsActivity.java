/*
 * Shows one RSS item from the local database inside a WebView that hosts a bundled HTML page, with
 * previous/next stepping over a list of item ids passed in at launch. showRssItem loads the item,
 * marks it read and saves it, then refreshFeed fetches the feed title in the background and loads
 * the asset page. When that page finishes, onDetailPageLoadComplete pushes title, footer and base
 * URL into it through JavaScript, and doLoadItemContent fills the body, fetching reader content
 * first if it is missing. The page calls back through the "RSSDetail" bridge, whose calls are
 * replayed on the UI thread by JSInterfaceRunner. mRSSItem, mFeed and mCurrentPos are shared by
 * all of these steps.
 */
package cn.quararen.browser.ui.rss;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.controller.MainMenuController;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.model.RSSFeed;
import cn.quararen.browser.model.RSSItem;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.ui.QuaraRenWebViewListener;
import cn.quararen.browser.ui.TextSelectionView;
import cn.quararen.browser.ui.WebViewHolderActivity;
import cn.quararen.browser.util.DateTimeHelper2;
import cn.quararen.browser.util.JavaScriptUtils;
import cn.quararen.browser.util.QuaraRenWebViewUtils;
import cn.quararen.browser.util.ReflectUtil;
import cn.quararen.browser.util.SystemSettingsUtil;
import cn.quararen.rssparser.util.DateTimeHelper;
import cn.quararen.common2.downloadmanager.Helpers;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RSSItemDetailsActivity extends WebViewHolderActivity {

    /**
     * Keys for the launch extras written by show() and read in onCreate; REFRESHING_TAG is also
     * the boolean extra read from refresh-status broadcasts.
     */
    public static final String ID_TAG = "id";
    public static final String ID_POS_TAG = "id_pos";
    public static final String ID_LIST_TAG = "id_list";
    public static final String FEEDTITLE_TAG = "feed_title";
    public static final String REFRESHING_TAG = "rss_refreshing";

    /**
     * Broadcast action whose REFRESHING_TAG extra toggles the bottom toolbar's progress view; the
     * receiver listens only between onResume and onPause.
     */
    public static final String REFRESH_STATUS_ACTION = "cn.quararen.browser.rss.refresh.status";

    private static final String LOG_TAG = "cn.quararen.browser.ui.rss";

    private RSSTopToolbar mTopToolbar;
    private RSSBottomToolbar mBottomToolbar;

    private QuaraRenWebViewCore mWebView;

    private MainMenuController mMenuController;
    private TextSelectionView mTextSelectionView;

    private View.OnClickListener mClickToFinish = new ClickToFinish();

    /**
     * Index into mItemIdList of the item on screen; goPrev and goNext move it one step and refuse
     * to leave the list's ends.
     */
    private int mCurrentPos;
    private ArrayList<Integer> mItemIdList;

    private BroadcastReceiver mBroadcastReceiver = new RefreshBoardcastReceiver();

    /**
     * Item being displayed; replaced by createRssItem on navigation and by the background refresh
     * in doLoadItemContent.
     */
    private RSSItem mRSSItem;
    /**
     * Feed of the current item, set by refreshFeed's background task and later passed to
     * RSSDatabaseHelper.refreshItem.
     */
    private RSSFeed mFeed;

    /**
     * Starts the activity for itemId; position must be the index of itemId in idList, because
     * prev/next navigation steps from that index through idList.
     */
    public static void show(Context container, String parentFeedTitle, long itemId, ArrayList<Integer> idList,
                            int position, boolean refreshing) {
        final Intent intent = new Intent(container, RSSItemDetailsActivity.class);
        intent.putExtra(ID_TAG, itemId);
        intent.putExtra(ID_POS_TAG, position);
        intent.putExtra(ID_LIST_TAG, idList);
        intent.putExtra(FEEDTITLE_TAG, parentFeedTitle);
        intent.putExtra(REFRESHING_TAG, refreshing);
        container.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rss_item_detail);
        // These reads expect the extras that show() puts on the intent, so the activity should be
        // launched through show().
        mItemIdList = getIntent().getExtras().getIntegerArrayList(ID_LIST_TAG);
        mCurrentPos = getIntent().getExtras().getInt(ID_POS_TAG);
        long itemId = getIntent().getExtras().getLong(ID_TAG);
        // Loads the item early; the later showRssItem(itemId) reuses it, since createRssItem skips
        // the query when the cached id already matches.
        createRssItem(itemId);

        mTopToolbar = (RSSTopToolbar)findViewById(R.id.TopToolbar);
        mTopToolbar.setTitleText(getIntent().getExtras().getString(FEEDTITLE_TAG));
        mTopToolbar.setLeftImage(R.drawable.rss_icon_home, mClickToFinish);
        mTopToolbar.setRightImage1(R.drawable.rss_top_back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPrev();
            }
        });
        mTopToolbar.setRightImage2(R.drawable.rss_top_forward, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNext();
            }
        });

        mBottomToolbar = (RSSBottomToolbar)findViewById(R.id.BottomToolbar);
        mBottomToolbar.setLeftText(getResources().getString(R.string.back), mClickToFinish);
        mBottomToolbar.setRightText(getResources().getString(R.string.rss_share), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
        // Initial progress state comes from the launcher; RefreshBoardcastReceiver updates it
        // afterwards while the activity is resumed.
        final boolean refreshing = getIntent().getExtras().getBoolean(REFRESHING_TAG);
        mBottomToolbar.showProgressView(refreshing);

        mWebView = (QuaraRenWebViewCore)findViewById(R.id.RSS_detail_WebView);
        mWebView.setListener(new RSSDetailPageListener());

        mWebView.setOnCreateContextMenuListener(this);
        // Exposes the bridge the asset page calls as RSSDetail; refreshFeed adds it again before
        // each page load because navigateToFullPage removes it.
        mWebView.addJavascriptInterface(new RSSDetailPageJSInterface(), "RSSDetail");

        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        mWebView.setMapTrackballToArrowKeys(false); // use trackball directly
        // setScrollbarFadingEnabled is called through reflection and only from Eclair on;
        // ReflectUtil receives the target class, parameter types, receiver and argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            ReflectUtil.invokeMethod(ReflectUtil.LogFlag.ReportToServer,
                    android.webkit.WebView.class, "setScrollbarFadingEnabled",
                    new Class<?>[] { Boolean.TYPE }, mWebView,
                    Boolean.TRUE);
        }
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        settings.setBuiltInZoomControls(true);

        BrowserSettings.getInstance().setFlashSupport(mWebView.getSettings());

        createMainMenuController();

        // Marks the item read and starts the asset page load that in turn fills in the content.
        showRssItem(itemId);

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null) {
            // WebView.pauseTimers acts on all WebViews in the process, not just this one;
            // resumeTimers in onResume undoes it.
            mWebView.pauseTimers();
        }
        // Must stay paired with registerReceiver in onResume; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.resumeTimers();
        }
        registerReceiver(mBroadcastReceiver, new IntentFilter(REFRESH_STATUS_ACTION));
        SystemSettingsUtil.applyDayOrNightModeSetting(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Late callbacks check isDestroyed before touching the view, since background tasks
            // may finish after this point.
            mWebView.destroy();
        }
    }

    private void createMainMenuController() {
        mMenuController = new MainMenuController(this, this, new MainMenuCallback(),
                0, 1, 3, 4, 5, 8, 9, 11, 12);
    }

    private void share()
    {

        // Does nothing without an item; an empty title switches to the URL-only share format,
        // otherwise title and link are both formatted in.
        if (null != mRSSItem) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("text/plain");
            if (TextUtils.isEmpty(mRSSItem.getTitle()))
                send.putExtra(Intent.EXTRA_TEXT, String
                    .format(getString(R.string.sharepage_text_url_format), mRSSItem.getLink()));
            else
                send.putExtra(Intent.EXTRA_TEXT, String
                    .format(getString(R.string.sharepage_text_titleurl_format), mRSSItem.getTitle(), mRSSItem.getLink()));

            send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharepage_subject));
            try {
                // The chooser lets the user pick any app accepting text/plain; if none can be
                // started the exception is swallowed and nothing happens.
                startActivity(Intent.createChooser(send, getString(R.string.choosertitle_sharevia)));

            } catch (ActivityNotFoundException ex) {

                //ignore

            }
        }
    }

    private void goPrev() {
        // Stops at the first item rather than wrapping around.
        if (mCurrentPos != 0) {
            mCurrentPos--;
            showRssItem(mItemIdList.get(mCurrentPos));
        }
    }

    private void goNext() {
        // Stops at the last index, e.g. with five ids navigation halts at position 4.
        if (mCurrentPos != mItemIdList.size() - 1) {
            mCurrentPos++;
            showRssItem(mItemIdList.get(mCurrentPos));
        }
    }

    /**
     * Stamps the item as read with the current time and writes it back before refreshFeed reloads
     * the page for it.
     */
    private void showRssItem(long id) {
        createRssItem(id);
        mRSSItem.setRead(DateTimeHelper.getCurrentTimestamp());
        RSSDatabaseHelper.updateItem(this, mRSSItem.getFeedId(), mRSSItem);
        refreshFeed();
    }

    private void createRssItem(long id) {
        try {
            // Queries only when no item is cached or the id differs; an SQLiteException is logged
            // and leaves mRSSItem as it was.
            if (mRSSItem == null || mRSSItem.getId() != id) {
                mRSSItem = RSSDatabaseHelper.getItem(this, id);
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    private AsyncTask<Void, Void, Void> mRefreshTitleTask = null;

    /**
     * Only the newest request survives: a pending task is cancelled first, and AsyncTask skips
     * onPostExecute for cancelled tasks, so a stale feed title or page load from a previous item
     * is not applied.
     */
    private void refreshFeed() {
        if (mRSSItem != null) {
            if (mRefreshTitleTask != null) {
                mRefreshTitleTask.cancel(true);
            }
            mRefreshTitleTask = new AsyncTask<Void, Void, Void>(){
                @Override
                protected void onPreExecute() {
                    // Clears the title while the feed is fetched so the previous item's feed name
                    // is not shown meanwhile.
                    mTopToolbar.setTitleText("");
                    super.onPreExecute();
                }
                @Override
                protected Void doInBackground(Void... params) {
                    // Runs off the UI thread; the false argument is passed through to the helper
                    // unchanged.
                    mFeed = RSSDatabaseHelper.getFeedWithoutItemDetails(
                                RSSItemDetailsActivity.this, mRSSItem.getFeedId(), false);
                    return null;
                }
                @Override
                protected void onPostExecute(Void result) {
                    if (mFeed != null) {
                        mTopToolbar.setTitleText(mFeed.getTitle());
                    }
                    mRefreshTitleTask = null;
                    // Re-added here because navigateToFullPage may have removed the bridge while a
                    // remote page was displayed.
                    mWebView.addJavascriptInterface(new RSSDetailPageJSInterface(), "RSSDetail");
                    // When this URL finishes loading, RSSDetailPageListener.onPageFinished calls
                    // onDetailPageLoadComplete.
                    mWebView.loadUrl("file:///android_asset/RSSDetail.html");
                    super.onPostExecute(result);
                }
            };
            mRefreshTitleTask.execute();
        }
    }

    @Override
    protected boolean shouldShowLinkOptionsForImageAnchor() {
        // Image links inside the item never offer the link options the base activity would show.
        return false;
    }

    @Override
    protected boolean shouldShowContextMenu(WebView.HitTestResult result) {
        // Plain text links get no context menu; every other hit type, such as images, keeps the
        // default menu.
        boolean showContextMenu = true;
        switch (result.getType()) {
            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                showContextMenu = false;
                break;
        }
        return showContextMenu;
    }

    /**
     * Feeds the main menu with the current item's link, title and WebView; orientation locking is
     * not supported here, and "home" simply closes the activity.
     */
    class MainMenuCallback implements MainMenuController.IMainMenuControllerCallback {


        @Override
        public void lockOrientation() {

        }

        @Override
        public String getCurrentLoadedUrl() {

            // Relies on mRSSItem being loaded when the menu asks for it.
            return mRSSItem.getLink();
        }

        @Override
        public String getCurrentTitle() {

            return mRSSItem.getTitle();
        }

        @Override
        public QuaraRenWebViewCore getCurrentWebView() {

            return mWebView;
        }

        @Override
        public boolean isOrientationLocked() {

            return false;
        }

        @Override
        public void goHomepage() {
            finish();
        }

        @Override
        public void startSelectingText() {
            // The selection view is looked up and attached to the WebView once, on the first
            // request, then reused.
            if (mTextSelectionView == null) {
                mTextSelectionView = (TextSelectionView)findViewById(R.id.RSS_detail_text_selection);
                mTextSelectionView.attatchWebView(mWebView);
            }
            mTextSelectionView.startSelecting();
        }
    }

    /**
     * Runs once the asset page's script is available; title, loading text, footer and base URL are
     * set before doLoadItemContent replaces the loading text with content.
     */
    private void onDetailPageLoadComplete() {
        if (!mWebView.isDestroyed()) {
            setPageTitle();
            setLoadingText();
            setPageFooter();
            setBaseUrl(mRSSItem.getLink());
            doLoadItemContent();
        }
    }

    /**
     * Three stages: the stored description is shown at once on the UI thread, the background step
     * fetches reader content only when it is missing, and onPostExecute picks the best content
     * that is now available.
     */
    private void doLoadItemContent() {
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected void onPreExecute() {
                if (!TextUtils.isEmpty(mRSSItem.getDescription())) {
                    final String processed = JavaScriptUtils.preprocessJSParameters(mRSSItem.getDescription());
                    // The true flag tells the page to offer the full-page link while only the
                    // description is known.
                    setPageContent(processed, true);
                }
                super.onPreExecute();
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (TextUtils.isEmpty(mRSSItem.getQuaraRenReader())) {
                    // Keeps the previous item so that any IO, SAX, parser or database failure
                    // below restores it instead of leaving a half-updated item.
                    final RSSItem oldItem = mRSSItem;
                    try {
                        mRSSItem = RSSDatabaseHelper.refreshItem(RSSItemDetailsActivity.this, mRSSItem, mFeed);
                    } catch (IOException e) {
                        mRSSItem = oldItem;
                        e.printStackTrace();
                    } catch (SAXException e) {
                        mRSSItem = oldItem;
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        mRSSItem = oldItem;
                        e.printStackTrace();
                    } catch (SQLiteException e) {
                        mRSSItem = oldItem;
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // refreshItem's result may be null; then the early description stays on the page
                // and nothing else is done.
                if (mRSSItem != null) {
                    if (!TextUtils.isEmpty(mRSSItem.getQuaraRenReader())) {
                        // Preference order: reader content with the full-page link disabled, then
                        // description with it enabled, then the remote page on Wi-Fi, then a fixed
                        // no-description message.
                        String content = QuaraRenWebViewUtils.processImageElements(mRSSItem.getQuaraRenReader());
                        final String processed = JavaScriptUtils.preprocessJSParameters(content);
                        setPageContent(processed, false);
                    } else if (!TextUtils.isEmpty(mRSSItem.getDescription())) {
                        String content = QuaraRenWebViewUtils.processImageElements(mRSSItem.getDescription());
                        final String processed = JavaScriptUtils.preprocessJSParameters(content);
                        setPageContent(processed, true);
                    } else if (Helpers.isWifiAvailable(RSSItemDetailsActivity.this)) {
                        navigateToFullPage();
                    } else {
                        String desc = getString(R.string.RSS_item_no_description);
                        setPageContent(desc, true);
                    }
                }
            }
        }.execute();
    }

    private void setPageTitle() {
        // Passes the trimmed title, the elapsed time since the item's timestamp, and a vote count
        // string only when the item has a QuaraRenId, otherwise an empty string.
        JavaScriptUtils.executeJSFunction(mWebView, "setTitle",
                mRSSItem.getTitle().trim(),
                DateTimeHelper2.getElapsedTimeString(this, mRSSItem.getQuaraRenTimestamp()),
                TextUtils.isEmpty(mRSSItem.getQuaraRenId()) ? "" :
                    getString(R.string.rss_item_voted, mRSSItem.getQuaraRenVoted()));
    }

    private void setLoadingText() {
        JavaScriptUtils.executeJSFunction(mWebView, "setLoadingText",
                getString(R.string.loading_page_wait));
    }

    private void hideFullPageLink() {
        JavaScriptUtils.executeJSCode(mWebView, "hideShowFullPageLink();");
    }

    private void setBaseUrl(String url) {
        // The link is escaped because it is embedded inside a single-quoted JavaScript string
        // literal.
        StringBuilder builder = new StringBuilder();
        builder.append("setBaseUrl('")
            .append(JavaScriptUtils.preprocessJSParameters(url))
            .append("');");
        JavaScriptUtils.executeJSCode(mWebView, builder.toString());
    }

    /**
     * Callers escape content beforehand with preprocessJSParameters where it comes from the item,
     * since it is inserted raw between single quotes; the flag becomes the text true or false,
     * e.g. setContent('…','true');.
     */
    private void setPageContent(String content, boolean enableFullPageLink) {
        if (!mWebView.isDestroyed()) {
            StringBuilder builder = new StringBuilder();
            builder.append("setContent('")
                .append(content)
                .append("','")
                .append(enableFullPageLink)
                .append("');");
            JavaScriptUtils.executeJSCode(mWebView, builder.toString());
        }
    }

    private void setPageFooter() {
        // Only items with a QuaraRenId get a footer; the favorite flag is sent as the text "true"
        // or "false" so the page can show whether a vote was already cast.
        if (!TextUtils.isEmpty(mRSSItem.getQuaraRenId())) {
            JavaScriptUtils.executeJSFunction(mWebView, "setFooter",
                    getString(R.string.rss_item_voted, mRSSItem.getQuaraRenVoted()),
                    getString(R.string.rss_i_wanna_share),
                    getString(R.string.rss_see_full_page),
                    getString(R.string.rss_prev_page),
                    "prev link",
                    getString(R.string.rss_next_page),
                    "next link",
                    mRSSItem.isFavorite() ? "true" : "false");
        }
    }

    /**
     * Only onPageFinished and openFileChooser do any work; every other callback is a no-op or
     * returns false or null.
     */
    class RSSDetailPageListener implements QuaraRenWebViewListener{

        @Override
        public void updateProgress(WebView view, int progress) {

        }

        @Override
        public void onRequestFocus(WebView view) {

        }

        @Override
        public void onPageStarted(WebView view, String url) {

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the bundled detail page triggers content filling, so loading the remote full
            // page does not rerun it.
            if (view == mWebView && url.equals("file:///android_asset/RSSDetail.html")) {
                onDetailPageLoadComplete();
            }
        }

        @Override
        public void addBackForwardList(String url, int versionIndex,
                                       String originalUrl) {

        }

        @Override
        public void validateHistory() {

        }

        @Override
        public void updateHistory(String url) {

        }

        @Override
        public QuaraRenWebViewCore getNavigationTarget(String baseUrl,
                                              boolean forceForeground) {
            return null;
        }

        @Override
        public void resetTitleAndRevertLockIcon() {

        }

        @Override
        public boolean isCurrent() {
            return false;
        }

        @Override
        public void updateUrl(String url) {

        }

        @Override
        public void updateTitle() {

        }

        @Override
        public void onLoadResource(WebView view, String url) {

        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog,
                                      boolean userGesture, Message resultMsg) {
            return false;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {

        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {

        }

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {

        }

        @Override
        public void onHideCustomView() {

        }

        @Override
        public Bitmap getDefaultVideoPoster() {
            return null;
        }

        @Override
        public View getVideoLoadingProgressView() {
            return null;
        }

        @Override
        public void openFileChooser(
                ValueCallback<Uri> uploadMsg) {
            // Delegates file uploads to the hosting activity's own chooser.
            RSSItemDetailsActivity.this.openFileChooser(uploadMsg);
        }

        @Override
        public boolean preNavigation(String baseUrl) {
            return false;
        }

        @Override
        public boolean isViewVisible(View view) {
            return false;
        }

        @Override
        public boolean isClosed() {
            return false;
        }

        @Override
        public void onPageDataFinished() {

        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {

        }

        @Override
        public void notifyDownload(String url, String userAgent,
                                   String contentDisposition, String mimetype, long contentLength) {

        }

        @Override
        public void onFirstRender(WebView view) {

        }

        @Override
        public void showHttpAuthentication(HttpAuthHandler handler,
                                           String host, String realm, String title, String channel,
                                           String userString, int type) {

        }

        @Override
        public void switchTab(boolean next) {

        }


    }

    /**
     * Replaces the detail page with the item's own link; removeJavascriptInterface only exists
     * from Honeycomb on, so older versions keep the bridge attached.
     */
    private void navigateToFullPage() {
        if (null != mWebView && null != mRSSItem) {
            // The bridge serves the details page alone, not the remote page shown in its place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mWebView.removeJavascriptInterface("RSSDetail");
            }
            mWebView.loadUrlWithPreprocess(mRSSItem.getLink(), 1);
        }
    }


    /**
     * Methods called from the asset page's script; WebView invokes bridge methods off the UI
     * thread, so each one only posts a JSInterfaceRunner to runOnUiThread.
     */
    class RSSDetailPageJSInterface {

        public void viewFullPage() {
            runOnUiThread(new JSInterfaceRunner(JSRunType.VIEW_FULL_PAGE));
        }

        public void navigatePrev() {
            runOnUiThread(new JSInterfaceRunner(JSRunType.VIEW_PREV_PAGE));
        }

        public void navigateNext() {
            runOnUiThread(new JSInterfaceRunner(JSRunType.VIEW_NEXT_PAGE));
        }

        public void postLike() {
            runOnUiThread(new JSInterfaceRunner(JSRunType.POST_LIKE));
        }
        
        public void doSharing() {
            runOnUiThread(new JSInterfaceRunner(JSRunType.SHARE));
        }

        public void pageUp() {
            runOnUiThread(new JSInterfaceRunner(JSRunType.PAGE_UP));
        }

        public void pageDown() {
            runOnUiThread(new JSInterfaceRunner(JSRunType.PAGE_DOWN));
        }
    }

    /**
     * One value per bridge action, dispatched by JSInterfaceRunner.run.
     */
    enum JSRunType {
        VIEW_FULL_PAGE,
        VIEW_PREV_PAGE,
        VIEW_NEXT_PAGE,
        POST_LIKE,
        SHARE,
        PAGE_UP,
        PAGE_DOWN
    }

    class ClickToFinish implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            finish();
        }
    }

    /**
     * Mirrors the refresh state from broadcasts onto the bottom toolbar's progress view.
     */
    class RefreshBoardcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(REFRESH_STATUS_ACTION)) {
                boolean refreshing = intent.getExtras().getBoolean(REFRESHING_TAG);
                mBottomToolbar.showProgressView(refreshing);
            }
        }

    }

    /**
     * Carries one bridge action to the UI thread, where the navigation, vote, share and scrolling
     * calls must run.
     */
    class JSInterfaceRunner implements Runnable {

        private JSRunType mType;

        JSInterfaceRunner(JSRunType type) {
            mType = type;
        }

        @Override
        public void run() {
            switch(mType) {
            case VIEW_FULL_PAGE:
                navigateToFullPage();
                break;
            case VIEW_PREV_PAGE:
                goPrev();
                break;
            case VIEW_NEXT_PAGE:
                goNext();
                break;
            case POST_LIKE:
                postVote();
                break;
            case SHARE:
            	share();
            	break;
            case PAGE_UP:
                // The false argument scrolls by one page rather than jumping to the top.
                mWebView.pageUp(false);
                break;
            case PAGE_DOWN:
                mWebView.pageDown(false);
                break;
            }
        }

    }

    private void postVote() {
        // One vote per item: favorites and items without a QuaraRenId are ignored.
        if (mRSSItem.isFavorite() || TextUtils.isEmpty(mRSSItem.getQuaraRenId())) {
            return;
        }
        // Updates the count and favorite flag before saving so the page redraws at once, e.g. 7
        // votes show as 8 while voteItemAndSave runs in the background.
        mRSSItem.setQuaraRenVoted(mRSSItem.getQuaraRenVoted() + 1);
        mRSSItem.favorite();
        setPageTitle();
        setPageFooter();
        new AsyncTask<Void, Void, Void>(){

            @Override
            protected Void doInBackground(Void... params) {

                    RSSDatabaseHelper.voteItemAndSave(RSSItemDetailsActivity.this, mRSSItem);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Redraws again after saving in case the save changed the item's fields.
                setPageTitle();
                setPageFooter();
                super.onPostExecute(result);
            }

        }.execute();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean notHandled = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_MENU:
            notHandled = mMenuController.onMenuKeyDown();
            break;
        case KeyEvent.KEYCODE_BACK:
            // Back closes in order: the open menu, then text selection, then the default handling
            // that closes the activity.
            if (mMenuController.hide(true)) {
                notHandled = true;
            } else if (mWebView.isTextSelectionMode()) {
                mTextSelectionView.endSelecting();
                notHandled = true;
            } else {
                notHandled = super.onKeyDown(keyCode, event);
            }
            break;
        default:
            // Any other key closes the menu before normal key handling.
            mMenuController.hide(false);
            notHandled = super.onKeyDown(keyCode, event);
            break;
        }

        return notHandled;
    }
}
