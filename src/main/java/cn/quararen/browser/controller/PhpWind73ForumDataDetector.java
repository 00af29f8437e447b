/*
 * Handles login and common data for phpwind 7.3 forum pages, built on the phpwind base detector.
 */
package cn.quararen.browser.controller;

import cn.quararen.browser.ui.QuaraRenWebViewBase;

public class PhpWind73ForumDataDetector extends PhpWindForumDataDetector {

    public PhpWind73ForumDataDetector(int rotatedIndex, ForumController controller, QuaraRenWebViewBase webView) {
        super(rotatedIndex, controller, webView);
    }

    @Override
    public void setCommonData(String userMenu, String visitArea, String gotoForumText) {
        // Passes the user menu through unchanged, instead of the base class's reduction to its
        // second link.
        mController.setCommonData(userMenu, visitArea, gotoForumText);
    }

    public void doLogging(String userName, String password)
    {
        String[] scriptFiles = new String[] { "js/phpwind.js",
                "js/forum_common.js",
                "js/xpath.js"
        };
        doLoggingImp(userName, password, scriptFiles, "doLoggingPhpWind73");
    }
}
