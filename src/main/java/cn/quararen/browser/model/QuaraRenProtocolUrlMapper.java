package cn.quararen.browser.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the internal "quararen:" pages to bundled asset files and back; MusicCenterPage and
 * ReaderCenterPage have no asset entry, so both lookups return null for them.
 */
final public class QuaraRenProtocolUrlMapper {
	public static final String ProtocolName = "quararen";
	public static final String ProtocolNameWithSeperator = "quararen:";
	public static final String HomePage = ProtocolNameWithSeperator + "home";
	public static final String HomePage_RealUrl = "file:///android_asset/mindex.html";
	public static final String HomePageYellowPage = ProtocolNameWithSeperator + "sites";
	public static final String HomePageYellowPage_RealUrl = "file:///android_asset/navigationHome.html";
	public static final String MusicCenterPage = ProtocolNameWithSeperator + "launchMusic";
	public static final String ReadingPage = ProtocolNameWithSeperator + "reading";
	public static final String ReadingPage_RealUrl = "file:///android_asset/ReadingMode.html";
	public static final String ReaderCenterPage = ProtocolNameWithSeperator + "launchReader";
	public static final String ForumPage =  ProtocolNameWithSeperator + "forum";
	public static final String ForumPage_RealUrl =  "file:///android_asset/forum.html";
	public static final String RSSDetailPage =  ProtocolNameWithSeperator + "RSSDetail";
	public static final String RSSDetailPage_RealUrl =  "file:///android_asset/RSSDetail.html";
	public static final String SimplePage = ProtocolNameWithSeperator + "simple";
	public static final String SimplePage_RealUrl = "file:///android_asset/simple.html";

	private QuaraRenProtocolUrlMapper() {

	}

	/**
	 * Keys are lowercase except RSSDetailPage, which holds capitals; getMappedRealUrl lowercases
	 * its input and compares keys ignoring case, so "quararen:RSSDetail" still matches.
	 */
	private static final HashMap<String, String> mQuaraRenUrlToRealUrlMap;
	static {
		mQuaraRenUrlToRealUrlMap = new HashMap<String, String>();
		mQuaraRenUrlToRealUrlMap.put(HomePage, HomePage_RealUrl);
		mQuaraRenUrlToRealUrlMap.put(HomePageYellowPage, HomePageYellowPage_RealUrl);
		mQuaraRenUrlToRealUrlMap.put(ReadingPage, ReadingPage_RealUrl);
		mQuaraRenUrlToRealUrlMap.put(ForumPage, ForumPage_RealUrl);
		mQuaraRenUrlToRealUrlMap.put(SimplePage, SimplePage_RealUrl);
		mQuaraRenUrlToRealUrlMap.put(RSSDetailPage, RSSDetailPage_RealUrl);
	}

	public static final String getMappedRealUrl(String quararen_url) {
		if (TextUtils.isEmpty(quararen_url))
			return null;
		// Lowercasing and stripping spaces lets "QuaraRen: Home" resolve to the same entry as
		// "quararen:home".
		String url = quararen_url.toLowerCase();
		url = url.replace(" ", "");
		// Only strings with the scheme prefix are looked up; anything else, including unmapped
		// quararen pages, yields null.
		if (url.startsWith(QuaraRenProtocolUrlMapper.ProtocolNameWithSeperator)) {
			for (Map.Entry<String, String> item : mQuaraRenUrlToRealUrlMap.entrySet()) {
				if (item.getKey().equalsIgnoreCase(url)) {
					return item.getValue();
				}
			}
		}
		return null;
	}

	public static final String getMappedQuaraRenUrl(String real_url) {
		if (TextUtils.isEmpty(real_url))
			return null;
		// Linear scan over the few entries; the comparison ignores case, and if two keys shared
		// one asset the first found in hash order would win.
		for (Map.Entry<String, String> item : mQuaraRenUrlToRealUrlMap.entrySet()) {
			if (item.getValue().equalsIgnoreCase(real_url)) {
				return item.getKey();
			}
		}
		return null;
	}
}
