/*
 * Classifies a Discuz 7.x forum page by the id attribute of its body element. detectPageType only
 * starts the detectBodyAttr script from js/forum_common.js in mWebView, passing "id" and the name
 * "bodyid". The page type is reported later, when onParamDetected receives a value under that name
 * and passes the mapped type to onPageTypeDetected.
 */
package cn.quararen.browser.controller;

import android.text.TextUtils;

import cn.quararen.browser.controller.ForumController.ForumPageType;
import cn.quararen.browser.ui.QuaraRenWebViewBase;
import cn.quararen.browser.util.JavaScriptUtils;

public class Discuz7xForumDataDetector extends ForumDataDetector {

	public Discuz7xForumDataDetector(int tabId, ForumController controller,
			QuaraRenWebViewBase webView) {
		super(tabId, controller, webView);
	}

	@Override
	public void detectPageType() {
		detectBodyId();
	}
	
	/**
	 * call js to detect whether body id exist 
	 */
	private void detectBodyId() {
		JavaScriptUtils.callJSFunctionFromAsset(mWebView, "js/forum_common.js", 
				"detectBodyAttr", 
				new String[]{"id", "bodyid"});
	}
	
	@Override
	public void onParamDetected(String name, String value) {
		// Parameters with other names are ignored, and no page type is reported for them.
		if (name.equalsIgnoreCase("bodyid"))
			onPageTypeDetected(getPageTypeFromBodyId(value));
	}
	
	private ForumPageType getPageTypeFromBodyId(String bodyId) {
		ForumPageType pageTpe = ForumPageType.ForumPageType_Unknown;
		// Values must match exactly. A null, empty or unlisted id yields Unknown, and "search"
		// maps to Search.
		if (!TextUtils.isEmpty(bodyId)) {
			if (bodyId.equals("index"))
				pageTpe = ForumPageType.ForumPageType_Category;
			else if (bodyId.equals("forumdisplay"))
				pageTpe = ForumPageType.ForumPageType_ArticleList;
			else if (bodyId.equals("viewthread"))
				pageTpe = ForumPageType.ForumPageType_ArticleDetail;
			else if (bodyId.equals("post"))
				pageTpe = ForumPageType.ForumPageType_Posting;
			else if (bodyId.equals("logging"))
				pageTpe = ForumPageType.ForumPageType_Logging;
			else if (bodyId.equals("search"))
				pageTpe = ForumPageType.ForumPageType_Search;
		}
		return pageTpe;
	}

}
