/*
 * ForumTypeDetector identifies which forum software produced the loaded page and starts page-type
 * detection. detectForum runs a script from the app assets, and the generator id comes back
 * through "forumTypeDetector" on the UI thread. onIdentityDetected turns the id into a ForumRule
 * and passes the rule's generatorType to the ForumDataDetectorShell it owns. That shell is shared
 * through getForumDataDetectorShell and re-pointed by resetWebView. The current rule lives in
 * mRule, which setForumNotAvailable clears.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.model.ForumRuleProvider;
import cn.quararen.browser.ui.QuaraRenWebViewBase;
import cn.quararen.browser.ui.QuaraRenWebViewCore;
import cn.quararen.browser.util.JavaScriptUtils;

public class ForumTypeDetector{

    private static String LOG_TAG = ForumTypeDetector.class.getName();

    private QuaraRenWebViewBase mWebView;

    private ForumController mForumController;

    private ForumRuleProvider mRuleProvider;

    private ForumRuleProvider.ForumRule mRule;

    private ForumJSInterface mJSInterface;

    private ForumDataDetectorShell mForumDataDetectorShell;

    public ForumTypeDetector(ForumController controller, QuaraRenWebViewCore webView) {
        mForumController = controller;
        mWebView = webView;
        mRuleProvider = ForumRuleProvider.getInstance(mWebView.getContext());
        mJSInterface = new ForumJSInterface();
        mWebView.addJavascriptInterface(mJSInterface, "forumTypeDetector");

        mForumDataDetectorShell = new ForumDataDetectorShell(mForumController, mWebView);
    }

    public ForumRuleProvider.ForumRule getForumRule() {
        return mRule;
    }

    public void setForumNotAvailable() {
        mRule = null;
    }

    public ForumDataDetectorShell getForumDataDetectorShell() {
        return mForumDataDetectorShell;
    }

    public void resetWebView(QuaraRenWebViewBase webView) {
        if (mWebView != webView) {
            webView.addJavascriptInterface(mJSInterface, "forumTypeDetector");
            mWebView = webView;
        }

        if (mForumDataDetectorShell != null) {
            mForumDataDetectorShell.resetWebView(webView);
        }
    }
    
    /**
     * A generator of "PHPWind" (trimmed, any case) does not look up a new rule, so mRule keeps its
     * earlier value. The page type is reported as unknown when the id is null or empty, or when
     * neither branch below applies.
     */
    public void onIdentityDetected(String generatorId) {
        Log.v(LOG_TAG, "generator detected, generator=" + generatorId);
        // The previous rule is saved here so it can be restored when the current page yields none.
        ForumRuleProvider.ForumRule rule = mRule;
        if (!TextUtils.isEmpty(generatorId)) {
            if (!generatorId.trim().equalsIgnoreCase("PHPWind")) {
                mRule = mRuleProvider.getRuleFromGenerator(generatorId);
            }
            // When mRule is null, the short-circuit leaves the shell's current detector in place.
            if (mRule != null && mForumDataDetectorShell.onIdentityDetected(mRule.generatorType)) {
                mForumDataDetectorShell.detectPageType();
            }
            else if (rule != null && mForumDataDetectorShell.post) {
                mRule = rule;
                mForumDataDetectorShell.detectPageType();
            }
            else {
                mForumController.onPageTypeDetected(ForumController.ForumPageType.ForumPageType_Unknown);
            }
        } else {
            mForumController.onPageTypeDetected(ForumController.ForumPageType.ForumPageType_Unknown);
        }
    }

    public void detectForum() {

        // The result reaches this class only through ForumJSInterface.onIdentityDetected, which
        // calls back into onIdentityDetected.
        JavaScriptUtils.callJSFunctionFromAsset(mWebView, "js/forum_identity.js", "detectForumIdentity", "");
    }

    public void onParamDetected(String name, String value) {
        if (mForumDataDetectorShell != null) {
            mForumDataDetectorShell.onParamDetected(name, value);
        }
    }

    private class ForumJSInterface {

        public void onIdentityDetected(final String generator) {
            Activity activity = (Activity)mWebView.getContext();

            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    ForumTypeDetector.this.onIdentityDetected(generator);
                }
            });
        }
    }
}
