/*
 * Prefetches the pages of a multi-page article in the background and writes each one to the
 * reading-mode cache, following next links until a page has none. A dedicated looper thread owns a
 * hidden web view, while the public methods only set flags or post messages to that thread's
 * handler, which is published through a latch so startCache can wait for it. When a page finishes
 * loading, the data provider extracts it with the site rule and reports back through
 * onReadingDataReady, which stores the page and schedules the next fetch a second later. Fetching
 * parks the pending page in mLastLoadedData while paused, without network or at the page cap, and
 * picks it up again on resumeCache or markAsRead.
 */
package cn.quararen.browser.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.quararen.browser.model.ReadingModeCacheManager;
import cn.quararen.browser.model.ReadingModePageDataProvider;
import cn.quararen.browser.model.ReadingModeRuleProvider;
import cn.quararen.browser.ui.QuaraRenWebViewBase;
import cn.quararen.browser.util.WMLParserSax;
import cn.quararen.common.Network;
import cn.quararen.common2.downloadmanager.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ReadingModeCacheController implements ReadingController {
    private static final String LOG_TAG = "cn.quararen.browser.controller.ReadingModeCacheController";

    /**
     * Cap on pages counted in the cache; at or above it loadNextPage parks the page instead of
     * fetching, and each markAsRead frees one slot.
     */
    private static final int MAX_CACHE_PAGE_NUM = 50;
    private static final int MESSAGE_START = 0;
    private static final int MESSAGE_DESTROY = 2;
    private static final int MESSAGE_MARK_AS_READ = 4;
    private static final int MESSAGE_RESUME_CACHE = 5;

    private static final int MESSAGE_GET_NEXT_PAGE = 3;
    /**
     * Gap between storing one page and starting the fetch of the next.
     */
    private static final int GET_NEXT_PAGE_DELAY = 1000; // 1s

    private CacheReadingDataThread mCacheGenerateThread;
    /**
     * Counted down once by the worker right after mChildHandler is assigned; later awaits return
     * at once because the count stays at zero.
     */
    private final CountDownLatch mHandlerReady = new CountDownLatch(1);

    private Context mContext;
    private WMLParserSax mWmlParser = null;
    private ReadingModeRuleProvider.Rule mRule;
    private String mOriUrl;
    private Handler mChildHandler;
    /**
     * Seeded from the existing cache in startCache, raised for each page written and lowered for
     * each page marked as read.
     */
    private int mCachedPageNum = 0;
    /**
     * Both flags start true, so nothing is fetched until startCache clears them.
     */
    private boolean mPaused = true;
    private boolean mStopped = true;
    private String mUserAgent;
    /**
     * Page whose next link is still to be fetched after a deferral or a failed load; null means
     * nothing is pending, and resume and markAsRead restart only when it is set.
     */
    private ReadingModeController.ReadingData mLastLoadedData; // for resuming

    /**
     * Cache file name of the previously written page, passed to writeCacheData so each new page
     * follows it; null before the first page is written.
     */
    private String mPreviousUrlInCache = null;

    private ReadingModePageDataProvider mDataProvider;

    /**
     * The worker starts here at minimum priority, and mChildHandler stays null until its run
     * method has created the handler.
     */
    public ReadingModeCacheController() {
        mDataProvider = new ReadingModePageDataProvider(this);
        mCacheGenerateThread = new CacheReadingDataThread();
        mCacheGenerateThread.setPriority(Thread.MIN_PRIORITY);
        mCacheGenerateThread.start();
    }

    /**
     * Resets all per-article state, then tries to continue after the pages already cached for
     * oriUrl instead of fetching them again.
     */
    public void startCache(String oriUrl, ReadingModeRuleProvider.Rule rule,
            Context context, String userAgent) {
        mOriUrl = oriUrl;
        mRule = rule;
        mContext = context;
        mUserAgent = userAgent;
        mCachedPageNum = 0;
        mLastLoadedData = null;
        mPreviousUrlInCache = null;
        mPaused = false;
        mStopped = false;

        ReadingModeCacheManager.CacheData lastData = new ReadingModeCacheManager.CacheData();
        try {
            int cachedNum = ReadingModeCacheManager.getLastCachedDataFromUrl(oriUrl, lastData);
            if (cachedNum != 0 && lastData.data != null) {
                Log.v(LOG_TAG, cachedNum + " pages already in cache");
                mCachedPageNum = cachedNum;
                if (TextUtils.isEmpty(lastData.data.nextLink)) {
                    // the last cached page is the final page, nothing left to cache
                    mPreviousUrlInCache = lastData.fileName;
                    // With mOriUrl null, the worker's start builds a page with an empty next link,
                    // so loadNextPage returns at once and nothing is fetched.
                    mOriUrl = null;
                } else {
                    URI nextUri = new URI(lastData.data.nextLink);
                    if (!nextUri.isAbsolute()) {
                        URI oriUri = new URI(oriUrl);
                        nextUri = oriUri.resolve(nextUri);
                    }

                    mPreviousUrlInCache = lastData.fileName;
                    mOriUrl = nextUri.toString();
                }
            }
        } catch (IOException e) {
            // If the cache cannot be read or the link cannot be resolved, mOriUrl keeps oriUrl and
            // fetching starts from the first page.
            Log.e(LOG_TAG, "Load cache data error", e);
        } catch (URISyntaxException e) {
            Log.e(LOG_TAG, "Parse URI error", e);
        }
        try {
            // Blocks the caller until the worker's handler exists. An interrupt restores the
            // thread's flag and falls through to the null check.
            mHandlerReady.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (mChildHandler != null) {
            Message msg = mChildHandler.<Message>obtainMessage();
            msg.what = MESSAGE_START;
            mChildHandler.sendMessage(msg);
        }
    }

    /**
     * Only raises a flag. A load already under way still completes and its page is written, but
     * the following loadNextPage returns without keeping a pending page, so only startCache begins
     * again.
     */
    public void stopCache() {
        mStopped = true;
    }

    /**
     * The next loadNextPage keeps its page as pending instead of fetching it.
     */
    public void pauseCache() {
        mPaused = true;
    }

    /**
     * Posts only when paused, and the worker then refetches the pending page if there is one.
     */
    public void resumeCache() {
        if (mPaused && mChildHandler != null) {
            mPaused = false;
            Message msg = mChildHandler.<Message>obtainMessage();
            msg.what = MESSAGE_RESUME_CACHE;
            mChildHandler.sendMessage(msg);
        }
    }

    /**
     * The worker destroys its web view and quits its looper, ending the thread. No new thread is
     * ever created, so messages posted after this are not handled.
     */
    public void destroy() {
        if (mChildHandler != null) {
            Message msg = mChildHandler.<Message>obtainMessage();
            msg.what = MESSAGE_DESTROY;
            mChildHandler.sendMessage(msg);
        }
    }

    /**
     * Posts only for urls the cache manager reports as cached. The worker marks the url, lifts any
     * pause, frees one page slot and resumes a pending fetch if the count is below the cap.
     */
    public void markAsRead(String url) {
        if (ReadingModeCacheManager.isUrlInCache(url)) {
            Message msg = mChildHandler.<Message>obtainMessage();
            msg.what = MESSAGE_MARK_AS_READ;
            msg.obj = url;
            mChildHandler.sendMessage(msg);
        }
    }

    public int getCachedPageNum() {
        return mCachedPageNum;
    }

    /**
     * On success, builds a page from the provider, converts WAP markup when the rule asks for it,
     * writes the page after the previous cache entry and schedules the worker to follow its next
     * link. On failure, it records the provider's url as the pending page.
     */
    @Override
    public void onReadingDataReady(ReadingModePageDataProvider dataProvider, boolean succeeded) {
        if (succeeded) {
            String contentHTML = mDataProvider.getContent();
            if (mRule.isWapSite || mRule.isWapLike) {
                contentHTML = ReadingModeController.preprocessWapHTML(contentHTML);
            }
            ReadingModeController.ReadingData data = new ReadingModeController.ReadingData();
            data.content = contentHTML;
            data.title = mDataProvider.getTitle();
            data.url = mDataProvider.getUrl();
            data.comments = mDataProvider.getComments();
            data.nextLink = mDataProvider.getNextLink();
            try {
                // The last page is cached too; loadNextPage stops at its empty next link.
                String fileInCache = ReadingModeCacheManager.writeCacheData(
                        data, mPreviousUrlInCache);
                // A null file name from writeCacheData leaves the count unchanged and becomes the
                // predecessor for the next page.
                if (fileInCache != null) {
                    ++mCachedPageNum;
                }

                // Scheduled even when the page has no next link, in which case loadNextPage
                // returns at its empty-link check and the chain ends.
                Message msg = mChildHandler.<Message>obtainMessage();
                msg.what = MESSAGE_GET_NEXT_PAGE;
                msg.obj = data;
                mChildHandler.sendMessageDelayed(msg, GET_NEXT_PAGE_DELAY);
                mPreviousUrlInCache = fileInCache;
            } catch (IOException e) {
                // No next-page message is sent on a write error, so the chain stops with nothing
                // pending.
                Log.e(LOG_TAG, "Error when writing the cache data", e);
            }
        } else {
            // Both url and nextLink are the failed page's own url, so a resume or markAsRead
            // reloads that same page.
            mLastLoadedData = new ReadingModeController.ReadingData();
            mLastLoadedData.url = mDataProvider.getUrl();
            mLastLoadedData.nextLink = mDataProvider.getUrl();
        }
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * All web view work and page loading run on this thread, inside its looper.
     */
    private class CacheReadingDataThread extends Thread {
        /**
         * Set when a next link is a javascript: URL. The page holding the link is loaded first,
         * and the script runs when that load finishes.
         */
        private String mDelayLoadScript;
        QuaraRenWebViewBase mBackgroundView;
        private boolean mLoadOriginalPage;

        public void run() {
            // Must come before the Handler is created so the handler binds to this thread's looper
            // rather than needing one from elsewhere.
            Looper.prepare();
            mChildHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MESSAGE_START:
                            startCache();
                            break;
                        case MESSAGE_DESTROY:
                            if (mBackgroundView != null) {
                                mBackgroundView.destroy();
                            }
                            // Quitting makes Looper.loop return, so run ends and the thread
                            // finishes.
                            getLooper().quit();
                            break;
                        case MESSAGE_GET_NEXT_PAGE:
                            ReadingModeController.ReadingData data =
                                    (ReadingModeController.ReadingData) msg.obj;
                            loadNextPage(data);
                            break;
                        case MESSAGE_MARK_AS_READ:
                            String url = (String) msg.obj;
                            ReadingModeCacheManager.markAsRead(url);
                            // Reading a page frees space, so any pause is lifted here even without
                            // resumeCache.
                            mPaused = false;
                            // Keeps the count from going negative when more pages are marked than
                            // were counted.
                            if (mCachedPageNum > 0) {
                                --mCachedPageNum;
                            }
                            if (mCachedPageNum < MAX_CACHE_PAGE_NUM && mLastLoadedData != null) {
                                loadNextPage(mLastLoadedData);
                            }
                            break;
                        case MESSAGE_RESUME_CACHE:
                            if (mLastLoadedData != null) {
                                loadNextPage(mLastLoadedData);
                            }
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
            // Counted down only after mChildHandler is assigned, so a caller released from await
            // sees the handler.
            mHandlerReady.countDown();
            Looper.loop();
        }

        public void destroy() {
            mBackgroundView.destroy();
        }

        /**
         * Replaces any earlier hidden web view with a fresh one bound to the data provider, with
         * scripts on and images off, then starts at mOriUrl.
         */
        private void startCache() {
            if (mBackgroundView != null) {
                mBackgroundView.destroy();
            }
            mBackgroundView = new QuaraRenWebViewBase(mContext);
            mDataProvider.init(mBackgroundView);
            mBackgroundView.getSettings().setJavaScriptEnabled(true);
            mBackgroundView.getSettings().setLoadsImagesAutomatically(false);
            mBackgroundView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Loads that finish after the view was destroyed, or in another view, are
                    // ignored.
                    if (mBackgroundView.isDestroyed()) return;
                    if (view == mBackgroundView) {
                        // The first finish after a javascript: link only runs the script on the
                        // loaded page, and the load that follows is the one that gets queried.
                        if (mLoadOriginalPage && mDelayLoadScript != null) {
                            view.loadUrl(mDelayLoadScript);
                            mLoadOriginalPage = false;
                            mDelayLoadScript = null;
                        } else {
                            // Extracts content, title, next link and comments with the rule's
                            // paths, and the provider's result arrives in onReadingDataReady.
                            mDataProvider.doQuery(
                                        mRule.contentPaths,
                                        mRule.titlePaths,
                                        mRule.nextLinkUrls,
                                        mRule.comments,
                                        mRule.firstPage,
                                        mRule.ads);
                        }
                    }
                }
            });
            // Both url and nextLink are mOriUrl, so the first fetch loads the start page itself.
            ReadingModeController.ReadingData data = new ReadingModeController.ReadingData();
            data.url = mOriUrl;
            data.nextLink = mOriUrl;
            loadNextPage(data);
        }

        /**
         * Fetches data.nextLink unless stopped. When paused, at the cap or with no network
         * reported, it keeps data as the pending page instead. mLastLoadedData is cleared before
         * each fetch, so a page is pending only after a deferral or a failure.
         */
        private void loadNextPage(ReadingModeController.ReadingData data) {
            String baseUrl = data.url;
            String nextUrl = data.nextLink;
            // An empty next link marks the last page.
            if (TextUtils.isEmpty(nextUrl)) {
                return;
            }

            // check current state
            boolean isWiFiAvailable = Helpers.isNetworkAvailable(mContext);
            if (mStopped) {
                return;
            }
            if (mCachedPageNum >= MAX_CACHE_PAGE_NUM || mPaused || !isWiFiAvailable) {
                mLastLoadedData = data;
                return;
            }

            mLastLoadedData = null;

            try {
                URI baseUri = new URI(mOriUrl);
                URI nextUri = new URI(nextUrl);

                if (!nextUri.isAbsolute()) {
                    nextUri = baseUri.resolve(nextUri);
                }

                if (nextUri.getScheme().equals("javascript")) {
                    mDelayLoadScript = nextUri.toString();
                    // Loads the page that held the link, and onPageFinished then runs the stored
                    // script in it.
                    mBackgroundView.loadUrl(baseUrl);
                    mLoadOriginalPage = true;
                } else {
                    // WAP pages are downloaded directly with the web view's cookies and the given
                    // user agent, turned into HTML by the SAX parser, and loaded with their real
                    // url as the base so the rule query and relative links still apply.
                    if (mRule.isWapSite) {
                        try {
                            URL url = nextUri.toURL();
                            InputStream input = null;
                            String wapHtml = null;
                            ByteArrayOutputStream output = null;
                            try {
                                String cookie = CookieManager.getInstance().getCookie(
                                        url.toString());
                                Network.HttpHeaderInfo headerInfo = new Network.HttpHeaderInfo();
                                input = Network.downloadXmlAsStream(
                                        mContext, url, true, mUserAgent, cookie, null, headerInfo);
                                // The charset from the response's Content-Type is passed to the
                                // parser for decoding.
                                String encoding = Network.getCharsetFromContentType(headerInfo.ContentType);
                                output = new ByteArrayOutputStream();
                                if (mWmlParser == null) {
                                    mWmlParser = new WMLParserSax();
                                }
                                mWmlParser.parseWML(input, output, null, encoding);
                            } catch (IOException ioEx) {
                                Log.e(LOG_TAG, "load wap site error:" + ioEx);
                            } catch (ParserConfigurationException parseEx) {
                                Log.e(LOG_TAG, "load wap site error:" + parseEx);
                            } catch (SAXException saxEx) {
                                Log.e(LOG_TAG, "load wap site error:" + saxEx);
                            } finally {
                                if (input != null) {
                                    try {
                                        input.close();
                                    } catch (IOException closeEx) {
                                        Log.e(LOG_TAG, "error to close stream:", closeEx);
                                    }
                                }
                            }

                            // output is still null only when the download or charset lookup threw,
                            // and that is reported as a failed page. A parse error after output
                            // exists loads whatever was written.
                            if (output == null) {
                                onReadingDataReady(mDataProvider, false);
                            } else {
                                wapHtml = output.toString();
                                if (mBackgroundView != null) {
                                    mBackgroundView.loadDataWithBaseURL(url.toString(),
                                            wapHtml,
                                            "text/html",
                                            "utf-8",
                                            url.toString());
                                }
                            }
                        } catch (MalformedURLException urlEx) {
                            // The error is only logged and no page is kept as pending, so fetching
                            // stops here.
                            Log.e(LOG_TAG, "URL is not valid", urlEx);
                        }
                    } else {
                        // Ordinary pages load directly, and the rule query runs in onPageFinished.
                        mBackgroundView.loadUrl(nextUri.toString());
                    }
                }
            } catch (URISyntaxException e) {
                Log.e(LOG_TAG, "Parse URI error", e);
            }
        }

    }
}
