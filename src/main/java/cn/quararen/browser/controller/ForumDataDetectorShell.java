/*
 * ForumDataDetectorShell carries forum data between page JavaScript and the app in both
 * directions. Calls from the app go to an inner ForumDataDetector, which onIdentityDetected builds
 * from a forum identity. Until that call succeeds, every forwarding method only logs an error.
 * Results from the page arrive through ForumPageJSInterface, which is registered on the web view
 * as "forumDetector". That interface moves each result onto the UI thread and then passes it to
 * the ForumController or back into this shell. The public post flag records whether the most
 * recent action was posting or page-type detection.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.model.ForumRuleProvider;
import cn.quararen.browser.ui.QuaraRenWebViewBase;

/**
 * 
 * ForumDataDetectorShell
 * 
 * The bridge between js function and the real logic which extracts the interested data from webpage.
 * 
 */
public final class ForumDataDetectorShell {

    private static String   LOG_TAG        = ForumDataDetectorShell.class.getName();

    /**
     * These separators are only used by onForumsDetected, to split the flat string that the page
     * sends. sForumDivider separates whole forums and sFieldDivider separates the fields of one
     * forum.
     */
    private final static String sForumDivider = "=Forum=";
    private final static String sFieldDivider = "=Field=";

    protected QuaraRenWebViewBase mWebView;

    private ForumController  mController;

    private ForumDataDetector mForumDataDetector;

    private ForumPageJSInterface mJSInterface;

    /**
     * detectPageType sets this to false, and doFastPosting and doPosting set it to true.
     * ForumTypeDetector.onIdentityDetected reads it to decide whether to keep its previous rule
     * when a page yields no usable one.
     */
    public boolean post;

    /**
     * The interface is registered before any detector exists, so page callbacks can arrive early.
     * The forwarding ones among them are dropped by checkState until onIdentityDetected succeeds.
     */
    public ForumDataDetectorShell(ForumController controller, QuaraRenWebViewBase webView) {
        mWebView = webView;
        mController = controller;

        mJSInterface = new ForumPageJSInterface();
        mWebView.addJavascriptInterface(mJSInterface, "forumDetector");
    }

    /**
     * The same interface object is registered on the new view, so callbacks from it reach this
     * shell. Nothing happens when the same view is passed again, and the old view's registration
     * is not removed here.
     */
    public void resetWebView(QuaraRenWebViewBase webView) {
        if (mWebView != webView) {
            webView.addJavascriptInterface(mJSInterface, "forumDetector");
            mWebView = webView;
        }
    }
    
    /**
     * Each call replaces the previous detector, even when the new one is null. If createInstance
     * returns null for this identity, the method returns false and every forwarding method below
     * turns into a logged no-op until a later call succeeds.
     */
    public boolean onIdentityDetected(int identity) {
        mForumDataDetector = ForumDataDetector.createInstance(identity, mController, mWebView);

        return mForumDataDetector != null;
    }

    protected String getUrl() {
        return mController.getUrl();
    }

    protected final void onPageTypeDetected(ForumController.ForumPageType pageType) {
        mController.onPageTypeDetected(pageType);
    }

    /**
     * Clearing post here marks that a new page is being classified rather than a submission being
     * made.
     */
    public void detectPageType() {
        if (checkState()) {
            post = false;
            mForumDataDetector.detectPageType();
        }
    }

    public ForumController.ForumPageType getPageType() {
        if (checkState()) {
            return mForumDataDetector.getPageType();
        }
        else {
            return ForumController.ForumPageType.ForumPageType_Unknown;
        }
    }

    public void detectForumListData(ForumRuleProvider.ForumListRule rule, ForumRuleProvider.ForumListRule rule2) {
        if (checkState()) {
            mForumDataDetector.detectForumListData(rule, rule2);
        }
    }

    public void detectArticleListData(ForumRuleProvider.ForumArticleListRule rule) {
        if (checkState()) {
            mForumDataDetector.detectArticleListData(rule);
        }
    }

    public void detectArticleDetailData(ForumRuleProvider.ForumArticleDetailRule rule) {
        if (checkState()) {
            mForumDataDetector.detectArticleDetailData(rule);
        }
    }

    /**
     * Setting post before forwarding lets the page that loads after the reply be handled with the
     * rule kept by ForumTypeDetector.
     */
    public void doFastPosting(String replyContent) {
        if (checkState()) {
            post = true;
            mForumDataDetector.doFastPosting(replyContent);
        }
    }

    public void detectCommonData(ForumRuleProvider.ForumCommonRule rule) {
        if (checkState()) {
            mForumDataDetector.detectCommonData(rule);
        }
    }

    public void detectShowMsg(ForumRuleProvider.ForumLoggingRule rule) {
        if (checkState()) {
            mForumDataDetector.detectShowMsg(rule);
        }
    }

    public void doLogging(String username, String pwd) {
        if (checkState()) {
            mForumDataDetector.doLogging(username, pwd);
        }
    }

    public void detectPostingData(ForumRuleProvider.ForumPostingRule rule) {
        if (checkState()) {
            mForumDataDetector.detectPostingData(rule);
        }
    }

    public void detectSearchData(ForumRuleProvider.ForumSearchRule rule) {
        if (checkState()) {
            mForumDataDetector.detectSearchData(rule);
        }
    }

    /**
     * As in doFastPosting, post is raised before the submit so that the next page load can fall
     * back to the current rule.
     */
    public void doPosting(String subject, String content) {
        if (checkState()) {
            post = true;
            
            mForumDataDetector.doPosting(subject, content);
        }
    }

    /**
     * Quick login is preferred whenever the detector reports it is supported. Otherwise the
     * detector's own login-before-posting flow is used.
     */
    public void doLoginBeforePosting(String account, String password) {
        if (checkState()) {
            if (mForumDataDetector.isFastLoginSupported()) {
                mForumDataDetector.doQuickLogin(account, password);
            }
            else {
                mForumDataDetector.doLoginBeforePosting(account, password);
            }
        }
    }

    public void doQuickLogin(String account, String password) {
        if (checkState()) {
            mForumDataDetector.doQuickLogin(account, password);
        }
    }

    public void onFastLoginDetected() {
        if (checkState()) {
            mForumDataDetector.onFastLoginDetected();
        }
    }

    public void doLoginBeforeSearch(String username, String pwd) {
        if (checkState()) {
            mForumDataDetector.doLoginBeforeSearch(username, pwd);
        }
    }

    public void doSearch(String searchWord) {
        if (checkState()) {
            mForumDataDetector.doSearch(searchWord);
        }
    }

    public void onParamDetected(String name, String value) {
        if (checkState()) {
            mForumDataDetector.onParamDetected(name, value);
        }
    }

    public void setCommonData(String loginDOM, String navigationDOM, String searchDOM) {
        if (checkState())
            mForumDataDetector.setCommonData(loginDOM, navigationDOM, searchDOM);
    }

    public void addArticleListCommonData(String pagingDOM, String newArticleDOM) {
        if (checkState())
            mForumDataDetector.addArticleListCommonData(pagingDOM, newArticleDOM);
    }

    public void setArticleDetailCommonData(String pagingDOM, String quickReplyDOM) {
        if (checkState())
            mForumDataDetector.setArticleDetailCommonData(pagingDOM, quickReplyDOM);
    }

    /**
     * This is the guard shared by all forwarding methods. It is true only after onIdentityDetected
     * has produced a non-null detector.
     */
    private boolean checkState() {
        if (mForumDataDetector == null) {
            Log.e(LOG_TAG, "Inner detector is null, the forum identity is not valid.");

            return false;
        }

        return true;
    }

    /**
     *
     * ForumPageJSInterface
     *
     * Data fetching result callback functions called by js.
     *
     */
    private final class ForumPageJSInterface {

        /**
         * Calls from page JavaScript do not arrive on the UI thread, so every callback here hands
         * its work to runOnUiThread. The cast requires the web view to have been created with an
         * Activity context. This one loops back into the shell, so it is still dropped when no
         * detector exists.
         */
        public void onParamDetected(final String name, final String value) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ForumDataDetectorShell.this.onParamDetected(name, value);
                }
            });
        }

        /**
         * The callback is forwarded through the shell, where checkState applies. It is passed to
         * the detector rather than starting a login.
         */
        public void onFastLoginDetected() {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ForumDataDetectorShell.this.onFastLoginDetected();
                }
            });
        }

        public void setCommonData(final String loginDOM, final String navigationDOM, final String searchDOM) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ForumDataDetectorShell.this.setCommonData(loginDOM, navigationDOM, searchDOM);
                }
            });
        }

        /**
         * Category, forum, subforum and thread callbacks go straight to the controller. No
         * checkState applies to them, so they are delivered even without a detector.
         */
        public void onCategoryDetected(final String categoryTitle) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mController.insertNewCategory(categoryTitle);
                }
            });
        }

        /**
         * All forums arrive in one string, which is split on the UI thread.
         */
        public void onForumsDetected(final String forumsString) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Take "=Forum=A=Field=u=Field=3=Field=d=Forum=". The split gives "" and
                    // "A=Field=u=Field=3=Field=d", because trailing empty pieces are dropped. The
                    // leading "" is skipped by isEmpty.
                    String[] forums = forumsString.split(sForumDivider);
                    String[] forum;
                    for (String oneForumString : forums) {
                        if (!TextUtils.isEmpty(oneForumString)) {
                            // The limit of -1 keeps trailing empty fields. So
                            // "A=Field=u=Field=3=Field=" still gives four fields, the last one "",
                            // and is inserted. A piece with fewer than four fields is skipped, and
                            // fields after the fourth are ignored.
                            forum = oneForumString.split(sFieldDivider, -1);
                            if (forum.length < 4) {
                                continue;
                            }
                            mController.insertNewForum(forum[0].trim(), forum[1].trim(), forum[2].trim(), forum[3].trim());
                        }
                    }
                }
            });
        }

        public void addArticleListCommonData(final String pagingDOM, final String newArticleDOM) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ForumDataDetectorShell.this.addArticleListCommonData(pagingDOM, newArticleDOM);
                }
            });
        }

        /**
         * The values are passed to the controller exactly as the page sent them, with no trimming
         * or null handling.
         */
        public void addSubforum(final String forumTitle, final String hyperlink, final String num) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mController.addSubforum(forumTitle, hyperlink, num);
                }
            });
        }

        public void addStickThread(final String topic, final String hyperlink, final String iconUrl,
                                   final String author, final String replyCount, final String lastPostTime) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mController.addNewStickThread(topic, hyperlink, iconUrl, author, replyCount, lastPostTime);
                }
            });
        }

        public void addNormalThread(final String topic, final String hyperlink, final String iconUrl,
                                    final String author, final String replyCount, final String lastPostTime) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mController.addNewNormalThread(topic, hyperlink, iconUrl, author, replyCount, lastPostTime);
                }
            });
        }

        /**
         * This goes back through the shell, so checkState applies and the data is dropped when no
         * detector exists.
         */
        public void setArticleDetailCommonData(final String pagingDOM, final String quickReplyDOM) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ForumDataDetectorShell.this.setArticleDetailCommonData(pagingDOM, quickReplyDOM);
                }
            });
        }

        public void addPost(final String content, final String authorID, final String authorIcon,
                            final String authorIconOnError, final String authorTitle, final String floor,
                            final String postTime, final String fastReply) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A missing fallback icon is sent as "" so the controller never gets null for
                    // it. postTime is trimmed and therefore must not be null, or the runnable
                    // throws on the UI thread.
                    String newIconOnError = authorIconOnError;
                    if (authorIconOnError == null) {
                        newIconOnError = "";
                    }
                    mController.addPost(content, authorID, authorIcon, newIconOnError, authorTitle, floor,
                            postTime.trim(), fastReply);
                }
            });
        }

        public void showFastPost() {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mController.showFastPost();
                }
            });
        }

        public void setShowMessage(final String showMsg) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A null or empty message clears the login message with null. Otherwise the
                    // message is trimmed first and its newlines removed: " Welcome\nback " becomes
                    // "Welcomeback".
                    if (!TextUtils.isEmpty(showMsg)) {
                        mController.setLoginMessage(showMsg.trim().replaceAll("\n", ""));
                    }
                    else {
                        mController.setLoginMessage(null);
                    }
                }
            });
        }

        public void setPostingData(final String showMsg, final String subject, final String content) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Null fields stay null. Only the message is trimmed. Subject and content lose
                    // their newlines but keep leading and trailing spaces.
                    String msg = showMsg == null ? null: showMsg.trim().replaceAll("\n", "");
                    String mSubject = subject == null ? null : subject.replaceAll("\n", "");
                    String mContent = content == null ? null : content.replaceAll("\n", "");
                    mController.showPosting(msg, mSubject, mContent);
                }
            });
        }

        public void shouldLoginFirst(final String alertMessage) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // alertMessage must not be null, because it is trimmed without a check.
                    mController.showLoginBeforePosting(alertMessage.trim().replaceAll("\n", ""));
                }
            });
        }

        public void showSearch() {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mController.showSearchForm();
                }
            });
        }

        public void showSearchResultString(final String resultString, final String pagingStr) {
            // When both strings are null or empty, nothing is posted to the UI thread at all. The
            // check runs on the calling thread, before runOnUiThread.
            if (!TextUtils.isEmpty(resultString) || !TextUtils.isEmpty(pagingStr)) {
                Activity activity = (Activity)mWebView.getContext();

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mController.showSearchResultStringAndPaging(resultString, pagingStr);
                    }
                });
            }
        }

        public void addOneSearchResult(final String searchResultTitle, final String hyperlink,
                                       final String author, final String nums, final String lastPost) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mController.addOneSearchResult(searchResultTitle, hyperlink, author, nums, lastPost);
                }
            });
        }

        /**
         * This tells the controller that the page has finished its callbacks for the current
         * extraction pass.
         */
        public void onAllDataReady() {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    mController.onAllDataReady();
                }
            });
        }
    }
}
