/*
 * Trims the visit area of phpwind 8.0 pages before the base detector processes it.
 */
package cn.quararen.browser.controller;

import cn.quararen.browser.ui.QuaraRenWebViewBase;

/**
 * Forum data detector for phpwind 8.0.
 */
public class PhpWind80ForumDataDetector extends PhpWindForumDataDetector
{

    public PhpWind80ForumDataDetector(int rotatedIndex, ForumController controller, QuaraRenWebViewBase webView)
    {
        super(rotatedIndex, controller, webView);
    }

    @Override
    public void setCommonData(String userMenu, String visitArea, String gotoForumText)
    {
        // Cuts visitArea at its first </ul>, dropping what comes before; without </ul> it passes
        // unchanged. The base method then cuts the user menu down to its second link.
        int ind = visitArea.indexOf("</ul>");
        if (ind != -1)
        {
            visitArea = visitArea.substring(ind + 4);
        }
        super.setCommonData(userMenu, visitArea, gotoForumText);
    }
}
