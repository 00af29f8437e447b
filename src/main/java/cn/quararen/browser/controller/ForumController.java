/*
 * Drives a forum mode for a browser web view: it detects what kind of forum page is loaded,
 * collects that page's data, and replays it as JavaScript calls into the forum rendering page
 * shown in the main web view. On the non-direct path, data reported through the public insert, add
 * and set methods is buffered in the private holder classes and pushed later by show(). On the
 * direct path, started by enterForumModeDirectly, a hidden background web view loads the real page
 * and each reported item is forwarded to the main view at once. mEnterDirectly selects the path,
 * and mPageType decides which reports are accepted and which rule is applied. Scripts in the
 * rendered page call back through the object registered as "forum" to navigate, log in, post or
 * search, and each of those actions runs on the UI thread.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.quararen.browser.R;
import cn.quararen.browser.model.ForumPredictionUrlsProvider;
import cn.quararen.browser.model.ForumRuleProvider;
import cn.quararen.browser.ui.BrowserFeedBackActivity;
import cn.quararen.browser.ui.QuaraRenWebViewBase;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.util.QuaraRenWebViewUtils;

import static cn.quararen.browser.util.JavaScriptUtils.executeJSCode;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class ForumController {
    /**
     * Tag for the error logs written by ForumJSInterface when no data detector shell is available.
     */
    private static String LOG_TAG = "cn.quararen.browser.controller.ForumController";

    /**
     * Holds the current forum rule and data detector shell; resetWebView tells it which web view
     * to inspect before each detection.
     */
    private ForumTypeDetector mForumTypeDetector;
    private QuaraRenWebViewCore mWebView;
    /**
     * Starts as Unknown and is replaced in onPageTypeDetected. The category, article-list and
     * article-detail reporting methods compare against it and drop data meant for any other page
     * type.
     */
    private ForumPageType mPageType = ForumPageType.ForumPageType_Unknown;
    /**
     * Set from the main view's loaded URL, from the background view's callbacks, or from
     * enterForumModeDirectly. It is the base for resolving relative links in onForumNavigate, the
     * value passed to setBaseUrl in show, and the URL attached to feedback.
     */
    private String mUrl;

    private ForumPredictionUrlsProvider mPreUrlsProvider; // 可以直接进入论坛模式的论坛url

    /**
     * False after checkForumAvailable and true after enterForumModeDirectly. When true, reported
     * items are forwarded to the renderer at once; when false, they are buffered for show.
     */
    private boolean mEnterDirectly = false;
    /**
     * Hidden web view created lazily on the first direct entry and then reused for later direct
     * loads until onWebViewDestroy releases it.
     */
    private QuaraRenWebViewBase mBackgroundView;
    private String mTitle;

    /**
     * Kinds of forum page the controller distinguishes; Unknown means detection found no matching
     * forum page and forum mode is withdrawn.
     */
    public enum ForumPageType {
        ForumPageType_Category,
        ForumPageType_ArticleList,
        ForumPageType_ArticleDetail,
        ForumPageType_Posting,
        ForumPageType_Logging,
        ForumPageType_Search,
        ForumPageType_Unknown,
    }

    /**
     * Registers a ForumJSInterface under the name "forum" so scripts in the main view can call
     * back, and hands this controller and the main view to the detector.
     */
    public ForumController(QuaraRenWebViewCore webview) {
        mWebView = webview;

        mWebView.addJavascriptInterface(new ForumJSInterface(), "forum");

        mForumTypeDetector = new ForumTypeDetector(this, mWebView);

        mPreUrlsProvider = ForumPredictionUrlsProvider.getInstance(mWebView.getContext());
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Decided entirely by the prediction URL provider; no detection is run.
     */
    public boolean isForumSupported(String url) {
        return mPreUrlsProvider.isForumUrl(url);
    }

    /**
     * Acts only once a background view exists, that is after a direct entry. It stops the hidden
     * load and reports the page as finished with the current mUrl so the listener can leave its
     * loading state.
     */
    public void stopLoading() {
        if (mBackgroundView!=null) {
            mBackgroundView.stopLoading();
            mWebView.getListener().onPageFinished(mWebView, getUrl());
        }
    }

    public String getTitle() {
        return mTitle;
    }


    /**
     * Setting the field to null after destroy makes the next enterForumModeDirectly build and
     * configure a fresh background view.
     */
    public void onWebViewDestroy() {
        if (mBackgroundView!=null) {
            mBackgroundView.destroy();
            mBackgroundView = null;
        }
    }

    /**
     * Withdraws forum availability and forgets the URL and title; the buffered lists are not
     * touched here and are emptied by the next detectForum.
     */
    public void reset() {
        mForumTypeDetector.setForumNotAvailable();

        mUrl = null;

        mTitle = null;
    }

    /**
     * Entry point when the user's own page has finished loading. This is the non-direct path: only
     * the page type is detected, and forum mode is then offered or entered directly.
     */
    public void checkForumAvailable(QuaraRenWebViewBase webview) {
        // Clearing the flag before detection makes every report from this page go into the buffers
        // instead of straight to the renderer.
        mEnterDirectly = false;

        // The URL comes from the main view, not from the web view passed in, so mUrl tracks the
        // page the user is looking at.
        mUrl = mWebView.getLoadedUrl();

        // Points the detector at the view that holds the page, which may differ from the one used
        // by a previous direct entry.
        mForumTypeDetector.resetWebView(webview);

        mTitle = mWebView.getTitle();

        detectForum(webview);
    }

    /**
     * Empties the buffered lists and common data before a new detection, so items from the
     * previous page are not appended to or shown again. Paging strings are not cleared here.
     */
    private void detectForum(QuaraRenWebViewBase webview) {

        // Nulling the common data lets setCommonData accept the first common data of the new page
        // again.
        mCommonData = null;

        if (mCategoryList!=null) {
            mCategoryList.clear();
        }

        if (mArticleListData!=null) {
            if (mArticleListData.stickArticleList!=null){
                mArticleListData.stickArticleList.clear();
            }
            if (mArticleListData.normalArticleList!=null){
                mArticleListData.normalArticleList.clear();
            }
        }

        if (mArticleDetailData!=null){
            if (mArticleDetailData.posts!=null){
                mArticleDetailData.posts.clear();
            }
        }

        // Detection continues elsewhere; its result comes back through onPageTypeDetected.
        mForumTypeDetector.detectForum();
    }

    /**
     * Receives the detection result and decides what happens next. An Unknown result withdraws
     * forum mode, and in direct mode the main view is also told on the UI thread that forum mode
     * is not available. Any other result either starts the transform or offers forum mode, as
     * described below.
     */
    public void onPageTypeDetected(ForumPageType pageType) {
        mPageType = pageType;

        if (mEnterDirectly && mPageType==ForumPageType.ForumPageType_Unknown) {
            ((Activity)mWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mWebView.onForumModeNotAvailable();
                }
            });
        }

        if (mPageType==ForumPageType.ForumPageType_Unknown) {
            if (mEnterDirectly) {
                ((Activity)mWebView.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebView.onForumModeNotAvailable();
                    }
                });
            }
            // Withdrawing availability and returning keeps an Unknown page from being transformed
            // or offered.
            mForumTypeDetector.setForumNotAvailable();
            return;
        }

        // Direct entry transforms at once. Login, posting and search pages also enter forum mode at
        // once because they react to user actions. Other page types only report that forum mode is
        // available, and entering waits until the user asks for it.
        if (mEnterDirectly) {
            beginTransform();
        } else if (mPageType==ForumPageType.ForumPageType_Logging || mPageType==ForumPageType.ForumPageType_Posting || mPageType==ForumPageType.ForumPageType_Search) {
            mWebView.showForumMode(true);
        } else {
            mWebView.onForumModeAvailable(true);
        }
    }

    /**
     * Extracts data from the detected page with the current rule; without a rule nothing happens.
     * Common data is detected first for every page type, then the rule part that matches
     * mPageType. An Unknown page type gets only the common data pass, because no case in the
     * switch matches it.
     */
    public void beginTransform() {
        ForumRuleProvider.ForumRule rule = mForumTypeDetector.getForumRule();

        if (rule == null) {
            return;
        }

        if (mEnterDirectly) {
            // In direct mode items are forwarded as they arrive, so the renderer's data from the
            // previous page has to be cleared first or the new items would be appended to it.
            executeJSCode(mWebView, "clearAllData();");
        }

        ForumDataDetectorShell dataDetector = mForumTypeDetector.getForumDataDetectorShell();

        if (dataDetector!=null) {

            dataDetector.detectCommonData(rule.commonRule);

            switch (mPageType) {
                case ForumPageType_Category:
                    // Category pages get two rule variants, both passed so the detector can use
                    // either layout.
                    dataDetector.detectForumListData(rule.forumListRule, rule.forumListRuleStyle2);
                    break;
                case ForumPageType_ArticleList:
                    dataDetector.detectArticleListData(rule.articleListRule);
                    break;
                case ForumPageType_ArticleDetail:
                    dataDetector.detectArticleDetailData(rule.articleDetailRule);
                    break;
                case ForumPageType_Logging:
                    if (dataDetector!=null){
                        dataDetector.detectShowMsg(rule.loggingRule);
                    }
                    break;
                case ForumPageType_Posting:
                    if (dataDetector!=null){
                        dataDetector.detectPostingData(rule.postingRule);
                    }
                    break;
                case ForumPageType_Search:
                    if (dataDetector!=null){
                        dataDetector.detectSearchData(rule.searchRule);
                    }
                    break;
            }
        }
    }

    /**
     * Makes a value safe to place inside a quoted JavaScript string literal. A null value becomes
     * the four-letter text null through String.valueOf. Backslashes and both quote kinds are
     * backslash-escaped, and angle brackets become hex escapes so markup text cannot form tags
     * around the script. For example, a'b<c becomes a\'b\x3cc. The builder is sized with sixteen
     * characters of slack for the extra escape characters.
     */
    private static String escapeJs(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '<': sb.append("\\x3c"); break;
                case '>': sb.append("\\x3e"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * Pushes the buffered data of the non-direct path into the renderer. The base URL goes first
     * so that links added afterwards resolve against the forum page. Logging, posting, search and
     * Unknown pages receive only the base URL and common data, because the switch has no case for
     * them.
     */
    public void show() {
        executeJSCode(mWebView, "setBaseUrl('" + escapeJs(mUrl) + "');");

        StringBuilder sb_run = new StringBuilder();

        if (mCommonData!=null){
            // Missing common parts are sent as empty strings, whereas the other fields in this
            // method would reach escapeJs and show up as the text null.
            String userMenu = mCommonData.userMenu==null?"":mCommonData.userMenu;
            String navBar = mCommonData.navBar==null?"":mCommonData.navBar;
            String searchBtn = mCommonData.searchBtn==null?"":mCommonData.searchBtn;

            sb_run.append("setCommonData('").append(escapeJs(userMenu))
                    .append("', '").append(escapeJs(navBar))
                    .append("', '").append(escapeJs(searchBtn))
                    .append("');");

            executeJSCode(mWebView, sb_run.toString());
        }

        switch (mPageType) {
            case ForumPageType_Category:
                if (mCategoryList!=null){
                    for (ForumCategoryData category:mCategoryList){
                        // Each category is sent immediately before its own forums, the same order
                        // in which insertNewForum filled them, so every forum follows its
                        // category.
                        executeJSCode(mWebView, "addCategory('"+escapeJs(category.title)+"');");
                        if (category.forums!=null){
                            for (ForumData forum:category.forums){
                                sb_run = new StringBuilder();
                                sb_run.append("addForum('").append(escapeJs(forum.title))
                                        .append("', '").append(escapeJs(forum.link))
                                        .append("', '").append(escapeJs(forum.icon))
                                        .append("', '").append(escapeJs(forum.todayNum))
                                        .append("');");
                                executeJSCode(mWebView, sb_run.toString());
                            }
                        }
                    }
                    // Records this URL as a forum index page in the prediction provider, but only
                    // when a category list was buffered.
                    mPreUrlsProvider.addForumIndexPage(mUrl);
                }
                break;
            case ForumPageType_ArticleList:
                if (mArticleListData!=null) {
                    sb_run = new StringBuilder();
                    // The paging and new-thread strings go first, before the subforums and the
                    // stick and normal threads.
                    sb_run.append("setArticleListCommonData('").append(escapeJs(mArticleListData.paging))
                            .append("', '").append(escapeJs(mArticleListData.newThread))
                            .append("');");
                    executeJSCode(mWebView, sb_run.toString());

                    if (mArticleListData.subforumList!=null){
                        for (ForumData forum:mArticleListData.subforumList){
                            sb_run = new StringBuilder();
                            sb_run.append("addSubforum('").append(escapeJs(forum.title))
                                    .append("', '").append(escapeJs(forum.link))
                                    .append("', '").append(escapeJs(forum.todayNum))
                                    .append("');");
                            executeJSCode(mWebView, sb_run.toString());
                        }
                    }

                    if (mArticleListData.stickArticleList!=null){
                        for (ArticleData article:mArticleListData.stickArticleList){
                            sb_run = new StringBuilder();
                            sb_run.append("addStickThread('").append(escapeJs(article.title))
                                    .append("', '").append(escapeJs(article.link))
                                    .append("', '").append(escapeJs(article.icon))
                                    .append("', '").append(escapeJs(article.author))
                                    .append("', '").append(escapeJs(article.nums))
                                    .append("', '").append(escapeJs(article.lastpost))
                                    .append("');");
                            executeJSCode(mWebView, sb_run.toString());
                        }
                    }

                    if (mArticleListData.normalArticleList!=null){
                        for (ArticleData article:mArticleListData.normalArticleList){
                            sb_run = new StringBuilder();
                            sb_run.append("addNormalThread('").append(escapeJs(article.title))
                                    .append("', '").append(escapeJs(article.link))
                                    .append("', '").append(escapeJs(article.icon))
                                    .append("', '").append(escapeJs(article.author))
                                    .append("', '").append(escapeJs(article.nums))
                                    .append("', '").append(escapeJs(article.lastpost))
                                    .append("');");
                            executeJSCode(mWebView, sb_run.toString());
                        }
                    }
                }
                break;
            case ForumPageType_ArticleDetail:
                // Posts are sent only when a post list exists; paging and reply data alone are
                // never pushed.
                if (mArticleDetailData!=null&&mArticleDetailData.posts!=null){
                    sb_run = new StringBuilder();
                    sb_run.append("setArticleDetailCommonData('").append(escapeJs(mArticleDetailData.paging))
                            .append("', '").append(escapeJs(mArticleDetailData.replyBtn))
                            .append("');");
                    executeJSCode(mWebView, sb_run.toString());

                    for (PostData post:mArticleDetailData.posts){
                        sb_run = new StringBuilder();
                        sb_run.append("addPost('").append(escapeJs(post.content))
                                .append("', '").append(escapeJs(post.authorID))
                                .append("', '").append(escapeJs(post.authorIcon))
                                .append("', '").append(escapeJs(post.authorIconOnError))
                                .append("', '").append(escapeJs(post.authorTitle))
                                .append("', '").append(escapeJs(post.floor))
                                .append("', '").append(escapeJs(post.postTime))
                                .append("', '").append(escapeJs(post.fastReply))
                                .append("');");
                        executeJSCode(mWebView, sb_run.toString());
                    }
                }
                break;
        }
    }

    /**
     * Enters forum mode by loading the URL in a hidden background view whose callbacks feed the
     * main view. If the utility cannot create a background view, the method returns and nothing
     * changes. The clients and the JS interface are installed only once, at creation, and are
     * reused for later calls.
     */
    public void enterForumModeDirectly(String url) {
        if (mBackgroundView==null){
            mBackgroundView = QuaraRenWebViewUtils.createBackgroundWebView(mWebView);

            if (mBackgroundView==null)
                return;

            mBackgroundView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Records the URL as soon as loading starts, so a redirect target replaces the
                    // URL that was requested.
                    mUrl = url;
                    mWebView.getListener().onPageStarted(view, url);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs detection on the background view after each load. In direct mode the
                    // result arrives in onPageTypeDetected, which then calls beginTransform.
                    detectForum((QuaraRenWebViewBase) view);
                    mTitle = view.getTitle();
                    mUrl = url;
                    mWebView.getListener().updateTitle();
                    // Resets the renderer's base URL to the URL that actually finished loading, so
                    // relative links resolve against it.
                    executeJSCode(mWebView, "setBaseUrl('" + escapeJs(url) + "');");
                }

                @Override
                public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                    mTitle = view.getTitle();
                    // History is updated only when the listener reports the view as visible.
                    if (mWebView.getListener().isViewVisible(view)) {
                        mWebView.getListener().updateHistory(url);
                    }
                }
            });

            mBackgroundView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    mTitle = title;
                    mWebView.getListener().updateTitle();
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // The progress of the hidden load is shown on the main view, since the
                    // background view is never on screen.
                    mWebView.updateProgress(newProgress, "");
                }
            });

            // Registers the same interface name in the hidden view, so scripts running in either
            // view reach this controller.
            mBackgroundView.addJavascriptInterface(new ForumJSInterface(), "forum");
        }

        // Repointed on every call, because checkForumAvailable may have pointed the detector at
        // the main view in the meantime.
        mForumTypeDetector.resetWebView(mBackgroundView);

        // Set before loadUrl so the detection and reports from this load take the direct path.
        mEnterDirectly = true;

        mBackgroundView.loadUrl(url);

        // Provisional value; onPageStarted and onPageFinished overwrite it with the URLs the
        // background view reports.
        mUrl = url;
    }

    /**
     * Accepted only on category pages. In direct mode the category is forwarded at once; otherwise
     * it is appended to the end of the buffered list, creating the list on first use.
     */
    public void insertNewCategory(String title) {
        if (mPageType == ForumPageType.ForumPageType_Category) {
            if (mEnterDirectly) {
                executeJSCode(mWebView, "addCategory('"+escapeJs(title)+"');");
            } else {
                if (mCategoryList==null){
                    mCategoryList = new ArrayList<ForumCategoryData>();
                }

                ForumCategoryData category = new ForumCategoryData();
                category.title = title;
                mCategoryList.add(category);
            }
        }
    }

    /**
     * In buffered mode a forum is attached to the most recently added category. For example,
     * category A, forum x, category B, forum y gives A with [x] and B with [y]. A forum reported
     * before any category is dropped.
     */
    public void insertNewForum(String title, String link, String icon, String todayNum) {
        if (mPageType == ForumPageType.ForumPageType_Category) {
            if (mEnterDirectly) {
                StringBuilder sb_run = new StringBuilder();
                sb_run.append("addForum('").append(escapeJs(title))
                        .append("', '").append(escapeJs(link))
                        .append("', '").append(escapeJs(icon))
                        .append("', '").append(escapeJs(todayNum))
                        .append("');");
                executeJSCode(mWebView, sb_run.toString());
            } else {
                if (mCategoryList!=null && !mCategoryList.isEmpty()){
                    ForumData forum = new ForumData();
                    forum.title = title;
                    forum.link = link;
                    forum.icon = icon;
                    forum.todayNum = todayNum;

                    ForumCategoryData currentCategory = mCategoryList.get(mCategoryList.size()-1);
                    if (currentCategory.forums==null){
                        currentCategory.forums = new ArrayList<ForumData>();
                    }
                    currentCategory.forums.add(forum);
                }
            }
        }
    }

    /**
     * Paging and new-thread text are trimmed and stripped of newlines before either path. In
     * buffered mode a later call overwrites the earlier values, and a null argument throws a
     * NullPointerException at trim.
     */
    public void addArticleListCommonData(String paging, String newThread) {
        if (mPageType == ForumPageType.ForumPageType_ArticleList) {
            paging = paging.trim().replaceAll("\n", "");

            newThread = newThread.trim().replaceAll("\n", "");

            if (mEnterDirectly) {
                StringBuilder sb_run = new StringBuilder();

                sb_run.append("setArticleListCommonData('").append(escapeJs(paging))
                        .append("', '").append(escapeJs(newThread))
                        .append("');");
                executeJSCode(mWebView, sb_run.toString());
            } else {
                if (mArticleListData==null){
                    mArticleListData = new ArticleListData();
                }
                mArticleListData.paging = paging;
                mArticleListData.newThread = newThread;
            }
        }
    }

    /**
     * Title and link are only trimmed, while the count also loses its newlines. Buffered subforums
     * accumulate in report order.
     */
    public void addSubforum(String title, String link, String num) {
        if (mPageType == ForumPageType.ForumPageType_ArticleList) {
            if (mEnterDirectly) {
                StringBuilder sb_run = new StringBuilder();
                sb_run.append("addSubforum('").append(escapeJs(title.trim()))
                        .append("', '").append(escapeJs(link.trim()))
                        .append("', '").append(escapeJs(num.trim().replaceAll("\n", "")))
                        .append("');");
                executeJSCode(mWebView, sb_run.toString());
            } else {
                if (mArticleListData==null){
                    mArticleListData = new ArticleListData();
                }

                if (mArticleListData.subforumList==null){
                    mArticleListData.subforumList = new ArrayList<ForumData>();
                }

                ForumData forum = new ForumData();
                forum.title = title.trim();
                forum.link = link.trim();
                forum.todayNum = num.trim().replaceAll("\n", "");
                mArticleListData.subforumList.add(forum);
            }
        }
    }

    /**
     * Title, link and icon are trimmed. Author, count and last-post text are also stripped of
     * newlines. Buffered stick threads keep their report order and are sent before the normal
     * threads in show.
     */
    public void addNewStickThread(String title, String link, String icon, String author, String nums, String lastpost) {
        if (mPageType == ForumPageType.ForumPageType_ArticleList) {
            if (mEnterDirectly) {
                StringBuilder sb_run = new StringBuilder();
                sb_run.append("addStickThread('").append(escapeJs(title.trim()))
                        .append("', '").append(escapeJs(link.trim()))
                        .append("', '").append(escapeJs(icon.trim()))
                        .append("', '").append(escapeJs(author.trim().replaceAll("\n", "")))
                        .append("', '").append(escapeJs(nums.trim().replaceAll("\n", "")))
                        .append("', '").append(escapeJs(lastpost.trim().replaceAll("\n", "")))
                        .append("');");
                executeJSCode(mWebView, sb_run.toString());
            } else {
                if (mArticleListData==null){
                    mArticleListData = new ArticleListData();
                }

                if (mArticleListData.stickArticleList==null){
                    mArticleListData.stickArticleList = new ArrayList<ArticleData>();
                }

                ArticleData article = new ArticleData();
                article.title = title.trim();
                article.link = link.trim();
                article.icon = icon.trim();
                article.author = author.trim().replaceAll("\n", "");
                article.nums = nums.trim().replaceAll("\n", "");
                article.lastpost = lastpost.trim().replaceAll("\n", "");
                mArticleListData.stickArticleList.add(article);
            }
        }
    }

    /**
     * Same fields as a stick thread, but they go to the normal-thread list or to addNormalThread
     * in the renderer.
     */
    public void addNewNormalThread(String title, String link, String icon, String author, String nums, String lastpost) {
        if (mPageType == ForumPageType.ForumPageType_ArticleList) {
            if (mEnterDirectly) {
                StringBuilder sb_run = new StringBuilder();
                sb_run.append("addNormalThread('").append(escapeJs(title.trim()))
                        .append("', '").append(escapeJs(link.trim()))
                        .append("', '").append(escapeJs(icon.trim()))
                        .append("', '").append(escapeJs(author.replaceAll("\n", "")))
                        .append("', '").append(escapeJs(nums.replaceAll("\n", "")))
                        .append("', '").append(escapeJs(lastpost.replaceAll("\n", "")))
                        .append("');");
                executeJSCode(mWebView, sb_run.toString());
            } else {
                if (mArticleListData==null){
                    mArticleListData = new ArticleListData();
                }

                if (mArticleListData.normalArticleList==null){
                    mArticleListData.normalArticleList = new ArrayList<ArticleData>();
                }

                ArticleData article = new ArticleData();
                article.title = title.trim();
                article.link = link.trim();
                article.icon = icon.trim();
                article.author = author.trim().replaceAll("\n", "");
                article.nums = nums.trim().replaceAll("\n", "");
                article.lastpost = lastpost.trim().replaceAll("\n", "");
                mArticleListData.normalArticleList.add(article);
            }
        }
    }

    /**
     * Paging and reply-button text are cleaned the same way as the article-list common data. In
     * buffered mode each call overwrites the previous values.
     */
    public void setArticleDetailCommonData(String paging, String replyBtn) {
        if (mPageType == ForumPageType.ForumPageType_ArticleDetail) {
            paging = paging.trim().replaceAll("\n", "");

            replyBtn = replyBtn.trim().replaceAll("\n", "");

            if (mEnterDirectly) {
                StringBuilder sb_run = new StringBuilder();

                sb_run.append("setArticleDetailCommonData('").append(escapeJs(paging))
                        .append("', '").append(escapeJs(replyBtn))
                        .append("');");
                executeJSCode(mWebView, sb_run.toString());
            } else {
                if (mArticleDetailData==null){
                    mArticleDetailData = new ArticleDetailData();
                }
                mArticleDetailData.paging = paging;
                mArticleDetailData.replyBtn = replyBtn;
            }
        }
    }

    /**
     * Accepted whatever mPageType is. Single quotes in the content and in the icon error text are
     * turned into double quotes before escaping. For example, content It's, a newline, then ok
     * becomes It"s ok after trimming and newline removal, and It\"s ok after escapeJs. The author
     * icon is passed through unchanged.
     */
    public void addPost(String content, String authorID, String authorIcon, String authorIconOnError, String authorTitle, String floor, String postTime, String fastReply) {
        content = content.trim().replaceAll("\n", "");
        content = content.replaceAll("'", "\"");

        authorID = authorID.trim().replaceAll("\n", "");

        authorIconOnError = authorIconOnError.replaceAll("'", "\"");

        authorTitle = authorTitle.trim().replaceAll("\n", "");

        floor = floor.trim().replaceAll("\n", "");

        postTime = postTime.trim().replaceAll("\n", "");

        fastReply = fastReply.trim().replaceAll("\n", "");

        if (mEnterDirectly) {
            StringBuilder sb_run = new StringBuilder();
            sb_run.append("addPost('").append(escapeJs(content))
                    .append("', '").append(escapeJs(authorID))
                    .append("', '").append(escapeJs(authorIcon))
                    .append("', '").append(escapeJs(authorIconOnError))
                    .append("', '").append(escapeJs(authorTitle))
                    .append("', '").append(escapeJs(floor))
                    .append("', '").append(escapeJs(postTime))
                    .append("', '").append(escapeJs(fastReply))
                    .append("');");
            executeJSCode(mWebView, sb_run.toString());
        } else {
            if (mArticleDetailData==null){
                mArticleDetailData = new ArticleDetailData();
            }

            if (mArticleDetailData.posts==null){
                mArticleDetailData.posts = new ArrayList<PostData>();
            }

            PostData post = new PostData();
            post.content = content;
            post.authorID = authorID;
            post.authorIcon = authorIcon;
            post.authorIconOnError = authorIconOnError;
            post.authorTitle = authorTitle;
            post.floor = floor;
            post.postTime = postTime;
            post.fastReply = fastReply;
            mArticleDetailData.posts.add(post);
        }
    }

    /**
     * Forwarded in both modes; the renderer is asked to show its fast-post form.
     */
    public void showFastPost() {
        executeJSCode(mWebView, "showFastPost()");
    }

    /**
     * An empty or null message switches the renderer to its plain login view instead of setting a
     * message.
     */
    public void setLoginMessage(String newMsg){
        if (TextUtils.isEmpty(newMsg)) {
            executeJSCode(mWebView, "showLogging('')");
        } else {
            executeJSCode(mWebView, "setLoginMessage('"+escapeJs(newMsg)+"');"); // 转义JavaScript字符串里的特殊字符
        }
    }

    /**
     * A null subject or content is sent as a JavaScript null rather than quoted text. For example,
     * ("ok", null, "hi") produces showPosting('ok',null,'hi');. The result message is always
     * quoted, so a null one arrives as the text null.
     */
    public void showPosting(String resultMessage, String subject, String content){
        StringBuilder sb_run = new StringBuilder();
        sb_run.append("showPosting('").append(escapeJs(resultMessage)).append("',");

        if (subject==null) {
            sb_run.append("null,");
        } else {
            sb_run.append("'").append(escapeJs(subject)).append("', ");
        }

        if (content==null) {
            sb_run.append("null);");
        } else {
            sb_run.append("'").append(escapeJs(content)).append("');");
        }

        executeJSCode(mWebView, sb_run.toString());
    }

    /**
     * Without an alert message, the login view is shown with an empty message.
     */
    public void showLoginBeforePosting(String alertMessage){
        if (TextUtils.isEmpty(alertMessage)) {
            executeJSCode(mWebView, "showLogging('')");
        } else {
            executeJSCode(mWebView, "showLogging('" + escapeJs(alertMessage) + "')");
        }
    }

    /**
     * Only the first common data after each detection is buffered in non-direct mode; later calls
     * leave the existing value in place. Each call then reports the page as finished on the UI
     * thread, which stops the loading indicator.
     */
    public void setCommonData(String userMenu, String navBar, String searchBtn){
        if (mEnterDirectly){
            StringBuilder sb_run = new StringBuilder();
            sb_run.append("setCommonData('").append(escapeJs(userMenu.trim().replaceAll("\n", "")))
                    .append("', '").append(escapeJs(navBar.trim().replaceAll("\n", "")))
                    .append("', '").append(escapeJs(searchBtn))
                    .append("');");
            executeJSCode(mWebView, sb_run.toString());
        } else {
            if (mCommonData==null){
                mCommonData = new CommonData();
                mCommonData.userMenu = userMenu.trim().replaceAll("\n", "");
                mCommonData.navBar = navBar.trim().replaceAll("\n", "");
                mCommonData.searchBtn = searchBtn;
            }
        }

        ((Activity)mWebView.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.getListener().onPageFinished(mWebView, getUrl());
            }
        });
    }

    /**
     * Only meaningful in direct mode; in buffered mode the call does nothing.
     */
    public void showFastLogin(){
        if (mEnterDirectly) {
            executeJSCode(mWebView, "showFastLogin();");
        }
    }

    public void showSearchForm(){
        if (mEnterDirectly) {
            executeJSCode(mWebView, "showSearchForm();");
        }
    }

    /**
     * Both strings are trimmed and stripped of newlines; nothing happens outside direct mode, so
     * search results are never buffered.
     */
    public void showSearchResultStringAndPaging(String searchResult, String paging){
        if (mEnterDirectly) {
            StringBuilder sb_run = new StringBuilder();
            sb_run.append("showSearchResultString('").append(escapeJs(searchResult.trim().replaceAll("\n", "")))
                    .append("', '").append(escapeJs(paging.trim().replaceAll("\n", "")))
                    .append("');");
            executeJSCode(mWebView, sb_run.toString());
        }
    }

    /**
     * The title and link are trimmed, while author, count and last post only lose their newlines.
     * The result is forwarded only in direct mode.
     */
    public void addOneSearchResult(String title, String link, String author, String nums, String lastPost){
        if (mEnterDirectly) {
            StringBuilder sb_run = new StringBuilder();
            sb_run.append("addOneSearchResult('").append(escapeJs(title.trim()))
                    .append("', '").append(escapeJs(link.trim()))
                    .append("', '").append(escapeJs(author.replaceAll("\n", "")))
                    .append("', '").append(escapeJs(nums.replaceAll("\n", "")))
                    .append("', '").append(escapeJs(lastPost.replaceAll("\n", "")))
                    .append("');");
            executeJSCode(mWebView, sb_run.toString());
        }
    }


    /**
     * In buffered mode this is the signal that all data is collected and the main view can show
     * the forum page; in direct mode the items have already been forwarded one by one.
     */
    public void onAllDataReady() {
        if (!mEnterDirectly)
            mWebView.showForumPage();
    }

    /**
     * Object exposed to page scripts as "forum". Every method does its work through runOnUiThread,
     * and the actions that need the page fall back to an error log when the detector has no data
     * shell.
     */
    private class ForumJSInterface {
        public void onForumNavigate(String href) {
            try {
                URI forumUri = new URI(href);
                // Relative links and asset-page links are resolved against mUrl. For example, a
                // base ending in /forum/index.php with the href thread.php?id=5 yields the same
                // base ending in /forum/thread.php?id=5.
                if (!forumUri.isAbsolute() || href.startsWith("file:///android_asset")) {
                    URI baseUri = new URI(mUrl);
                    forumUri = baseUri.resolve(forumUri);
                }

                final String url = forumUri.toString();
                ((Activity)mWebView.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the listener's preNavigation returns true, it has taken over the
                        // navigation; otherwise the URL is loaded in the chosen target with mode
                        // value 3.
                        if (!mWebView.getListener().preNavigation(url)) {
                            mWebView.getNavigationTarget(url, false).loadUrlInSpecialMode(url, 3);
                        }
                    }
                });
            } catch (URISyntaxException e) {
                // A malformed href or base URL only prints the stack trace, and no navigation
                // takes place.
                e.printStackTrace();
            }
        }

        public void doLogging(final String userName, final String password) {
            ((Activity)mWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ForumDataDetectorShell dataDetectorShell = mForumTypeDetector.getForumDataDetectorShell();
                    if (dataDetectorShell==null) {
                        Log.e(LOG_TAG, "cannot doLogging, no forum detected");
                        return;
                    }

                    // The page type picks the login action: a plain login, a login followed by
                    // posting, or a login followed by search. Other page types ignore the call.
                    if (mPageType==ForumPageType.ForumPageType_Logging) {
                        // 在登录页
                        dataDetectorShell.doLogging(userName, password);

                    } else if(mPageType==ForumPageType.ForumPageType_Posting) {
                        // 在发帖页，登录后再发帖
                        dataDetectorShell.doLoginBeforePosting(userName, password);

                    } else if(mPageType==ForumPageType.ForumPageType_Search) {
                        dataDetectorShell.doLoginBeforeSearch(userName, password);
                    }
                }
            });
        }

        public void doPosting(final String subject, final String content) {
            ((Activity)mWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Empty or whitespace-only content shows an alert and is never posted; the
                    // subject may be empty.
                    if (TextUtils.isEmpty(content.trim())) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mWebView.getContext())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(R.string.forum_post_empty)
                                .setPositiveButton(R.string.save, null)
                                .create();
                        alertDialog.show();
                    } else {
                        ForumDataDetectorShell dataDetectorShell = mForumTypeDetector.getForumDataDetectorShell();
                        if (dataDetectorShell==null) {
                            Log.e(LOG_TAG, "cannot doPosting, no forum detected");
                        } else {
                            dataDetectorShell.doPosting(subject, content);
                        }
                    }
                }
            });
        }

        public void doFastPosting(final String content) {
            ((Activity)mWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same empty-content check as doPosting; only the content is sent for a fast
                    // post.
                    if (TextUtils.isEmpty(content.trim())) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mWebView.getContext())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage(R.string.forum_post_empty)
                                .setPositiveButton(R.string.save, null)
                                .create();
                        alertDialog.show();
                    } else {
                        ForumDataDetectorShell dataDetectorShell = mForumTypeDetector.getForumDataDetectorShell();
                        if (dataDetectorShell==null) {
                            Log.e(LOG_TAG, "cannot doFastPosting, no forum detected");
                        } else {
                            dataDetectorShell.doFastPosting(content);
                        }
                    }
                }
            });
        }

        public void doFastLogin(final String userName, final String password) {
            ((Activity)mWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Works on any page type that has a data shell, unlike doLogging, which
                    // depends on mPageType.
                    ForumDataDetectorShell dataDetectorShell = mForumTypeDetector.getForumDataDetectorShell();
                    if (dataDetectorShell==null) {
                        Log.e(LOG_TAG, "cannot doFastLogin, no forum detected");
                    } else {
                        dataDetectorShell.doQuickLogin(userName, password);
                    }
                }
            });
        }

        /**
         * Opens the feedback screen and passes the current mUrl under the extra key "url".
         */
        public void showFeedback(){
            ((Activity)mWebView.getContext()).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Intent intent_feedback = new Intent().setClass(
                            mWebView.getContext(), BrowserFeedBackActivity.class);

                    intent_feedback.putExtra("url", mUrl);
                    ((Activity)mWebView.getContext()).startActivity(intent_feedback);
                }
            });
        }

        /**
         * Hands the keyword to the data shell, which performs the search on the forum page.
         */
        public void doSearch(final String keyword){
            ((Activity)mWebView.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ForumDataDetectorShell dataDetectorShell = mForumTypeDetector.getForumDataDetectorShell();
                    if (dataDetectorShell==null) {
                        Log.e(LOG_TAG, "cannot doFastLogin, no forum detected");
                    } else {
                        dataDetectorShell.doSearch(keyword);
                    }
                }
            });
        }
    }

    /**
     * Forum mode data is available exactly when the detector currently holds a forum rule.
     */
    public boolean isForumModeDataAvailable() {
        return !(mForumTypeDetector.getForumRule()==null);
    }

    /**
     * The holder classes below buffer a page's data on the non-direct path; the reporting methods
     * fill them and show reads them.
     */
    private class ForumCategoryData {
        String title;
        ArrayList<ForumData> forums;
    }

    private class ForumData {
        String title;
        String icon;
        String todayNum;
        String link;
    }

    private class ArticleListData {
        String paging;
        String newThread;
        ArrayList<ForumData> subforumList;
        ArrayList<ArticleData> stickArticleList;
        ArrayList<ArticleData> normalArticleList;
    }

    private class ArticleData {
        String title;
        String link;
        String icon;
        String author;
        String nums;
        String lastpost;
    }

    private class ArticleDetailData {
        String paging;
        String replyBtn;
        ArrayList<PostData> posts;
    }

    private class PostData {
        String content;
        String authorID;
        String authorIcon;
        String authorIconOnError;
        String authorTitle;
        String postTime;
        String floor;
        String fastReply;
    }

    private class CommonData {
        String userMenu;
        String navBar;
        String searchBtn;
    }

    /**
     * Created on the first buffered category and later emptied, but never nulled, by detectForum.
     */
    private ArrayList<ForumCategoryData> mCategoryList;

    /**
     * Created on the first article-list report. detectForum empties its thread lists but keeps
     * paging, new-thread text and subforums, so subforums from earlier pages are still present.
     */
    private ArticleListData mArticleListData;

    /**
     * Created on the first detail report. detectForum empties only its posts, so paging and reply
     * text remain until they are overwritten.
     */
    private ArticleDetailData mArticleDetailData;

    /**
     * Null until setCommonData buffers the first common data after a detection; show sends it only
     * when it is set.
     */
    private CommonData mCommonData;
}
