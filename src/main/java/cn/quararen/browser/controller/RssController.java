/*
 * Detects an RSS feed on the page shown in a web view by running a bundled discovery script, with
 * results arriving through the JavaScript interface "mirenrss". tryDetectRssFeed clears the last
 * result and runs the script followed by a call to discoverRssFeed. onRssFound stores one feed
 * tied to the url loaded at that moment, and getDetectedRssFeeds returns it only for that same
 * url. The script text is read from assets once and shared by all instances.
 */
package cn.quararen.browser.controller;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.model.RSSFeed;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.util.JavaScriptUtils;
import cn.quararen.rssparser.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class RssController {
    private static final String LOG_TAG = "controller/RssController";
    /**
     * Shared by all instances. Empty means not loaded yet, and a failed read leaves it empty so a
     * later call tries again.
     */
    private static String sCachedRssAutoDiscoveryJs;
    private QuaraRenWebViewCore mWebview;
    private String mLoadedUrl;
    private RSSFeed mDetectedFeed;

    public RssController(QuaraRenWebViewCore webview) {
        mWebview = webview;
        mWebview.addJavascriptInterface(this, "mirenrss");
    }

    /**
     * Returns null before any feed is found or when the stored feed belongs to a different page
     * url.
     */
    public RSSFeed getDetectedRssFeeds(String url) {
        return TextUtils.isEmpty(mLoadedUrl) ? null :
            (!mLoadedUrl.equals(url) ? null : mDetectedFeed);
    }

    public void tryDetectRssFeed(Context context) {
        String script = getAutoDiscoveryJs(context);
        if (!TextUtils.isEmpty(script)) {
            // Clear the detected rss feeds
            mDetectedFeed = null;
            synchronized (this) {
                script += "\n  discoverRssFeed();";
                JavaScriptUtils.executeJSCode(mWebview, script);
            }
        }
    }

    public void onRssFound(String title, String href) {
        if (!TextUtils.isEmpty(mWebview.getLoadedUrl())) {
            synchronized (this) {
                try {
                    URI uriHRef = new URI(href);
                    if (!uriHRef.isAbsolute()) {
                        URI uriBase = new URI(mWebview.getLoadedUrl());
                        href = uriBase.resolve(href).toString();
                    }
                } catch (URISyntaxException e) {
                    Log.e(LOG_TAG, e.toString());
                }

                mLoadedUrl = mWebview.getLoadedUrl();
                mDetectedFeed = new RSSFeed();
                mDetectedFeed.setId(-1L);
                mDetectedFeed.setUrl(href);
                mDetectedFeed.setTitle(title);
                mDetectedFeed.setType(0);
                mDetectedFeed.setEnabled(1);
            }
            mWebview.refreshNavHomeButtonsStatus();
        }
    }

    /**
     * Double-checked: the unlocked check skips locking once the script is loaded, and the second
     * check under the lock keeps two threads from both reading the asset.
     */
    private static String getAutoDiscoveryJs(Context context) {
        if (!TextUtils.isEmpty(sCachedRssAutoDiscoveryJs)) {
            return sCachedRssAutoDiscoveryJs;
        }
        synchronized (LOG_TAG) {
            if (!TextUtils.isEmpty(sCachedRssAutoDiscoveryJs)) {
                return sCachedRssAutoDiscoveryJs;
            }
            AssetManager am = context.getAssets();
            InputStream is = null;
            try {
                is = am.open("js/rss.js");
                if (is == null) {
                    return null;
                }
                sCachedRssAutoDiscoveryJs = Strings.convertStreamToString(is);
            } catch (IOException e) {
                Log.e(LOG_TAG, e.toString());
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, e.toString());
                    }
                }
            }
        }
        return sCachedRssAutoDiscoveryJs;
    }
}
