/*
 * Adapts the phpwind base detector for 7.5 sp3 pages: the user menu is trimmed only when it holds
 * a log-out entry, and posting uses sp3 script functions. Login reuses the 7.3 script function.
 */
package cn.quararen.browser.controller;

import cn.quararen.browser.ui.QuaraRenWebViewBase;

/**
 * Forum data detector for phpwind 7.5 sp3.
 */
public class PhpWind75Sp3ForumDataDetector extends PhpWindForumDataDetector {

    public PhpWind75Sp3ForumDataDetector(int rotatedIndex, ForumController controller, QuaraRenWebViewBase webView) {
        super(rotatedIndex, controller, webView);
    }

    public void setCommonData(String userMenu, String visitArea, String gotoForumText) {
        // Only a menu containing 退出 (log out) is cut down to its second link; any other menu
        // passes through whole. With fewer than two links, the menu becomes an empty string.
        if (userMenu.contains("退出")) {
            StringBuilder newMenu = new StringBuilder();
            String[] links = userMenu.split("<a ");
            if (links.length > 2) {
                int ind = links[2].indexOf("/a>");
                String link = links[2].substring(0, ind + 3);
                newMenu.append("<a ").append(link);
            }
            mController.setCommonData(newMenu.toString(), visitArea, gotoForumText);
        } else {
            mController.setCommonData(userMenu, visitArea, gotoForumText);
        }
    }

    @Override
    public void doLogging(String userName, String password) {
        // Each script call loads phpwind.js, forum_common.js and xpath.js, then invokes the named
        // function.
        String[] scriptFiles = new String[] { "js/phpwind.js",
                "js/forum_common.js",
                "js/xpath.js"
        };
        doLoggingImp(userName, password, scriptFiles, "doLoggingPhpWind73");
    }

    @Override
    public void doPosting(String subject, String content) {
        String[] scriptFiles = new String[] { "js/phpwind.js",
                "js/forum_common.js",
                "js/xpath.js"
        };
        doPostingImp(subject, content, scriptFiles, "doPostingPhpWind75Sp3");
    }

    @Override
    public void doFastPosting(String content) {
        String[] scriptFiles = new String[] { "js/phpwind.js",
                "js/forum_common.js",
                "js/xpath.js"
        };
        doFastPostingImp(content, scriptFiles, "doFastPostingPhpWind75Sp3");
    }
}
