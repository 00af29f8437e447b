/*
 * Base class for forum-specific detectors that scrape pages and fill in forms inside a WebView.
 * Each operation loads the two bundled script assets and calls a named JavaScript function with
 * XPath strings taken from a rule object. The static factory picks a concrete subclass from an
 * integer identity, and subclasses supply detectPageType and report its result through
 * onPageTypeDetected. Several detect methods store their rule in a field that a later action
 * method reads, so the matching detect call has to run first. The setter methods pass scraped page
 * content straight on to the controller.
 */
package cn.quararen.browser.controller;

import cn.quararen.browser.R;
import cn.quararen.browser.model.ForumRuleProvider;
import cn.quararen.browser.ui.QuaraRenWebViewBase;
import cn.quararen.browser.util.JavaScriptUtils;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class ForumDataDetector {
    /**
     * Holds null until a subclass reports a type through onPageTypeDetected, after which
     * getPageType returns the last reported value.
     */
    protected ForumController.ForumPageType mForumPageType;
    /**
     * The value createInstance switched on to choose this subclass.
     */
    protected int mForumIdentity;
    protected QuaraRenWebViewBase mWebView;
    protected ForumController mController;
    /**
     * The five rule fields below start as null and are filled only by detectCommonData,
     * detectArticleDetailData, detectShowMsg, detectPostingData and detectSearchData; the action
     * methods read their XPaths from them.
     */
    protected ForumRuleProvider.ForumCommonRule mForumCommonRule;
    protected ForumRuleProvider.ForumArticleDetailRule mForumArticleDetailRule;
    protected ForumRuleProvider.ForumLoggingRule mForumLoggingRule;
    protected ForumRuleProvider.ForumPostingRule mForumPostingRule;
    protected ForumRuleProvider.ForumSearchRule mForumSearchRule;
    /**
     * Set to true only by onFastLoginDetected and never cleared in this class, so once fast login
     * is seen it stays reported for this detector instance.
     */
    private boolean mIsFastLoginSupported;
    
    protected ForumDataDetector(int identity, ForumController controller,
            QuaraRenWebViewBase webView) {
        mForumIdentity = identity;
        mWebView = webView;
        mController = controller;
    }
    
    /**
     * Returns null for any identity outside 0 to 6, so callers must handle a missing detector.
     */
    public static ForumDataDetector createInstance(int identity, 
            ForumController controller, QuaraRenWebViewBase webView) {
        ForumDataDetector retDetector = null;
        
        // Each identity value selects the detector for one forum engine version.
        switch(identity) {
            case 0:
                retDetector = new Discuz7xForumDataDetector(
                        identity, controller, webView);
                break;
            case 1:
                retDetector = new Discuz6xForumDataDetector(
                        identity, controller, webView);
                break;
            case 2:
                retDetector = new DiscuzX15ForumDataDetector(
                        identity, controller, webView);
                break;
            case 3:
                retDetector = new PhpWind75Sp3ForumDataDetector(
                        identity, controller, webView);
                break;
            case 4:
                retDetector = new PhpWindForumDataDetector(
                        identity, controller, webView);
                break;
            case 5:
                retDetector = new PhpWind80ForumDataDetector(
                        identity, controller, webView);
                break;
            case 6:
                retDetector = new PhpWind73ForumDataDetector(
                        identity, controller, webView);
                break;
        }
        return retDetector;
    }
    
    protected String getUrl() {
        return mController.getUrl();
    }
    
    protected String getUrlFileName() {
        String strRet = null;
        URL urlRet;
        
        try {
            urlRet = new URL(getUrl());
        } catch (MalformedURLException e) {
            return strRet;
        }
        
        strRet = urlRet.getFile();
        
        // When the path has no slash, the whole file string is kept and only the query is cut
        // below.
        int iRetPos = strRet.lastIndexOf('/');
        
        if(iRetPos != -1) {
            strRet = strRet.substring(iRetPos + 1);
        }
        
        iRetPos = strRet.indexOf("?");
        if(iRetPos != -1) {
            strRet = strRet.substring(0, iRetPos);
        }

        return strRet;
    }
    
    public ForumController.ForumPageType getPageType() {
        return mForumPageType;
    }
    
    /**
     * The type is stored before the controller is notified, so getPageType already returns the new
     * value while the controller handles the notification.
     */
    protected final void onPageTypeDetected(ForumController.ForumPageType pageType) {
        mForumPageType = pageType;
        mController.onPageTypeDetected(pageType);
    }
    
    public abstract void detectPageType();
    
    /**
     * Sends two parameters: the first holds seven XPaths from rule, and the second holds five
     * XPaths from subRule, or an empty string when subRule is null. These two are combined with
     * buildStandardParameterString, unlike the other detect methods, which pass a single
     * buildParameterString result. The rule argument must not be null.
     */
    public void detectForumListData(ForumRuleProvider.ForumListRule rule, 
            ForumRuleProvider.ForumListRule subRule) {
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        String strParamContainer[] = {rule.categoryXPath, rule.categoryTitleXPath, 
                rule.forumXPath, rule.forumTitleXPath,
                rule.forumLinkXPath, rule.forumIconXPath, rule.forumTodayXPath};
        String arrParam[] = new String[2];
        
        arrParam[0] = JavaScriptUtils.buildParameterString(strParamContainer);
        if(subRule != null) {
            String strSubParamContainer[] = {subRule.forumXPath,
                    subRule.forumTitleXPath, subRule.forumLinkXPath,
                    subRule.forumIconXPath, subRule.forumTodayXPath};
            arrParam[1] = JavaScriptUtils.buildParameterString(strSubParamContainer);
        } else {
            arrParam[1] = "";
        }
        
        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, "detectForumList",
                JavaScriptUtils.buildStandardParameterString(arrParam));
    }
    
    public void detectArticleListData(ForumRuleProvider.ForumArticleListRule rule) {
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        // The values are passed by position, so reordering this array changes which value each
        // script parameter receives.
        String strArrParam[] = {rule.pagingXPath, rule.newThreadXPath, rule.stickThreadXPath, 
                rule.normalThreadXPath, rule.titleXPath, rule.linkXPath, rule.iconXPath, 
                rule.authorXPath, rule.numsXPath, rule.lastpostXPath, rule.subForumContainerXPath,
                rule.subForumXPath, rule.subForumTitleXPath, rule.subForumLinkXPath, 
                rule.subForumTodayNumXPath};
        
        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, "detectArticleList",
                JavaScriptUtils.buildParameterString(strArrParam));
    }
    
    public void detectArticleDetailData(ForumRuleProvider.ForumArticleDetailRule rule) {
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        // Kept so that doFastPostingImp can later find the fast-post form and text XPaths.
        mForumArticleDetailRule = rule;
        String strArrParam[] = {rule.pagingXPath, rule.replyXPath, rule.postXPath, rule.contentXPath,
                rule.authorIDXPath, rule.authorIconXPath, rule.authorTitleXPath, rule.floorNumXPath,
                rule.postTimeXPath, rule.fastReplyXPath, rule.fastPostForm, rule.fastPostText};
        
        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, "detectArticleDetail",
                JavaScriptUtils.buildParameterString(strArrParam));
    }
    
    /**
     * Empty hook that subclasses may override to receive key and value pairs.
     */
    public void onParamDetected(String key, String val) {
    }
    
    /**
     * Records support before asking the controller to show the fast-login UI, so
     * isFastLoginSupported is already true during that call.
     */
    public void onFastLoginDetected() {
        mIsFastLoginSupported = true;
        mController.showFastLogin();
    }
    
    public boolean isFastLoginSupported() {
        return mIsFastLoginSupported;
    }
    
    public void doFastPosting(String strContent) {
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        doFastPostingImp(strContent, arrJSFiles, "doFastPosting");
    }
    
    /**
     * Does nothing until detectArticleDetailData has stored a rule. The R.string.forum_post_info
     * text is appended after escaping, so that text goes into the script unescaped. The content
     * and the XPath bundle are passed as a two-element array rather than as one prebuilt parameter
     * string.
     */
    protected final void doFastPostingImp(String strContent, String arrJSFiles[], String strFuncName) {
        if(mForumArticleDetailRule != null) {
            String strMagicWord = mWebView.getContext().getString(R.string.forum_post_info);
            
            // Escape backslashes, quotes and line breaks so the content fits in a JS string literal.
            String strContentProcessed = escapeJSString(strContent);
            strContentProcessed += strMagicWord;
            
            String strXpathPara[] = {mForumArticleDetailRule.fastPostForm, 
                    mForumArticleDetailRule.fastPostText};
            
            String strArrParam[] = {strContentProcessed, 
                    JavaScriptUtils.buildParameterString(strXpathPara)};
            
            JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, strFuncName, strArrParam);
        }
    }
    
    public void detectCommonData(ForumRuleProvider.ForumCommonRule rule) {
        // Stored for doQuickLogin, which reads the fastLogin XPaths from it without a null check.
        mForumCommonRule = rule;
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        String strArrParam[] = {rule.userMenuXPath, rule.navBarXPath,
                rule.fastLoginForm, rule.searchBtnXPath};
        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, 
                "detectCommonData", JavaScriptUtils.buildParameterString(strArrParam));
    }
    
    public void detectShowMsg(ForumRuleProvider.ForumLoggingRule rule) {
        // Stored for doLoggingImp, which does nothing while this field is null.
        mForumLoggingRule = rule;
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        String strArrParam[] = {mForumLoggingRule.showMsgXPath};
        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, 
                "detectLoginShowMessage", JavaScriptUtils.buildParameterString(strArrParam));
    }
    
    public void setCommonData(String userContent, String navContent, String searchBtnContent) {
        mController.setCommonData(userContent, navContent, searchBtnContent);
    }
    
    public void setArticleDetailCommonData(String pagingContent, String replyContent) {
        mController.setArticleDetailCommonData(pagingContent, replyContent);
    }
    
    public void addArticleListCommonData(String pagingContent, String newThreadContent) {
        mController.addArticleListCommonData(pagingContent, newThreadContent);
    }
    
    public void doLogging(String strUserName, String strPassword) {
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        doLoggingImp(strUserName, strPassword, arrJSFiles, "doLogging");
    }
    
    protected void doLoggingImp(String strUserName, String strPassword, 
            String arrJSFiles[], String functionName) {
        // The two escaped credentials come first, followed by the form, account and password
        // XPaths bundled as the third parameter.
        if(mForumLoggingRule != null) {
            String xpathPara[] = {mForumLoggingRule.formXPath, 
                    mForumLoggingRule.accountXPath, mForumLoggingRule.passwordXPath};
            
            String strArrParam[] = {escapeJSString(strUserName), escapeJSString(strPassword),
                    JavaScriptUtils.buildParameterString(xpathPara)};
            
            JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, 
                    functionName, strArrParam);
        }
    }
    
    public void detectPostingData(ForumRuleProvider.ForumPostingRule rule) {
        // Stored for doPostingImp and doLoginBeforePosting, which both read it without a null
        // check.
        mForumPostingRule = rule;
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        String strArrParam[] = {mForumPostingRule.resultMsgXPath, mForumPostingRule.subjectXPath,
                mForumPostingRule.contentXPath, mForumPostingRule.errorAlertXPath, 
                mForumPostingRule.loginFormXPath};
        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, 
                "detectPostingData", JavaScriptUtils.buildParameterString(strArrParam));
    }
    
    public void detectSearchData(ForumRuleProvider.ForumSearchRule rule) {
        // Stored for doSearch and doLoginBeforeSearch. The first of these does nothing while the
        // field is null; the second dereferences it directly.
        mForumSearchRule = rule;
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        String strArrParam[] = {rule.searchForm, rule.loginFormXPath, 
                rule.resultContainer, rule.resultArticle, rule.title,
                rule.link, rule.author, rule.nums, rule.lastPost,
                rule.errorAlertXPath, rule.resultString, rule.resultPaging, rule.showMessage};
        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, 
                "detectSearchData", JavaScriptUtils.buildParameterString(strArrParam));
    }
    
    public void doPosting(String strSubject, String strContent) {
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        doPostingImp(strSubject, strContent, arrJSFiles, "doPosting");
    }
    
    /**
     * Requires detectPostingData to have run first, because mForumPostingRule is dereferenced
     * without a check and a null field throws a NullPointerException. The subject and the content
     * are escaped separately, and the magic word is appended to the content only.
     */
    protected final void doPostingImp(String strSubject, String strContent, 
            String arrJSFiles[], String functionName) {
        String strMagicWord = mWebView.getContext().getString(R.string.forum_post_info);
        
        String strContentProcessed;
        
        strContentProcessed = escapeJSString(strContent);
        strContentProcessed += strMagicWord;
        
        String xpathPara[] = {mForumPostingRule.formXPath, mForumPostingRule.subjectXPath, 
                mForumPostingRule.contentXPath};
        
        String strArrParam[] = {escapeJSString(strSubject),
                strContentProcessed, JavaScriptUtils.buildParameterString(xpathPara)};
        
        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, 
                functionName, strArrParam);
    }
    
    /**
     * Reuses the generic doLogging script function but points it at the login form on the posting
     * page. It requires detectPostingData to have run first.
     */
    public void doLoginBeforePosting(String strAccount, String strPassword) {
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        String strPostingXPathPara[] = {mForumPostingRule.loginFormXPath,
                mForumPostingRule.loginAccountXPath, mForumPostingRule.loginPasswordXPath};
        String strPostingArrParam[] = {escapeJSString(strAccount), escapeJSString(strPassword),
                JavaScriptUtils.buildParameterString(strPostingXPathPara)};
        
        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, 
                "doLogging", strPostingArrParam);
    }
    
    /**
     * Same as doLoginBeforePosting, but reads the login XPaths from the search rule, so
     * detectSearchData must have run first.
     */
    public void doLoginBeforeSearch(String strAccount, String strPassword) {
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        String strSearchXPathPara[] = {mForumSearchRule.loginFormXPath,
                mForumSearchRule.loginAccountXPath, mForumSearchRule.loginPasswordXPath};
        String strSearchArrParam[] = {escapeJSString(strAccount), escapeJSString(strPassword),
                JavaScriptUtils.buildParameterString(strSearchXPathPara)};
        
        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, 
                "doLogging", strSearchArrParam);
    }
    
    /**
     * Requires detectCommonData to have stored mForumCommonRule, because the field is read without
     * a null check.
     */
    public void doQuickLogin(String strAccount, String strPassword) {
        String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
        String xpathPara[] = {mForumCommonRule.fastLoginForm, mForumCommonRule.fastLoginAccount, 
                mForumCommonRule.fastLoginPassword};
        String strArrParam[] = {escapeJSString(strAccount), escapeJSString(strPassword),
                JavaScriptUtils.buildParameterString(xpathPara)};

        JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, 
                "doLogging", strArrParam);
    }
    
    /**
     * Makes text safe to embed in a quoted JavaScript string literal: a backslash, either quote,
     * CR, LF, U+2028 and U+2029 each become a two-character or six-character escape, and all other
     * characters are copied unchanged. For example, the four characters a'b\c become the six
     * characters a\'b\\c. A null input returns null.
     */
    public static String escapeJSString(String str) {
        if(str == null) {
            return null;
        }
        // The extra 16 characters of capacity leave room for a few escapes before the builder has
        // to grow.
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for(int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch(c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                // U+2028 and U+2029 are line terminators in older JavaScript string literals, so
                // they are escaped like CR and LF.
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }
    
    public void doSearch(String strContent) {
        // Silently does nothing when detectSearchData has not run yet.
        if(mForumSearchRule != null) {
            String arrJSFiles[] = {"js/forum_common.js", "js/xpath.js"};
            String strXpathPara[] = {mForumSearchRule.searchForm, mForumSearchRule.searchTextXPath};
            
            String strArrParam[] = {escapeJSString(strContent), JavaScriptUtils.buildParameterString(strXpathPara)};
            
            JavaScriptUtils.callJSFunctionFromMultipleAssets(mWebView, arrJSFiles, 
                    "doSearch", strArrParam);
        }
    }
}
