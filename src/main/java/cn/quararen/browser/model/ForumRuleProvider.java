/*
 * Loads per-forum-software page rules from a bundled JSON asset and hands out the rule whose
 * generator text matches a page. A lazily created singleton starts an AsyncTask on construction
 * that reads "forum_patterns.json" from the app's assets, turns each entry of its "rules" array
 * into a ForumRule tree of XPath strings grouped by page kind, and appends it to mRules. Lookups
 * lock the same list, so a lookup made while parsing holds the lock waits until all rules are
 * added. A lookup that gets the lock before the background task does sees an empty list and
 * returns null. Callers then read the public string fields of the returned rule.
 */
package cn.quararen.browser.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.rssparser.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForumRuleProvider {
	
	private static final String LOGTAG = "cn.quararen.browser.model.ForumRuleProvider";
	
	/**
	 * generatorType is set from an entry's index in the JSON "rules" array, so these values only
	 * line up with a rule when the asset lists its entries in this order.
	 */
	public static final int FORUM_TYPE_DISCUZ_7X = 0;
	public static final int FORUM_TYPE_DISCUZ_6X = 1;
	public static final int FORUM_TYPE_DISCUZ_X15 = 2;
	public static final int FORUM_TYPE_PHPWIND_75SP3 = 3;
	public static final int FORUM_TYPE_PHPWIND_75 = 4;
	public static final int FORUM_TYPE_PHPWIND_8X = 5;
	public static final int FORUM_TYPE_PHPWIND_73 = 6;
	public static final int FORUM_TYPE_DISCUZ_5X = 7;
	
	/**
	 * Created once by getInstance and kept for the life of the process.
	 */
	private static ForumRuleProvider sInstance;
	
	private ArrayList<ForumRule> mRules;
	/**
	 * Only the context given to the first getInstance call is kept; it is used for asset access
	 * from the background thread.
	 */
	private Context mContext;
	{
		mRules = new ArrayList<ForumRuleProvider.ForumRule>();
	}
	
	private ForumRuleProvider(Context context) {
		mContext = context;
		// execute() returns at once; the constructor does not wait for parsing.
		new AsyncTask<Void, Void, Void>(){

			@Override
			protected Void doInBackground(Void ...params) {
				// The lock is held for the whole parse, so getRuleFromGenerator cannot see a
				// half-filled list once the task has started.
				synchronized (mRules) {
					AssetManager am = mContext.getAssets();
					try {
						InputStream stream;
						stream = am.open("forum_patterns.json");
						String jsonText = Strings.convertStreamToString(stream);
						JSONObject obj = new JSONObject(jsonText);
						JSONArray rulesInJSon = obj.getJSONArray("rules");
						for (int i = 0; i < rulesInJSon.length(); i++) {
							JSONObject ruleInJSon = rulesInJSon.getJSONObject(i);
							ForumRule forumRule = new ForumRule();
							forumRule.generator = ruleInJSon.getString("generator");
							// Index-based type: the third entry in the array gets 2, which equals
							// FORUM_TYPE_DISCUZ_X15.
							forumRule.generatorType = i;
							ForumListRule forumListRule = new ForumListRule();
							JSONObject forumRuleInJSon = ruleInJSon.getJSONObject("forum_list");
							forumListRule.categoryXPath = forumRuleInJSon.getString("category");
							forumListRule.categoryTitleXPath = forumRuleInJSon.getString("category_title");
							forumListRule.forumXPath = forumRuleInJSon.getString("forum");
							forumListRule.forumTitleXPath = forumRuleInJSon.getString("forum_title");
							forumListRule.forumLinkXPath = forumRuleInJSon.getString("forum_link");
							forumListRule.forumIconXPath = forumRuleInJSon.getString("forum_icon");
							forumListRule.forumTodayXPath = forumRuleInJSon.getString("forum_today_num");
							forumRule.forumListRule = forumListRule;
							// The second forum-list style is optional. If any of its five keys is
							// missing, the JSONException is swallowed and forumListRuleStyle2
							// stays null. Values read before the failure are dropped because the
							// object is only assigned at the end.
							try {
								ForumListRule forumListRuleStyle2 = new ForumListRule();
								forumListRuleStyle2.forumXPath = forumRuleInJSon.getString("forum2");
								forumListRuleStyle2.forumTitleXPath = forumRuleInJSon.getString("forum_title2");
								forumListRuleStyle2.forumLinkXPath = forumRuleInJSon.getString("forum_link2");
								forumListRuleStyle2.forumIconXPath = forumRuleInJSon.getString("forum_icon2");
								forumListRuleStyle2.forumTodayXPath = forumRuleInJSon.getString("forum_today_num2");
								forumRule.forumListRuleStyle2 = forumListRuleStyle2;
							} catch (JSONException e) {
							}
							// From here on, getString and getJSONObject throw JSONException for a
							// missing key. That exception reaches the outer catch and ends the
							// loop: rules added earlier stay, the current entry and all later ones
							// are lost.
							ForumArticleListRule articleListRule = new ForumArticleListRule();
							JSONObject articleListRuleInJSon = ruleInJSon.getJSONObject("article_list");
							articleListRule.pagingXPath = articleListRuleInJSon.getString("paging");
							articleListRule.newThreadXPath = articleListRuleInJSon.getString("new_thread");
							articleListRule.stickThreadXPath = articleListRuleInJSon.getString("stick_thread");
							articleListRule.normalThreadXPath = articleListRuleInJSon.getString("normal_thread");
							articleListRule.titleXPath = articleListRuleInJSon.getString("title");
							articleListRule.linkXPath = articleListRuleInJSon.getString("link");
							articleListRule.iconXPath = articleListRuleInJSon.getString("icon");
							articleListRule.authorXPath = articleListRuleInJSon.getString("author");
							articleListRule.numsXPath = articleListRuleInJSon.getString("nums");
							articleListRule.lastpostXPath = articleListRuleInJSon.getString("lastpost");
							articleListRule.subForumContainerXPath = articleListRuleInJSon.getString("sub_forum_container");
							articleListRule.subForumXPath = articleListRuleInJSon.getString("sub_forum");
							articleListRule.subForumTitleXPath = articleListRuleInJSon.getString("sub_forum_title");
							articleListRule.subForumLinkXPath = articleListRuleInJSon.getString("sub_forum_link");
							articleListRule.subForumTodayNumXPath = articleListRuleInJSon.getString("sub_forum_today_num");
							forumRule.articleListRule = articleListRule;
							ForumArticleDetailRule articleDetailRule = new ForumArticleDetailRule();
							JSONObject articleDetailRuleInJSon = ruleInJSon.getJSONObject("article_detail");
							articleDetailRule.pagingXPath = articleDetailRuleInJSon.getString("paging");
							articleDetailRule.replyXPath = articleDetailRuleInJSon.getString("reply_btn");
							articleDetailRule.postXPath = articleDetailRuleInJSon.getString("post");
							articleDetailRule.contentXPath = articleDetailRuleInJSon.getString("content");
							articleDetailRule.authorIDXPath = articleDetailRuleInJSon.getString("author_id");
							articleDetailRule.authorIconXPath = articleDetailRuleInJSon.getString("author_icon");
							articleDetailRule.authorTitleXPath = articleDetailRuleInJSon.getString("author_title");
							articleDetailRule.floorNumXPath = articleDetailRuleInJSon.getString("floorNum");
							articleDetailRule.postTimeXPath = articleDetailRuleInJSon.getString("post_time");
							articleDetailRule.fastReplyXPath = articleDetailRuleInJSon.getString("fast_reply");
							articleDetailRule.fastPostForm = articleDetailRuleInJSon.getString("fast_post_form");
							articleDetailRule.fastPostText = articleDetailRuleInJSon.getString("fast_post_text");
							forumRule.articleDetailRule = articleDetailRule;
							ForumPostingRule postingRule = new ForumPostingRule();
							JSONObject postingRuleInJSon = ruleInJSon.getJSONObject("posting");
							postingRule.formXPath = postingRuleInJSon.getString("form");
							postingRule.resultMsgXPath = postingRuleInJSon.getString("result_msg");
							postingRule.subjectXPath = postingRuleInJSon.getString("subject");
							postingRule.contentXPath = postingRuleInJSon.getString("content");
							postingRule.errorAlertXPath = postingRuleInJSon.getString("error_alert");
							postingRule.loginFormXPath = postingRuleInJSon.getString("login_form");
							postingRule.loginAccountXPath = postingRuleInJSon.getString("login_account");
							postingRule.loginPasswordXPath = postingRuleInJSon.getString("login_password");
							forumRule.postingRule = postingRule;
							ForumLoggingRule loggingRule = new ForumLoggingRule();
							JSONObject loggingRuleInJSon = ruleInJSon.getJSONObject("logging");
							loggingRule.formXPath = loggingRuleInJSon.getString("form");
							loggingRule.accountXPath = loggingRuleInJSon.getString("account");
							loggingRule.passwordXPath = loggingRuleInJSon.getString("password");
							loggingRule.showMsgXPath = loggingRuleInJSon.getString("show_message");
							forumRule.loggingRule = loggingRule;
							
							// A missing "search" object is tolerated and leaves searchRule null.
							// If the object exists but lacks one of its keys, the exception goes
							// to the outer catch and stops parsing like any other required key.
							JSONObject searchRuleInJSon = null;
							try {
								searchRuleInJSon = ruleInJSon.getJSONObject("search");
							} catch (JSONException e) {
							}
							if(searchRuleInJSon != null){
								ForumSearchRule searchRule = new ForumSearchRule();
								searchRule.searchForm = searchRuleInJSon.getString("form");
								searchRule.searchTextXPath = searchRuleInJSon.getString("searchText");
								searchRule.errorAlertXPath = searchRuleInJSon.getString("error_alert");
								searchRule.loginFormXPath = searchRuleInJSon.getString("login_form");
								searchRule.loginAccountXPath = searchRuleInJSon.getString("login_account");
								searchRule.loginPasswordXPath = searchRuleInJSon.getString("login_password");
								searchRule.resultString = searchRuleInJSon.getString("search_result");
								searchRule.resultPaging = searchRuleInJSon.getString("paging");
								searchRule.resultContainer = searchRuleInJSon.getString("search_list");
								searchRule.resultArticle = searchRuleInJSon.getString("result_article");
								searchRule.title = searchRuleInJSon.getString("title");
								searchRule.link = searchRuleInJSon.getString("link");
								searchRule.nums = searchRuleInJSon.getString("nums");
								searchRule.author = searchRuleInJSon.getString("author");
								searchRule.nums = searchRuleInJSon.getString("nums");
								searchRule.lastPost = searchRuleInJSon.getString("lastpost");
								searchRule.showMessage = searchRuleInJSon.getString("showmessage");
								forumRule.searchRule = searchRule;
							}
							// The "common" object and its user_menu and nav_bar keys are required.
							ForumCommonRule commonRule = new ForumCommonRule();
							JSONObject commonRuleInJSon = ruleInJSon.getJSONObject("common");
							commonRule.userMenuXPath = commonRuleInJSon.getString("user_menu");
							commonRule.navBarXPath = commonRuleInJSon.getString("nav_bar");
							// The fast-login keys are read in sequence inside one try. If
							// "fast_login_account" is missing, fastLoginForm is already set while
							// the account and password fields stay null.
							try {
								commonRule.fastLoginForm = commonRuleInJSon.getString("fast_login_form");
								commonRule.fastLoginAccount = commonRuleInJSon.getString("fast_login_account");
								commonRule.fastLoginPassword = commonRuleInJSon.getString("fast_login_password");
							} catch (JSONException e) {
							}
							// search_btn has its own try, so its absence does not undo the
							// fast-login fields.
							try {
								commonRule.searchBtnXPath = commonRuleInJSon.getString("search_btn");
							} catch (JSONException e) {
							}
							
							forumRule.commonRule = commonRule;
							// An entry is added only after every required section has parsed, so
							// each rule in the list has non-null list, article list, detail,
							// posting, logging and common parts.
							mRules.add(forumRule);
						}
					} catch (IOException e) {
						// A missing or unreadable asset leaves mRules empty, and every lookup then
						// returns null.
						Log.e(LOGTAG, e.toString());
					} catch (JSONException e) {
						Log.e(LOGTAG, e.toString());
					}
				}
				// Nothing is passed to onPostExecute; the result is the filled mRules list.
				return null;
			}
			
		}.execute();
	}
	
	/**
	 * Returns the single instance, creating it on first call. The context argument of later calls
	 * is ignored.
	 */
	public static ForumRuleProvider getInstance(Context context) {
		if (sInstance != null){
			return sInstance;
		}
		// Synchronizes on the LOGTAG string constant, one object for the class. Concurrent first
		// calls therefore create only one instance, with the null check repeated inside the lock.
		synchronized (LOGTAG) {
			if (sInstance == null){
				sInstance = new ForumRuleProvider(context);
			}
		}
		return sInstance;
	}
	
	/**
	 * The generator must not be null, since trim is called on it. Blank input returns null without
	 * taking the lock. The first rule in file order whose generator, lowercased, occurs anywhere
	 * in the trimmed, lowercased input is returned. For example, a rule "Discuz!" listed before
	 * "Discuz! X1.5" would win for "Discuz! X1.5".
	 */
	public ForumRule getRuleFromGenerator(String generator) {
		String trimedGenerator = generator.trim().toLowerCase();
		if (TextUtils.isEmpty(trimedGenerator)){
			return null;
		}
		synchronized (mRules) {
			for(ForumRule rule : mRules){
				// Substring test: a rule whose generator is an empty string would match every
				// non-blank input.
				if(trimedGenerator.contains(rule.generator.toLowerCase())){
					return rule;
				}	
			}
			return null;
		}	
	}
	
	/**
	 * One entry of the rules asset. forumListRuleStyle2 and searchRule may be null; the other
	 * parts are always set by the parser.
	 */
	public static class ForumRule{
		public String generator;
		public int generatorType;
		public ForumListRule forumListRule;
		/**
		 * When present, only the forum-level XPaths are filled; its category fields stay null
		 * because the parser never sets them for this style.
		 */
		public ForumListRule forumListRuleStyle2;
		public ForumArticleListRule articleListRule;
		public ForumArticleDetailRule articleDetailRule;
		public ForumPostingRule postingRule;
		public ForumLoggingRule loggingRule;
		public ForumSearchRule searchRule;
		public ForumCommonRule commonRule;
	}
	
	/**
	 * Used for both forum-list styles, so code reading category fields must allow for null in the
	 * second style.
	 */
	public static class ForumListRule{
		public String categoryXPath;
		public String categoryTitleXPath;
		public String forumXPath;
		public String forumTitleXPath;
		public String forumLinkXPath;
		public String forumIconXPath;
		public String forumTodayXPath;
	}
	
	public static class ForumArticleListRule{
		public String pagingXPath;
		public String newThreadXPath;
		public String stickThreadXPath;
		public String normalThreadXPath;
		public String titleXPath;
		public String linkXPath;
		public String iconXPath;
		public String authorXPath;
		public String numsXPath;
		public String lastpostXPath;
		public String subForumContainerXPath;
		public String subForumXPath;
		public String subForumTitleXPath;
		public String subForumLinkXPath;
		public String subForumTodayNumXPath;
	}
	
	public static class ForumArticleDetailRule{
		public String pagingXPath;
		public String replyXPath;
		public String postXPath;
		public String contentXPath;
		public String authorIDXPath;
		public String authorIconXPath;
		public String authorTitleXPath;
		public String floorNumXPath;
		public String postTimeXPath;
		public String fastReplyXPath;
		public String fastPostForm;
		public String fastPostText;
	}
	
	public static class ForumPostingRule{
		public String formXPath;
		public String resultMsgXPath;
		public String subjectXPath;
		public String contentXPath;
		public String errorAlertXPath;
		public String loginFormXPath;
		public String loginAccountXPath;
		public String loginPasswordXPath;
	}
	
	public static class ForumLoggingRule{
		public String formXPath;
		public String accountXPath;
		public String passwordXPath;
		public String showMsgXPath;
	}
	
	/**
	 * fastLoginForm, fastLoginAccount, fastLoginPassword and searchBtnXPath may be null when the
	 * asset omits them; the first two fields are always set.
	 */
	public static class ForumCommonRule{
		public String userMenuXPath;
		public String navBarXPath;
		public String fastLoginForm;
		public String fastLoginAccount;
		public String fastLoginPassword;
		public String searchBtnXPath;
	}
	
	/**
	 * Exists on a rule only when its JSON entry has a "search" object, and then every field is
	 * filled.
	 */
	public static class ForumSearchRule{
		public String searchForm;
		public String searchTextXPath;
		public String errorAlertXPath;
		public String loginFormXPath;
		public String loginAccountXPath;
		public String loginPasswordXPath;
		
		public String resultString;
		public String resultPaging;
		public String resultContainer;//搜索结果的容器，一个list
		public String resultArticle;//list 里的个个帖子，All Of them
		public String title;
		public String link;
		public String nums;
		public String author;
		public String lastPost;
		public String showMessage;
	}
}
