/*
 * Loads WAP pages into a QuaraRenWebViewCore and serves the page-side "wap" JavaScript bridge.
 * doLoadWapSite first tries WapCacheManager. On a miss, LoadWapTask downloads the URL without
 * following redirects and parses WML through the shared WMLParserSax. The output is loaded in
 * special mode 2 and cached. Redirects, non-WML responses and repeated failures fall back to
 * ordinary web-view loading. Pages call WapJSInterface to post forms or navigate, and its PostTask
 * does the same parse-or-pass-through work for POST responses. The mLoading and mLoadCanceled
 * flags, the static retry counter and the parser instance are shared by all of these paths.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import cn.quararen.browser.model.WapCacheManager;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.util.JavaScriptUtils;
import cn.quararen.browser.util.QuaraRenWebViewUtils;
import cn.quararen.browser.util.WMLParserSax;
import cn.quararen.common.ExceptionHandler;
import cn.quararen.common.Network;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * The constructor registers the JavaScript bridge, so pages loaded into the view can reach it as
 * soon as the controller exists.
 */
public class WapController {
    private static final String LOG_TAG = WapController.class.getName();

    private QuaraRenWebViewCore mView;
    /**
     * Set true in LoadWapTask's background thread, not when the task is queued, and cleared in its
     * onPostExecute.
     */
    private boolean mLoading = false;
    /**
     * Read by both task types and by the UI runnables they post. Only LoadWapTask.onPostExecute
     * resets it, on every path.
     */
    private boolean mLoadCanceled = false;

    private WapCacheManager mCacheManager;
    private WMLParserSax mWapParser;

    /**
     * Static, so it is shared by every controller. doLoadWapSite resets it and onPostExecute
     * increments it. A nonzero value makes the next attempt sleep first.
     */
    private static int mRetry = 0;
    /**
     * With MAX_RETRY 2, a failing URL is tried three times: attempts at mRetry 0, 1 and 2, the
     * last two each after this 5 s wait. At mRetry 3 the URL is handed to loadUrl.
     */
    private static final int RETRY_INTERVAL = 5 * 1000;  // ms
    private static final int MAX_RETRY = 2;

    private Context mApplicationContext;

    public WapController(QuaraRenWebViewCore view) {
        mView = view;
        // Network download and post calls receive this application context rather than the view's
        // own context.
        mApplicationContext = mView.getContext().getApplicationContext();
        // Page scripts reach WapJSInterface as the object named "wap".
        mView.addJavascriptInterface(new WapJSInterface(), "wap");
        mCacheManager = WapCacheManager.instance();
        mWapParser = new WMLParserSax();
    }

    public void doLoadWapSite(String url) {
        // A cache hit skips the network entirely, and the data is loaded in the same mode 2 used
        // for freshly parsed pages.
        String data = mCacheManager.getCachedData(url);
        if (! TextUtils.isEmpty(data)) {
            mView.loadDataInSpecialMode(url, data, 2);
        } else {
            // Resets the shared counter so each new site gets the full retry budget.
            mRetry = 0;
            new LoadWapTask(url).execute();
        }
    }

    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Does nothing unless a LoadWapTask has already set mLoading. The flag then stops progress
     * updates, posted navigations and parsing on every path that checks it.
     */
    public void cancelLoad() {
        if (mLoading) {
            mLoadCanceled = true;
            mWapParser.cancelParsing();    // to cancel parsing
        }
    }

    public void setTextSize(WebSettings.TextSize size) {
        // The call is dropped, not queued, while a load is running.
        if (! mLoading) {   // is not loading
            String textSize = QuaraRenWebViewUtils.transformTextSizeToString(size);
            JavaScriptUtils.executeJSCode(mView, "setTextSize('" + textSize + "')");
        }
    }

    public void updateNightMode() {
        if (! mLoading) {
            boolean isInNightMode = BrowserSettings.getInstance().getIsInNightMode();
            // Passed to the page script as the quoted string 'true' or 'false', not as a
            // JavaScript boolean.
            String isNightMode = isInNightMode ? "true" : "false";
            JavaScriptUtils.executeJSCode(mView, "setNightMode('" + isNightMode + "')");
        }
    }

    /**
     * The result is null on failure or a ByteArrayOutputStream holding the parsed page. Progress
     * runs 10 at start, 60 before parsing, 60 to 90 during parsing, and 90 after it.
     */
    private final class LoadWapTask extends AsyncTask<Void, Integer, Object> implements WMLParserSax.ProgressListener {
        private boolean mRedirect = false;
        private boolean mNotWap = false;
        private String mUrl;
        private String mRedirectedUrl;

        public LoadWapTask(String url) {
            mUrl = new String(url);
        }

        @Override
        protected Object doInBackground(Void... arg0) {
            ByteArrayOutputStream result = null;
            InputStream istream = null;
            // Only retries wait. An interrupted sleep is logged and the download goes ahead
            // anyway.
            if (0 != mRetry) {
                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "Fail to sleep", e);
                }
            }

            // Checked after the wait, so a cancel issued during the retry delay stops the attempt.
            if (mLoadCanceled) return null;
            try {
                mLoading = true;
                this.publishProgress(10);
                URL url = new URL(mUrl);
                String cookies = CookieManager.getInstance().getCookie(mUrl);
                Network.HttpHeaderInfo headerInfo = new Network.HttpHeaderInfo();
                // Returning null here does not trigger a retry, because onPostExecute skips
                // everything once the view is destroyed.
                if (mView.isDestroyed()) return null;
                istream = Network.downloadXmlAsStreamWithoutRedirect(mApplicationContext,
                        url, mView.getSettings().getUserAgentString(), cookies, headerInfo);
                // A non-empty realUrl means the server answered with a redirect. The result stays
                // null, but mRedirect makes onPostExecute follow mRedirectedUrl instead of
                // treating null as a failure.
                if (! TextUtils.isEmpty(headerInfo.realUrl)) {
                    mRedirect = true;
                    mRedirectedUrl = headerInfo.realUrl;
                    return result;
                }
                // A null stream also ends up as not-WAP, so it falls back to normal loading rather
                // than being retried.
                boolean isWap = (null != istream) && (null != headerInfo.ContentType)
                    && (headerInfo.ContentType.contains("text/vnd.wap.wml"));
                if (! isWap) {
                    mNotWap = true;
                    return result;
                }
                if (mLoadCanceled) return null;
                this.publishProgress(60);
                result = new ByteArrayOutputStream();
                String charset = Network.getCharsetFromContentType(headerInfo.ContentType);
                mWapParser.parseWML(istream, result, this, charset);
                // Cancellation during parsing discards the partial output.
                if (mLoadCanceled) result = null;
                this.publishProgress(90);
            } catch (IOException e) {
                result = null;
                Log.e(LOG_TAG, "load wap error:", e);
            } catch (ParserConfigurationException e) {
                result = null;
                Log.e(LOG_TAG, "load wap error:", e);
            } catch (SAXException e) {
                result = null;
                Log.e(LOG_TAG, "load wap error:", e);
            } finally {
                // Runs on every path, including the redirect and not-WAP early returns.
                if (null != istream) {
                    try {
                        istream.close();
                        istream = null;
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "close stream error:", e);
                    }
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Progress is dropped once the load is canceled or the view is destroyed.
            if (mLoadCanceled) return;
            if (! mView.isDestroyed()) {
                mView.updateProgress(values[0], mUrl);
            }
        }

        @Override
        protected void onPostExecute(Object param) {
            String resultString;
            try {
                // Returning here still runs the finally block, so both flags are reset before the
                // next load.
                if (mLoadCanceled) return;
                if (! mView.isDestroyed()) {
                    // Branch order matters: redirect first, then not-WAP, then failure (null),
                    // then success. The first two turn off history recording so the fallback load
                    // does not add an extra entry.
                    if (mRedirect) {    // do redirection
                        mView.setAddHistory(false);
                        mView.loadUrlWithPreprocess(mRedirectedUrl);
                    } else if (mNotWap) {    // not wap, fallback
                        mView.setAddHistory(false);
                        mView.loadUrlInSpecialMode(mUrl, 0);
                    } else if (null == param) {
                        // Post-increment compares before counting. With mRetry 2, 2 > 2 is false,
                        // mRetry becomes 3 and the URL goes to plain loadUrl.
                        if (MAX_RETRY > mRetry++) {
                            Log.v(LOG_TAG, "Download Wap page failed, retry:" + mRetry);
                            new LoadWapTask(mUrl).execute();
                        } else {
                            Log.v(LOG_TAG, "Max retry reached, fallback to default behavior of web view");
                            mView.loadUrl(mUrl);
                        }
                    } else {
                        ByteArrayOutputStream result = (ByteArrayOutputStream)param;
                        // ByteArrayOutputStream.toString() decodes the parser output with the
                        // platform default charset.
                        resultString = result.toString();
                        result.close();
                        mView.loadDataInSpecialMode(mUrl, resultString, 2);
                        // Cached after display, so the next doLoadWapSite for this URL is served
                        // by the cache branch.
                        mCacheManager.insertData(mUrl, resultString);
                    }
                }
            } catch (IOException e) {
                // Only close() throws here. Unless canceled, the page is handed to plain loadUrl.
                if (! mLoadCanceled) {
                    mView.loadUrl(mUrl);
                }
                Log.e(LOG_TAG, "Close string writer error:", e);
            } finally {
                mLoading = false;
                mLoadCanceled = false;
            }
        }

        @Override
        public void onProgress(int progress) {
            // Maps parser progress into the 60 to 90 band with integer arithmetic. For example, 50
            // gives 60 + 150 / 10 = 75, and 100 gives 90.
            this.publishProgress(60 + (3 * progress / 10));
        }
    }

    /**
     * Methods here are invoked from page JavaScript, away from the UI thread, which is why every
     * navigation is posted with runOnUiThread. mUrl holds the most recently posted URL, and
     * mRedirect is a one-shot flag consumed by onGo.
     */
    private final class WapJSInterface {
        String mUrl;
        boolean mRedirect;

        /**
         * post to the wap specified
         *
         * @param url
         */
        public void onPost(String url) {
            // For "a?x=1&y=2", urlDatas is ["a", "x=1&y=2"]. datas[0] keeps the whole URL
            // including its query, and datas[1] becomes the post body "x=1&y=2".
            String[] urlDatas = url.split("\\?");
            String[] datas = new String[2];

            if (urlDatas.length >= 2) {
                datas[0] = url;         // url
                datas[1] = urlDatas[1]; // postdata
                urlDatas = datas[1].split("&");
                // check duplicated parameters
                ArrayList<Integer> duplicateList = new ArrayList<Integer>();
                // Collects the index of every later pair that exactly matches an earlier one. For
                // "x=1&y=2&x=1" the list is [2].
                for (int index = 0; index < urlDatas.length; index++) {
                    for (int temp = index + 1; temp < urlDatas.length; temp++) {
                        if (urlDatas[index].equals(urlDatas[temp])) {
                            duplicateList.add(temp);
                        }
                    }
                }
                if (!duplicateList.isEmpty()) {
                    StringBuilder newUrl = new StringBuilder(datas[0]);
                    StringBuilder newData = new StringBuilder(datas[1]);
                    for (Integer i : duplicateList) {
                        // Deletes the first textual occurrence of the pair and leaves its
                        // separator. For url "a?x=1&y=2&x=1" this gives "a?&y=2&x=1", and the body
                        // becomes "&y=2&x=1".
                        int begin = newUrl.indexOf(urlDatas[i]);
                        int end = begin + urlDatas[i].length();
                        newUrl.delete(begin, end);
                        begin = newData.indexOf(urlDatas[i]);
                        end = begin + urlDatas[i].length();
                        newData.delete(begin, end);
                    }
                    datas[0] = newUrl.toString();
                    datas[1] = newData.toString();
                }
            } else {
                // A URL without '?' is reported through ExceptionHandler and logged, yet it is
                // still posted, with an empty body.
                datas[0] = url;
                datas[1] = "";
                Exception e = new IllegalArgumentException(url);
                ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, url);
                Log.e(LOG_TAG, "The posting url is illegal", e);
            }
            // PostTask receives the URL as params[0] and the body as params[1].
            new PostTask().execute(datas);
        }

        /**
         * go to the url specified
         *
         * @param url
         *            the url will be opened
         */
        public void onGo(String url) {
            URI newUri = Network.parseURI(url);
            final String s;
            if (!newUri.isAbsolute()) {
                URI baseUri = Network.parseURI(mView.getLoadedUrl());
                s = baseUri.resolve(newUri).toString();
            } else {
                s = url;
            }
            // Captured and cleared before posting, so a redirect flag set by onRedirect applies to
            // this one navigation only.
            final boolean redirect = mRedirect;
            mRedirect = false;
            ((Activity) mView.getContext()).runOnUiThread(new Runnable() {
                public void run() {
                    if ((!mLoadCanceled)
                            && !mView.getListener().preNavigation(s)) {
                        mView.getNavigationTarget(s, redirect).loadUrlWithPreprocess(s);
                    }
                }
            });
        }

        /**
         * redirect to the url specified
         *
         * @param url
         */
        public void onRedirect(String url) {
            mView.setAddHistory(false);
            // Must be set before onGo, which reads it and clears it.
            this.mRedirect = true;
            onGo(url);
        }

        /**
         * Posts the form and handles the response. A 3xx with a Location header navigates there. A
         * WML body is parsed and loaded in mode 2, and any other body is read as text and loaded
         * in mode 0. Both are loaded on the UI thread and added to back/forward history.
         */
        private class PostTask extends AsyncTask<String, Integer, Void> implements WMLParserSax.ProgressListener {
            @Override
            protected Void doInBackground(String... params) {
                InputStream istream = null;
                Map<String, String> header = new HashMap<String, String>();
                String _url = params[0];
                String data = params[1];
                // Progress 10 is published before the cancel check, so it shows even for a
                // canceled post.
                this.publishProgress(10);
                if (mLoadCanceled) {
                    return null;
                }
                try {
                    URI newUri = Network.parseURI(_url);
                    if (!newUri.isAbsolute()) {
                        URI baseUri = Network.parseURI(mView.getLoadedUrl());
                        newUri = baseUri.resolve(newUri);
                        // Stored in the interface's shared mUrl, which onProgressUpdate and the UI
                        // runnable below also read.
                        mUrl = newUri.toString();
                    } else {
                        mUrl = _url;
                    }
                    String cookie = CookieManager.getInstance().getCookie(mUrl);
                    if (!mLoadCanceled) {
                        String userAgent = mView.getSettings()
                                .getUserAgentString();
                        istream = Network.getHttpPostAsStream(mApplicationContext,
                                new URL(mUrl), data, header, userAgent, cookie);

                        if (mLoadCanceled) {
                            return null;
                        }

                        // getHttpPostAsStream fills this map. The code reads its "ResponseCode",
                        // "location" and "content-type" keys.
                        int responseCode = Integer.parseInt(header
                                .get("ResponseCode"));
                        // A 3xx without a location header falls through, and its body is loaded
                        // like any other response.
                        if (300 <= responseCode && responseCode < 400) {
                            String redirectedUrlString = header.get("location");
                            if (!TextUtils.isEmpty(redirectedUrlString)) {
                                URI redirectedUri = Network.parseURI(redirectedUrlString);
                                final String _redirectedUrl;
                                if (!redirectedUri.isAbsolute()) {
                                    URI baseUri = Network.parseURI(mView.getLoadedUrl());
                                    // Resolved against the currently loaded page, not against the
                                    // URL that was posted.
                                    _redirectedUrl = baseUri.resolve(redirectedUri).toString();
                                } else {
                                    _redirectedUrl = redirectedUrlString;
                                }
                                ((Activity) mView.getContext()).runOnUiThread(new Runnable() {
                                    public void run() {
                                        if ((!mLoadCanceled)
                                                && !mView.getListener().preNavigation(_redirectedUrl)) {
                                            mView.getNavigationTarget(_redirectedUrl, false).
                                                    loadUrlWithPreprocess(_redirectedUrl);
                                        }
                                    }
                                });
                                istream.close();
                                return null;
                            }
                        }

                        String contentType = header.get("content-type");
                        String resultString = "";
                        int loadMethod;
                        this.publishProgress(60);
                        // Both branches publish 60 first. Only the WML branch then reports parser
                        // progress through onProgress.
                        if (contentType != null && contentType.contains("text/vnd.wap.wml")) {
                            // the request is of wml type and parse it
                            ByteArrayOutputStream result = new ByteArrayOutputStream();
                            String charset = Network.getCharsetFromContentType(contentType);
                            mWapParser.parseWML(istream, result, this, charset);
                            resultString = result.toString();
                            loadMethod = 2;
                        } else {
                            // the request is not wml type and load without
                            // parsed
                            String charset = (null != contentType)
                                    ? Network.getCharsetFromContentType(contentType) : null;
                            // Uses the content-type charset when present, otherwise the platform
                            // default. Lines are rejoined with "\n", so the text always ends with
                            // a newline.
                            BufferedReader in = new BufferedReader(TextUtils.isEmpty(charset)
                                    ? new InputStreamReader(istream)
                                    : new InputStreamReader(istream, charset));
                            StringBuilder builder = new StringBuilder();
                            String line;
                            while ((line = in.readLine()) != null) {
                                builder.append(line).append("\n");
                            }
                            resultString = builder.toString();
                            loadMethod = 0;
                        }
                        // Copied into finals so the UI runnable can capture them.
                        final String s = resultString;
                        final int loadMethod_i = loadMethod;
                        ((Activity) mView.getContext()).runOnUiThread(new Runnable() {
                            public void run() {
                                if (!mLoadCanceled
                                        && !mView.getListener().preNavigation(mUrl)) {
                                    mView.getNavigationTarget(mUrl, false).
                                            loadDataInSpecialMode(mUrl, s, loadMethod_i);
                                    // Added explicitly because this load comes from data rather
                                    // than from a URL navigation.
                                    mView.addBackForwardHistory(mUrl);
                                }
                            }
                        });
                        // Published once the UI load has been posted, which may be before the
                        // runnable has actually run.
                        this.publishProgress(100);
                    }
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Error when getting the wap wml:", e);
                } catch (ParserConfigurationException e) {
                    Log.e(LOG_TAG, "Error when getting the wap wml:", e);
                } catch (SAXException e) {
                    Log.e(LOG_TAG, "Error when getting the wap wml:", e);
                } finally {
                    if (null != istream) {
                        try {
                            istream.close();
                            istream = null;
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "close stream error:", e);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                // Uses the shared mUrl, which the background thread has resolved by the time later
                // updates arrive.
                if (!mLoadCanceled) {
                    mView.updateProgress(values[0], mUrl);
                }
            }

            @Override
            public void onProgress(int progress) {
                // Maps parser progress into the 60 to 100 band. For example, 50 gives 60 + 100 / 5
                // = 80, and 100 gives 100.
                this.publishProgress(60 + (2 * progress / 5));
            }
        }
    }
}
