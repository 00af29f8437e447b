/*
 * Works out where the updater fetches its files, based on the fixed channel name "1-android" and
 * BuildSettings.IsDefaultChannel. getChannelType picks one of four channel types, and
 * getChannelServerUrl maps that type to a server base. The overridden URL methods then build the
 * APK, version-info and upgrade-message addresses from that base. The class also maps the base
 * checker's numeric text ids to string resources and supplies channel-specific PreloadPicInfoList
 * entries.
 */
package cn.quararen.browser.util;

import android.content.Context;

import cn.quararen.browser.BuildSettings;
import cn.quararen.browser.R;
import cn.quararen.browser.model.BrowserDatabaseHelper;
import cn.quararen.common.BasicVersionChecker;
import cn.quararen.common.UserInfo;

import java.util.List;
import java.util.Locale;

public class QuaraRenVersionChecker extends BasicVersionChecker {
	
	private final static String TestingServerUrl = "http://updates.example/clientaccess/v1-testing/download";
	private final static String DevServerUrl = "http://updates.example/clientaccess/v1-dev/download";
	private final static String StableServerUrl = "http://updates.example/clientaccess/v1/up";
	private final static String StableServerGetVersionUrl = "http://updates.example/clientaccess/v1/apis/update/getversion.php?uuid=%s&cli=%d&usage=%s&channel=%s&lang=%s";
	
	private final static String AnzhiChannelPrefix = "anzhi-";
	private final static String AnzhuoinChannelPrefix = "anzhuoin-";
	private final static String ApkrjChannelPrefix = "apkrj-";
	private final static String CnmoChannelPrefix = "cnmo-";
	private final static String DChannelPrefix = "d-";
	private final static String GFanChannelPrefix = "gfan-";
	private final static String GoapkChannelPrefix = "goapk-";
	private final static String HiapkChannelPrefix = "hiapk-";
	private final static String ImoloChannelPrefix = "imolo-";
	private final static String MeizuChannelPrefix = "meizu-";
	private final static String NduoaChannelPrefix = "nduoa-";
	private final static String OpdaChannelPrefix = "opda-";
	private final static String PaojiaoChannelPrefix = "pj-";
	private final static String QqChannelPrefix = "qq-";
	private final static String S360ChannelPrefix = "s360-";
	private final static String SjvipChannelPrefix = "sjvip-";
	private final static String YyhChannelPrefix = "yyh-";
	
	public enum ChannelType {
		Debug,
		ReleaseDev,
		ReleaseTesting,
		ReleaseStable
	}
	
	public final static boolean isReleaseDevChannel() {
		return "1-android".equals("dev");
	}
	
	public final static boolean isTestingChannel() {
		return "1-android".startsWith("testing");
	}
	
	/**
	 * Uses the same checks as getChannelType, so this is true exactly when the channel type is not
	 * ReleaseStable.
	 */
	public final static boolean isNonPublicChannel() {
		return isTestingChannel() || isReleaseDevChannel() || BuildSettings.IsDefaultChannel;
	}
	
	/**
	 * Order matters: the build flag wins over the name, then an exact "dev" match, then a
	 * "testing" prefix. With the name "1-android", the result is Debug when IsDefaultChannel is
	 * set and ReleaseStable otherwise.
	 */
	public final static ChannelType getChannelType() {
		return BuildSettings.IsDefaultChannel ? ChannelType.Debug
				: "1-android".equals("dev") ? ChannelType.ReleaseDev
						: "1-android".startsWith("testing") ? ChannelType.ReleaseTesting
								: ChannelType.ReleaseStable;
	}
	
	/**
	 * Debug shares the dev server with ReleaseDev, so only testing and stable builds reach servers
	 * of their own.
	 */
	public final static String getChannelServerUrl() {
		ChannelType channelType = getChannelType();
		
		return channelType == ChannelType.ReleaseDev || channelType == ChannelType.Debug ? DevServerUrl
				: channelType == ChannelType.ReleaseTesting ? TestingServerUrl
						: StableServerUrl;
	}
	
	/**
	 * Appends "/data" to whichever base getChannelServerUrl chose, with no trailing separator.
	 */
	public final static String getChannelServerDataFolderUrl() {
		return getChannelServerUrl() + "/data"; 
	}


	
	/**
	 * Used to read string resources and to look up the user id and version details for the built
	 * URLs.
	 */
	private Context mContext;

	public QuaraRenVersionChecker(Context context) {
		mContext = context;
	}
	
	/**
	 * Maps the base class's numeric text ids to this app's string resources. Any id not listed
	 * here, such as 6 to 10, 13 or 14, yields an empty string rather than null.
	 */
	@Override
	public CharSequence getLocalizedText(int resId) {
		CharSequence result;
		switch(resId)
		{
		case 1:
			result = mContext.getText(R.string.app_upgradeTitle);
			break;
		case 2:
			result = mContext.getText(R.string.app_upgradeDetail);
			break;
		case 3:
			result = mContext.getText(R.string.app_upgradeYes);
			break;
		case 4:
			result = mContext.getText(R.string.app_upgradeNo);
			break;
		case 5:
			result = mContext.getText(R.string.app_upgradeDontAsk);
			break;
		case 11:
			result = mContext.getText(R.string.app_upgradeDownloading);
			break;
		case 12:
			result = mContext.getText(R.string.app_upgradeFailed);
			break;
		case 15:
			result = mContext.getText(R.string.app_mustupgrade);
			break;
		case 16:
			result = mContext.getText(R.string.app_mustupgradenow);
			break;
		default:
			result = "";
		}
		
		return result;
	}

	/**
	 * Debug always downloads the one dev file. Stable builds put the APK in a folder named after
	 * the online version, and dev or testing builds use a file named after the channel. For
	 * example, version 42 on stable gives <stable base>/42/browser-1-android.apk.
	 */
	@Override
	public String getRemoteApkFileUrl(int onlineVersion) {
		String result;
		
		if(ChannelType.Debug == getChannelType()) {
			result = String.format("%s/browser-dev.apk", getChannelServerUrl());
		}
		else if(ChannelType.ReleaseStable == getChannelType()) {
			result = String.format("%s/%d/browser-%s.apk", getChannelServerUrl(), onlineVersion, "1-android");
		}
		else {
			result = String.format("%s/browser-%s.apk", getChannelServerUrl(), "1-android");
		}
		return result;
	}

	/**
	 * Stable builds fill the getversion template in order with the user id, the current version
	 * (%d), the usage hours, the channel name and the language code. Other channels fetch
	 * version.xml from their own server with the user id query string appended.
	 */
	@Override
	public String getVersionableFileUrl() {
		String result;
		
		if(ChannelType.ReleaseStable == getChannelType()) {
			result = String.format(StableServerGetVersionUrl,
					UserInfo.getUserId(mContext), getCurrentVersion(mContext),
					getCurrentVersionUsageInHour(mContext), "1-android", Locale.getDefault().getLanguage());
		}
		else {
			result = getChannelServerUrl() + "/version.xml?" + UserInfo.getUserIdQueryString(mContext);
		}
		
		return result;
	}

	/**
	 * Stable builds keep one message per version folder and pick the English file whenever the
	 * device language is not Chinese. Other channels use a single update-v<version>.txt at the
	 * server root, for example update-v42.txt, with no language choice.
	 */
	@Override
	public String getUpgradeMessageFile(int onlineVersion) {
		String result;
		
		if(ChannelType.ReleaseStable == getChannelType()) {
			if(!LanguageUtil.isInternationalVersion()) {
				result = String.format("%s/%d/update.txt?%s",
						getChannelServerUrl(), onlineVersion, UserInfo.getUserIdQueryString(mContext));
			}
			else {
				result = String.format("%s/%d/update-english.txt?%s",
						getChannelServerUrl(), onlineVersion, UserInfo.getUserIdQueryString(mContext));
			}
		}
		else {
			result = String.format("%s/update-v%d.txt?%s", getChannelServerUrl(),
					onlineVersion, UserInfo.getUserIdQueryString(mContext));
		}
		
		return result;
	}
	
	/**
	 * The first matching prefix decides the entry, which carries a title, an image file name and
	 * one link. With the name "1-android" no prefix matches and the result is null, so the
	 * returned value may be null.
	 */
	public static BrowserDatabaseHelper.PreloadPicInfoList getChannelSpecificPreloadPicInfoList()
	{
		BrowserDatabaseHelper.PreloadPicInfoList result = null;

		//Add more channel specific PreloadPicInfo at below
		final String ChannelName = "1-android";
		if(ChannelName.startsWith(CnmoChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("手机中国", "cnmo.png", new String[]{"http://m.cnmo.com/"});
		}
		else if(ChannelName.startsWith(NduoaChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("N多网", "nduoa.png", new String[]{"http://www.nduoa.com/"});
		}
		else if(ChannelName.startsWith(HiapkChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("安卓网", "hiapk.png", new String[]{"http://bbs.hiapk.com/"});
		}
		else if(ChannelName.startsWith(YyhChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("掌上应用汇", "yyh.png", new String[]{"http://m.yingyonghui.com/?ref=4000"});
		}
		else if(ChannelName.startsWith(ApkrjChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("安卓软件王", "apkrj.png", new String[]{"http://apkrj.com/apk/link/linkin_stat/11"});
		}
		else if(ChannelName.startsWith(GFanChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("机锋网", "gfan.gif", new String[]{"http://www.gfan.com/"});
		}
		else if(ChannelName.startsWith(S360ChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("360卫士", "s360.png", new String[]{"http://shouji.360.cn/partner/download_quararen.shtml"});
		}
		else if(ChannelName.startsWith(PaojiaoChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("泡椒网", "paojiao.png", new String[]{"http://paojiao.cn/?nopr=1&rid=&cid=android.quararen&mid=595&mua=G3%20Hero&v=null"});
		}
		else if(ChannelName.startsWith(SjvipChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("手微软件", "sjvip.png", new String[]{"http://sjvip.com/softsys/6/0.html"});
		}
		else if(ChannelName.startsWith(GoapkChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("安智市场", "goapk.png", new String[]{"http://m.goapk.com/"});
		}
		else if(ChannelName.startsWith(AnzhiChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("安致柚子", "anzhi.png", new String[]{"http://anzhi.us/"});
		}
		else if(ChannelName.startsWith(OpdaChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("沃达网", "opda.png", new String[]{"http://www.opda.com.cn/"});
		}
		else if(ChannelName.startsWith(DChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("当乐网", "d.png", new String[]{"http://a.d.cn/"});
		}
		else if(ChannelName.startsWith(QqChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("腾讯手机", "qq.png", new String[]{"http://android.3g.qq.com/"});
		}
		else if(ChannelName.startsWith(ImoloChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("魔乐手机", "imolo.png", new String[]{"http://m.imolo.cn/"});
		}
		else if(ChannelName.startsWith(AnzhuoinChannelPrefix)) {
			result = new BrowserDatabaseHelper.PreloadPicInfoList("安卓导航", "anzhuoin.gif", new String[]{"http://anzhuo.in/"});
		}
		
		return result;
	}
	
	/**
	 * Changes the passed list in place. Only one prefix adds anything, three entries. For any
	 * other name, including "1-android", nothing is added and true is returned.
	 */
	public static boolean handleChannelSpecificPreloadPicInfoList(List<BrowserDatabaseHelper.PreloadPicInfoList> preloadPicInfoList) {
		boolean needCommon = true;
		
		// Returns false when the channel has added its own entries in place of the common ones
		
		final String ChannelName = "1-android";
		if(ChannelName.startsWith(MeizuChannelPrefix)) {
			preloadPicInfoList.add(new BrowserDatabaseHelper.PreloadPicInfoList("魅族官网", "meizu_home.png", new String[]{"http://www.meizu.com/"}));
			preloadPicInfoList.add(new BrowserDatabaseHelper.PreloadPicInfoList("魅族产品", "meizu_pro.png", new String[]{"http://www.meizu.com/cn/m8.html"}));
			preloadPicInfoList.add(new BrowserDatabaseHelper.PreloadPicInfoList("魅族论坛", "meizu_bbs.png", new String[]{"http://bbs.meizu.com/"}));
			needCommon = false;
		}
		
		return needCommon;
	}
}
