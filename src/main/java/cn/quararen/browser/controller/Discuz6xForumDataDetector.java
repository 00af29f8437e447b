/*
 * Classifies a Discuz 6.x forum page from the file name at the end of its URL and reports the
 * result at once through onPageTypeDetected, without running any script.
 */
package cn.quararen.browser.controller;

import android.text.TextUtils;

import cn.quararen.browser.controller.ForumController.ForumPageType;
import cn.quararen.browser.ui.QuaraRenWebViewBase;

public class Discuz6xForumDataDetector extends ForumDataDetector {

	public Discuz6xForumDataDetector(int tabId, ForumController controller,
			QuaraRenWebViewBase webView) {
		super(tabId, controller, webView);
	}

	@Override
	public void detectPageType() {
		ForumPageType type = getPageTypeFromUrl();
		onPageTypeDetected(type);
	}
	
	private ForumPageType getPageTypeFromUrl() {
		ForumPageType pageType = ForumPageType.ForumPageType_Unknown;
		String lastPathSegment = getUrlFileName();
		// A missing file name yields Unknown, while an empty one counts as the forum index.
		if (null == lastPathSegment)
			return pageType;
		
		// Script names and rewritten names both map: forum-12-1.html gives ArticleList and
		// thread-345-1-1.html gives ArticleDetail. Any other name stays Unknown.
		if (TextUtils.isEmpty(lastPathSegment)
				|| lastPathSegment.equals("index.php"))
			pageType = ForumPageType.ForumPageType_Category;
		else if (lastPathSegment.equals("forumdisplay.php") || lastPathSegment.matches("forum(-\\d+)+.html"))
			pageType = ForumPageType.ForumPageType_ArticleList;
		else if (lastPathSegment.equals("viewthread.php") || lastPathSegment.matches("thread(-\\d+)+.html"))
			pageType = ForumPageType.ForumPageType_ArticleDetail; 
		else if (lastPathSegment.equals("logging.php"))
			pageType = ForumPageType.ForumPageType_Logging;
		else if (lastPathSegment.equals("post.php"))
			pageType = ForumPageType.ForumPageType_Posting; 
		return pageType;
	}

}
