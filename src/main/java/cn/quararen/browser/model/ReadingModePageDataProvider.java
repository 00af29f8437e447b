/*
 * Runs a series of XPath lookups inside a WebView by queuing calls into a bundled script and
 * gathers the page's content, title, next link and comments. The script reports back through an
 * interface registered as "reading". init binds the view and clears results, then doQuery stores
 * the candidate XPath lists and posts a message. executeQuery then queues one task per kind and
 * starts only the head. Each callback moves to the UI thread of the controller's Activity, where a
 * not-found reply queues the next candidate before onTaskComplete pops the finished task and
 * starts the next. When the queue drains, the controller learns whether content was found.
 */
package cn.quararen.browser.model;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import cn.quararen.browser.controller.ReadingController;
import cn.quararen.browser.ui.QuaraRenWebViewBase;
import cn.quararen.browser.util.JavaScriptUtils;

import java.util.ArrayList;
import java.util.LinkedList;

public class ReadingModePageDataProvider {
    private static String LOGTAG = ReadingModePageDataProvider.class.getName();

    /**
     * Receives onReadingDataReady and supplies the Context that callbacks cast to Activity to
     * reach the UI thread.
     */
    private ReadingController mController;

    private QuaraRenWebViewBase mView = null;
    private String mContent;
    private String mTitle;
    private String mComments;
    private String mNextUrl;

    private ArrayList<String> mContentXPaths;
    private ArrayList<String> mTitleXPaths;
    private ArrayList<String> mNextLinkXPaths;
    private String mCommentsXPath;

    /**
     * Index of the next candidate to try in each list; every try advances it, so each not-found
     * reply moves one step down the list.
     */
    private int mCurrentContentPathCount = 0;
    private int mCurrentTitlePathCount = 0;
    private int mCurrentNextLinkPathCount = 0;

    private String mImageUrl;
    private String mFirstPage;
    private String mAdsXPath;

    /**
     * Normal means queued but not sent, Executing means the script call was sent, and Canceled
     * means the reply must not trigger a report.
     */
    public static enum TaskStateEnum {
        State_Normal, State_Executing, State_Canceled
    };

    /**
     * The head is always the task in flight, and only the head is ever executed; onTaskComplete
     * polls it when its reply arrives, so replies are matched to tasks purely by order.
     */
    private LinkedList<JSTask> mTaskQueue = new LinkedList<JSTask>();

    private class JSTask {
        private QuaraRenWebViewBase mView;
        private String mFileName;
        private String mFunction;
        private String mParams;
        private TaskStateEnum mState;

        public JSTask(QuaraRenWebViewBase view, String fileName, String function, String params) {
            mView = view;
            mFileName = fileName;
            mFunction = function;
            mParams = params;

            mState = TaskStateEnum.State_Normal;
        }

        /**
         * If the view was destroyed, nothing is sent and the state stays Normal, so no reply will
         * ever arrive to advance the queue.
         */
        public void execute() {
            if (!mView.isDestroyed()) {
                JavaScriptUtils.callJSFunctionFromAsset(mView, mFileName, mFunction, mParams);
                mState = TaskStateEnum.State_Executing;
            }
        }

        /**
         * Only marks the task; it stays queued so the reply of a script already running still
         * polls it off the head.
         */
        public void cancelTask() {
            mState = TaskStateEnum.State_Canceled;
        }

        public WebView getView() {
            return mView;
        }

        public TaskStateEnum getState() {
            return mState;
        }
    }

    public ReadingModePageDataProvider(ReadingController controller) {
        this.mController = controller;
    }

    /**
     * The JavaScript interface is added only when a different view is bound, so repeated init on
     * the same view does not register it again.
     */
    public void init(QuaraRenWebViewBase view) {
        if (mView != view) {
            mView = view;
            mView.addJavascriptInterface(new BackgroundViewJSInterface(), "reading");
        }
        mContent = null;
        mTitle = null;
        mNextUrl = null;
        mFirstPage = null;
    }

    /**
     * Returns silently if init has not bound a view; the counters restart at zero so every list is
     * tried from its first entry.
     */
    public void doQuery(ArrayList<String> contentPaths, ArrayList<String> titlePaths,
            ArrayList<String> nextLinkPaths, String comments, String firstPage, String adsig) {
        if (mView == null) {
            return;
        }
        mContentXPaths = contentPaths;
        mTitleXPaths = titlePaths;
        mNextLinkXPaths = nextLinkPaths;
        mCommentsXPath = comments;

        mCurrentContentPathCount = 0;
        mCurrentTitlePathCount = 0;
        mCurrentNextLinkPathCount = 0;

        mImageUrl = null;
        mFirstPage = firstPage;
        // A null ads XPath becomes "" because escapeQuotes would otherwise turn null into the
        // literal text null inside the script argument.
        mAdsXPath = adsig == null ? "" : adsig;

        // Posting defers executeQuery to a later turn of the calling thread's looper, so doQuery
        // returns before any task is queued.
        Handler handler = new Handler(mCallback);
        Message msg = new Message();
        msg.what = MSG_EXECUTE_QUERY;
        handler.sendMessage(msg);
    }

    private static final int MSG_EXECUTE_QUERY = 0;

    /**
     * Handles only MSG_EXECUTE_QUERY and returns false for any other what, leaving such messages
     * unhandled.
     */
    Handler.Callback mCallback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            boolean ret = true;
            switch (msg.what) {
                case MSG_EXECUTE_QUERY:
                    executeQuery();
                    break;
                default:
                    ret = false;
                    break;
            }
            return ret;
        }
    };

    /**
     * With no content XPaths the controller is told false at once and nothing is queued; otherwise
     * tasks are queued in the order content, title, next link, comments.
     */
    private void executeQuery() {
        if (mContentXPaths.isEmpty()) {
            mController.onReadingDataReady(this, false);
            return;
        }
        else {
            tryNextContentPath();
            if (!mTitleXPaths.isEmpty()) {
                tryNextTitlePath();
            }
            boolean skip = false;
            // When the current URL contains the first-page marker, the first next-link candidate
            // is skipped, but only if a second exists; with two paths the query starts at index 1.
            if (!TextUtils.isEmpty(mFirstPage)) {
                if (mView.getUrl().contains(mFirstPage)) {
                    skip = true;
                }
            }
            if (skip && mNextLinkXPaths.size() > 1) {
                ++mCurrentNextLinkPathCount;
            }
            if (!mNextLinkXPaths.isEmpty()
                    && mCurrentNextLinkPathCount < mNextLinkXPaths.size()) {
                tryNextLinkPath();
            }
            if (!TextUtils.isEmpty(mCommentsXPath)) {
                tryToGetComments();
            }
            // start execution
            JSTask task = mTaskQueue.getFirst();
            if (task.getState() == TaskStateEnum.State_Normal) {
                task.execute();
            }
        }
    }

    /**
     * Get content string in the view.
     * 
     * @return null if no content found, else content
     */
    public String getContent() {
        return mContent;
    }

    /**
     * Get title string in the view.
     * 
     * @return null if no title found, else title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Get next link string in the view.
     * 
     * @return null if no next link found, else next link
     */
    public String getNextLink() {
        return mNextUrl;
    }

    /**
     * Get comments in the view.
     * 
     * @return null if no comments found, else comments
     */
    public String getComments() {
        return mComments;
    }

    /**
     * Get current url for the view.
     * 
     * @return the url of the view
     */
    public String getUrl() {
        return mView.getUrl();
    }

    /**
     * Get image url for the view.
     * 
     * @return null if no image found, else image url
     */
    public String getImageUrl() {
        return mImageUrl;
    }

    /**
     * Get page title for the view.
     * 
     * @return the page title of the view
     */
    public String getPageTitle() {
        return mView.getTitle();
    }

    /**
     * Cancel query task
     */
    public void cancelQuery() {
        // Unsent tasks are removed outright, while the running one is kept but canceled so its
        // reply still pops it without reporting; the index advances only when an element is kept,
        // because removal shifts the rest left.
        for (int i = 0; i < mTaskQueue.size();) {
            JSTask task = mTaskQueue.get(i);
            if (task.getState() != TaskStateEnum.State_Executing) {
                mTaskQueue.remove(i);
            }
            else {
                task.cancelTask();
                ++i;
            }
        }
    }

    /**
     * An XPath for a single-quoted script argument: its backslashes and single quotes escaped.
     */
    private static String escapeQuotes(String xpath) {
        // Backslashes are escaped first so the backslashes added before quotes are not doubled;
        // for example a'b\c becomes a\'b\\c.
        return String.valueOf(xpath).replace("\\", "\\\\").replace("'", "\\'");
    }

    private void tryToGetComments() {
        StringBuilder builder = new StringBuilder();
        builder.append("'").append(escapeQuotes(mCommentsXPath)).append("'");
        insertJSTask("js/xpath.js", "getCommentsHTMLFromXPath", builder.toString());
    }

    /**
     * Once the list is exhausted, mContent is cleared and no task is queued, so the calling
     * callback simply completes its own task.
     */
    private void tryNextContentPath() {
        if (mCurrentContentPathCount >= mContentXPaths.size()) {
            Log.v(LOGTAG, "content not found");
            mContent = null;
        }
        else {
            StringBuilder builder = new StringBuilder();
            // Builds two quoted arguments, the content XPath and the ads XPath, for example
            // '//div','' when no ads XPath was given.
            builder.append("'").append(escapeQuotes(mContentXPaths.get(mCurrentContentPathCount)))
                    .append("','").append(escapeQuotes(mAdsXPath)).append("'");
            insertJSTask("js/xpath.js", "getContentHTMLFromXPath", builder.toString());
            mCurrentContentPathCount++;
        }
    }

    /**
     * Empty entries are skipped by recursing; for ["", "//h1"] only "//h1" is queued and the
     * counter ends at 2.
     */
    private void tryNextTitlePath() {
        if (mCurrentTitlePathCount >= mTitleXPaths.size()) {
            Log.v(LOGTAG, "title not found");
            mTitle = null;
        }
        else if (!TextUtils.isEmpty(mTitleXPaths.get(mCurrentTitlePathCount))) {
            StringBuilder builder = new StringBuilder();
            builder.append("'").append(escapeQuotes(mTitleXPaths.get(mCurrentTitlePathCount))).append("'");
            insertJSTask("js/xpath.js", "getTitleHTMLFromXPath", builder.toString());
            mCurrentTitlePathCount++;
        }
        else {
            ++mCurrentTitlePathCount;
            tryNextTitlePath();
        }
    }

    private void tryNextLinkPath() {
        if (mCurrentNextLinkPathCount >= mNextLinkXPaths.size()) {
            Log.v(LOGTAG, "link not found");
            mNextUrl = null;
        }
        else {
            StringBuilder builder = new StringBuilder();
            builder.append("'").append(escapeQuotes(mNextLinkXPaths.get(mCurrentNextLinkPathCount))).append("'");
            insertJSTask("js/xpath.js", "getNextLinkFromXPath", builder.toString());
            mCurrentNextLinkPathCount++;
        }
    }

    /**
     * Appends at the tail and binds the task to the current view, which lets onTaskComplete see
     * that init switched views.
     */
    private void insertJSTask(String filename, String function, String params) {
        JSTask task = new JSTask(mView, filename, function, params);
        mTaskQueue.add(task);
    }

    /**
     * Polls the finished head. If it was the last task, was not canceled and still belongs to the
     * current view, the controller is told whether content was found. Otherwise canceled tasks are
     * dropped from the front and the next Normal one is started.
     */
    private void onTaskComplete() {
        if (mTaskQueue.isEmpty()) {
            return;
        }
        JSTask task = mTaskQueue.poll();
        if (mTaskQueue.isEmpty() && task.getState() != TaskStateEnum.State_Canceled
                && task.getView() == mView) {
            mController.onReadingDataReady(this, mContent != null);
        }
        else {
            if (!mTaskQueue.isEmpty()) {
                JSTask task2 = mTaskQueue.getFirst();
                while (task2.getState() == TaskStateEnum.State_Canceled && !mTaskQueue.isEmpty()) {
                    mTaskQueue.poll();
                    task2 = mTaskQueue.getFirst();
                }
                if (task2.getState() == TaskStateEnum.State_Normal)
                    task2.execute();
            }
        }
    }

    /**
     * Methods called from the page script; each moves its work onto the Activity's UI thread so
     * the queue and result fields are touched from one thread.
     */
    private class BackgroundViewJSInterface {
        public BackgroundViewJSInterface() {
        }

        public void contentPathNotFound(final String name) {
            final Context mContext = mController.getContext();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    // The next candidate must be queued before completing; otherwise the queue
                    // could drain and report before the remaining XPaths are tried.
                    tryNextContentPath();
                    onTaskComplete();
                }
            });
        }

        public void titlePathNotFound(final String name) {
            final Context mContext = mController.getContext();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    tryNextTitlePath();
                    onTaskComplete();
                }
            });
        }

        public void nextLinkPathNotFound(final String name) {
            final Context mContext = mController.getContext();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    tryNextLinkPath();
                    onTaskComplete();
                }
            });
        }

        public void commentsPathNotFound() {
            final Context mContext = mController.getContext();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    onTaskComplete();
                }
            });
        }

        public void setCommentsHTML(final String comments) {
            final Context mContext = mController.getContext();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    mComments = comments;
                    onTaskComplete();
                }
            });
        }

        public void setContentHTML(final String content) {
            final Context mContext = mController.getContext();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    mContent = content;
                    onTaskComplete();
                }
            });
        }

        public void setTitleHTML(final String title) {
            final Context mContext = mController.getContext();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    mTitle = title;
                    onTaskComplete();
                }
            });
        }

        public void setNextLinkUrl(final String url) {
            final Context mContext = mController.getContext();
            ((Activity) mContext).runOnUiThread(new Runnable() {
                public void run() {
                    mNextUrl = new String(url);
                    onTaskComplete();
                }
            });
        }

        /**
         * Runs on the calling thread without a task of its own, so it never advances the queue and
         * doQuery's reset is its only clearing.
         */
        public void onImageLinkFound(String url) {
            mImageUrl = url;
        }

        public void log(String str) {
            Log.v(LOGTAG, str);
        }
    }
}
