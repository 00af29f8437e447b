/*
 * Classifies a Discuz X1.5 forum page by the class attribute of its body element. detectPageType
 * only starts the detectBodyAttr script in mWebView with "class" and the name "bodyclass".
 * onParamDetected later maps a value received under that name and passes the type to
 * onPageTypeDetected.
 */
package cn.quararen.browser.controller;

import android.text.TextUtils;

import cn.quararen.browser.controller.ForumController.ForumPageType;
import cn.quararen.browser.ui.QuaraRenWebViewBase;
import cn.quararen.browser.util.JavaScriptUtils;

public class DiscuzX15ForumDataDetector extends ForumDataDetector {

	public DiscuzX15ForumDataDetector(int tabId, ForumController controller,
			QuaraRenWebViewBase webView) {
		super(tabId, controller, webView);
	}

	@Override
	public void detectPageType() {
		detectBodyClass();
	}
	
	/**
	 * call js to detect whether body class exist 
	 */
	private void detectBodyClass() {
		JavaScriptUtils.callJSFunctionFromAsset(mWebView, "js/forum_common.js", 
				"detectBodyAttr", 
				new String[]{"class", "bodyclass"});
	}

	@Override
	public void onParamDetected(String name, String value) {
		// Parameters with other names are ignored, and no page type is reported for them.
		if (name.equalsIgnoreCase("bodyclass"))
			onPageTypeDetected(getPageTypeFromBodyClass(value));
	}
	
	private ForumPageType getPageTypeFromBodyClass(String bodyClass) {
		ForumPageType pageTpe = ForumPageType.ForumPageType_Unknown;
		// The whole class attribute must equal one name, so a body with several classes, such as
		// "pg_index foo", yields Unknown. Unlike the 7.x detector, search pages are not mapped.
		if (!TextUtils.isEmpty(bodyClass)) {
			if (bodyClass.equals("pg_index"))
				pageTpe = ForumPageType.ForumPageType_Category;
			else if (bodyClass.equals("pg_forumdisplay"))
				pageTpe = ForumPageType.ForumPageType_ArticleList;
			else if (bodyClass.equals("pg_viewthread"))
				pageTpe = ForumPageType.ForumPageType_ArticleDetail;
			else if (bodyClass.equals("pg_post"))
				pageTpe = ForumPageType.ForumPageType_Posting;
			else if (bodyClass.equals("pg_logging"))
				pageTpe = ForumPageType.ForumPageType_Logging;
		}
		return pageTpe;
	}

}
