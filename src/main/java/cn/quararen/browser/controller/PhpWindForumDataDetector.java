/*
 * Recognises phpwind forum pages and reshapes the HTML fragments they yield before passing them to
 * ForumController. detectPageType asks the page script for the body id. onParamDetected handles
 * that bodyid parameter, classifying the page by URL file name when the id is empty and reporting
 * Unknown otherwise. The data setters strip user menus and paging areas down to bare anchor
 * elements, and detectPostingData runs the phpwind script with the posting rule's XPaths.
 */
package cn.quararen.browser.controller;

import android.text.TextUtils;

import cn.quararen.browser.model.ForumRuleProvider;
import cn.quararen.browser.ui.QuaraRenWebViewBase;
import cn.quararen.browser.util.JavaScriptUtils;

public class PhpWindForumDataDetector extends ForumDataDetector {

    public PhpWindForumDataDetector(int rotatedIndex, ForumController controller, QuaraRenWebViewBase webView) {
        super(rotatedIndex, controller, webView);
    }

    @Override
    public void detectPageType() {
        detectBodyId();
    }

    private void detectBodyId() {
        // Requests the body's id attribute under the name bodyid, which is the key onParamDetected
        // checks.
        JavaScriptUtils.callJSFunctionFromAsset(mWebView,
                "js/forum_common.js",
                "detectBodyAttr",
                new String[] {"id", "bodyid"});
    }

    @Override
    public void onParamDetected(String key, String value) {
        // Other keys are ignored. An empty body id leads to classification from the URL; any
        // non-empty id yields Unknown.
        if (key.equalsIgnoreCase("bodyid")) {
            if (TextUtils.isEmpty(value)) {
                onPageTypeDetected(getPageTypeFromUrl());
            } else {
                onPageTypeDetected(ForumController.ForumPageType.ForumPageType_Unknown);
            }
        }
    }

    @Override
    public void setCommonData(String userMenu, String visitArea, String gotoForumText) {
        // Keeps only the second link of the user menu. Splitting on "<a " puts the text before the
        // first link at index 0, so index 2 is the second link, cut after its "/a>". With fewer
        // than two links the result is an empty string.
        StringBuilder newMenu = new StringBuilder();
        String[] links = userMenu.split("<a ");
        if (links.length > 2) {
            int ind = links[2].indexOf("/a>");
            String link = links[2].substring(0, ind + 3);
            newMenu.append("<a ").append(link);
        }
        mController.setCommonData(newMenu.toString(), visitArea, gotoForumText);
    }

    @Override
    public void setArticleDetailCommonData(String pageEntryArea, String pageUtils) {
        mController.setArticleDetailCommonData(processPaging(pageEntryArea), pageUtils);
    }

    @Override
    public void addArticleListCommonData(String pageArea, String adsArea) {
        mController.addArticleListCommonData(processPaging(pageArea), adsArea);
    }

    /**
     * Rebuilds a paging area from its links alone. Example: "Pages: <a href=1>1</a> | <a
     * href=2>2</a>" splits into "Pages: ", "href=1>1</a> | " and "href=2>2</a>". Each piece after
     * the first is cut after its last </a>, or after /> if it has none, giving "<a href=1>1</a><a
     * href=2>2</a>". Pieces with neither end marker are dropped.
     */
    private String processPaging(String pageArea) {
        StringBuilder sb = new StringBuilder();
        String[] links = pageArea.split("<a ");
        for (int i = 1; i < links.length; i ++) {
            int en = links[i].lastIndexOf("</a>");
            if (en != -1) {
                en += 4;
            } else {
                en = links[i].lastIndexOf("/>");
                if (en != -1) {
                    en += 2;
                } else {
                    continue;
                }
            }
            sb.append("<a ").append(links[i].substring(0, en));
        }
        return sb.toString();
    }

    @Override
    public void detectPostingData(ForumRuleProvider.ForumPostingRule rule) {
        // Stores the rule in mForumPostingRule and passes its five XPaths to
        // detectPostingDataPhpWind in the order listed.
        mForumPostingRule = rule;
        String[] scriptFiles = new String[] { "js/phpwind.js",
                                             "js/forum_common.js",
                                             "js/xpath.js"   };
        String[] paras = new String[] {
                mForumPostingRule.resultMsgXPath,
                mForumPostingRule.subjectXPath,
                mForumPostingRule.contentXPath,
                mForumPostingRule.errorAlertXPath,
                mForumPostingRule.loginFormXPath,
        };
        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView,
                scriptFiles,
                "detectPostingDataPhpWind",
                JavaScriptUtils.buildParameterString(paras));
    }

    /**
     * A URL with no file name returns Unknown, while an empty name, index.php, home.php or
     * index-htm* counts as the category page. Static-style names map too: thread-htm-fid-12.html
     * gives ArticleList and read-htm-tid-5.html gives ArticleDetail.
     */
    private ForumController.ForumPageType getPageTypeFromUrl() {
        String file = getUrlFileName();
        if (file == null) {
            return ForumController.ForumPageType.ForumPageType_Unknown;
        }
        if (TextUtils.isEmpty(file)
                || file.equals("index.php")
                || file.equals("home.php")
                || file.matches("index-htm.*")) {
            return ForumController.ForumPageType.ForumPageType_Category;
        } else if (file.equals("thread.php")
                || file.matches("thread-htm-fid-.*.html")) {
            return ForumController.ForumPageType.ForumPageType_ArticleList;
        } else if (file.equals("read.php")
                || file.matches("read-htm-tid-.*.html")){
            return ForumController.ForumPageType.ForumPageType_ArticleDetail;
        } else if (file.equals("login.php")) {
            return ForumController.ForumPageType.ForumPageType_Logging;
        } else if (file.equals("post.php")
                || file.equals("gsdgersgf.php")
                || file.matches("post-htm-fid-.*.html")) {
            return ForumController.ForumPageType.ForumPageType_Posting;
        } else {
            return ForumController.ForumPageType.ForumPageType_Unknown;
        }
    }
}
