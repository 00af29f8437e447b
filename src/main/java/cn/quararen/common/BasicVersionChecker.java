/*
 * Checks a remote XML file for a newer app version, offers the upgrade in a dialog, then downloads
 * and opens the APK. A subclass supplies the URLs and the localized texts. checkNewVersion must
 * run first: it fills the remote-version fields that hasNewAppVersion, startUpgrade and
 * startDownload read. The must-upgrade flag is set only by hasNewAppVersion, so that call must
 * come before startUpgrade for forced upgrades to apply. Once the must-upgrade deadline has
 * passed, the dialog cannot be dismissed, and giving up or a failed download ends the process. The
 * fetched remote version is also kept in the default shared preferences so that canUpgrade works
 * without a fresh download.
 */
package cn.quararen.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.quararen.rssparser.util.DateTimeHelper;
import cn.quararen.rssparser.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 这个类提供基本的远程版本检查与升级功能. <br>
 * 远程版本信息以 xml 形式提供，其位置由 {@link #getVersionableFileUrl} 给出，
 * 已加载的内容可通过 {@link #getLoadedVersionXml()} 获取。
 * <br>
 */
public abstract class BasicVersionChecker {
	//
	// This dialog is LOCALIZED.
	//
	public static final int TextKey_UpgradePromptDialog_Title = 1;
	/**
	 * Ids passed to getLocalizedText. The texts for the Title and MustUpgradeMsg keys are also
	 * used as dialog strings, and MustUpgradeMsg is a String.format pattern that takes the
	 * deadline date.
	 */
	public static final int TextKey_UpgradePromptDialog_Detail = 2;
	public static final int TextKey_UpgradePromptDialog_YesButton = 3;
	public static final int TextKey_UpgradePromptDialog_NoButton = 4;
	public static final int TextKey_UpgradePromptDialog_DontAskButton = 5;
	public static final int TextKey_ProgressDialog_Downloading = 11;
	public static final int TextKey_Result_FailedToUpgrade = 12;

	// Keys for force upgrade.
	public static final int TextKey_UpgradePromptDialog_MustUpgradeMsg = 15;
	/**
	 * Shown in place of the dated must-upgrade text once the deadline is not in the future; see
	 * getInfoView.
	 */
	public static final int TextKey_UpgradePromptDialog_MustUpgradeNowMsg = 16;

	private static final String LOG_TAG = "common/" + BasicVersionChecker.class.getSimpleName();
	/**
	 * A private preferences file of its own, separate from the default shared preferences used for
	 * REMOTE_VERSION and the prompt flag.
	 */
	private static final String PERF_KEY_FILENAME = "versionpref";
	private static final String PERF_KEY_VERSION = "prefVersion";
	private static final String PERF_KEY_VERSION_FIRSTUSAGE = "prefVersionFirstUsage";

	// 此字段用于记录当前启动过程中获取的远程版本 xml
	private String mLoadedVersionXml;
	/**
	 * Stays -1 until a remote file is parsed, so hasNewAppVersion reports nothing before then.
	 * giveupUpgrade sets it to 0, and canUpgrade then reloads it from the stored REMOTE_VERSION.
	 */
	protected int mRemoteAppVersion = -1;
	/**
	 * A version code at or below this one makes the update mandatory. Parsed attributes that are
	 * missing leave 0 here and in mMustUpgradeDeadline.
	 */
	protected int mMustUpgradeAppVersion = -1;
	protected long mMustUpgradeDeadline = -1;
	protected boolean mMustUpgrade = false;

	/**
	 * Written by checkNewVersion to the default shared preferences and read back by canUpgrade.
	 */
	public static final String REMOTE_VERSION = "remote_version";
	/**
	 * Read with a default of true; only the "don't ask" button writes false.
	 */
	public static final String PERF_KEY_PROMPT_FOR_APKUPGRADE = "pref_prompt_for_apkupgrade";

	/*
	 * getLocalizedText
	 * 
	 * returns the localized text for one of the TextKey_* constants above.
	 */
	public abstract CharSequence getLocalizedText(int which);

	/*
	 * 此方法提供版本检查命令的资源位置；子类必须覆盖实现这个URL，以便启动时自动检查最新版本信息
	 */
	public abstract String getVersionableFileUrl();

	/**
	 * Called with mRemoteAppVersion. After giveupUpgrade that value is 0.
	 */
	public abstract String getRemoteApkFileUrl(int version);

	/**
	 * Saves the time only when the stored version code differs from the running one, so the clock
	 * restarts on the first launch after an install or update; getCurrentVersionUsageInHour
	 * measures from it.
	 */
	public static void logCurrentVersionFirstUsage(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(PERF_KEY_FILENAME,
				Context.MODE_PRIVATE);
		int prefVersion = sp.getInt(PERF_KEY_VERSION, 0);
		int currentVersion = getCurrentVersion(ctx);

		if (prefVersion != currentVersion) {
			SharedPreferences.Editor ed = sp.edit();

			ed.putLong(PERF_KEY_VERSION_FIRSTUSAGE,
					DateTimeHelper.getCurrentTimestamp());
			ed.putInt(PERF_KEY_VERSION, currentVersion);
			ed.commit();
		}
	}
	
	/**
	 * 外部扩展接口，子类可以通过覆盖此方法来覆写升级界面中的提示信息
	 * 
	 * @param version
	 * @return
	 */
	public String getUpgradeMessageFile(int version) {
		// Returning null or an empty string makes getUpgradeMessage skip the download and yield
		// "".
		return null;
	}

	/**
	 * Deletes every file in the app's files directory whose name ends in ".apk" (any case). This
	 * includes the package-named file that startDownload writes there.
	 */
	public static void cleanupTemporaryFile(Context ctx) {
		try {
			File fileFolder = ctx.getFilesDir();
			// try to clean existing files
			if (fileFolder != null && fileFolder.exists()
					&& fileFolder.isDirectory()) {

				File[] fileList = fileFolder.listFiles(new FilenameFilter() {

					@Override
					public boolean accept(File dir, String filename) {
						if (TextUtils.isEmpty(filename))
							return false;

						// A name of four characters or fewer is rejected, so a file named exactly
						// ".apk" is kept.
						if (filename.length() <= 4)
							return false;

						return filename.substring(filename.length() - 4)
								.equalsIgnoreCase(".apk");
					};
				});

				if (fileList != null) {
					for (File file : fileList) {
						if (file.exists() && file.isFile()) {
							file.delete();
						}
					}
				}
			}
		} catch (SecurityException ex) {
			// Only SecurityException is caught, and it stops the whole cleanup.
			Log.e(LOG_TAG, "error in cleaning up tmp apk file...", ex);
		}
	}

	/**
	 * 获取当前版本号
	 * 
	 * @return 如果发生错误则返回-1
	 */
	protected static int getCurrentVersion(Context ctx) {
		// Stays -1 when the package info cannot be read.
		int thisVersion = -1;
		PackageInfo pInfo = getPackageInfo(ctx);
		if (pInfo != null) {
			thisVersion = pInfo.versionCode;
		}
		return thisVersion;
	}

	protected static int getCurrentVersionUsageInHour(Context ctx) {
		SharedPreferences sp = ctx.getSharedPreferences(PERF_KEY_FILENAME,
				Context.MODE_PRIVATE);
		// Defaults to 0 when logCurrentVersionFirstUsage never ran, which makes the span count
		// from the epoch.
		long prefVersionFirstUsage = sp.getLong(PERF_KEY_VERSION_FIRSTUSAGE, 0);
		long timespan = DateTimeHelper.getCurrentTimestamp()
				- prefVersionFirstUsage;
		// Integer division truncates: 7,199,999 ms gives 1 hour and 7,200,000 ms gives 2.
		return Long.valueOf(timespan / 3600000L).intValue();
	}

	/*
	 * 获取最新的版本 xml，这个字符串在启动过程中已经通过 {@link #checkNewVersion} 得到
	 */
	public String getLoadedVersionXml() {
		return mLoadedVersionXml;
	}

	/**
	 * 远程检查远程版本信息.
	 * 
	 * @param ctx
	 *            {@link Context} in which the checking is requested.
	 * @return false if downloading failed; otherwise true.
	 */
	public boolean checkNewVersion(Context ctx) {
		try {
			// The raw XML is kept as downloaded so getLoadedVersionXml can return it; an empty
			// result leaves the parsed fields unchanged.
			mLoadedVersionXml = Network.downloadXml(ctx, new URL(
					getVersionableFileUrl()));

			if (!TextUtils.isEmpty(mLoadedVersionXml)) {
				RemoteVersionParser remoteVersion = new RemoteVersionParser();
				remoteVersion.parseXML(mLoadedVersionXml);

				mRemoteAppVersion = remoteVersion.getAppVersion();
				mMustUpgradeAppVersion = remoteVersion.getMustUpgradeVer();
				mMustUpgradeDeadline = remoteVersion.getMustUpgradeDeadline();
				
				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(ctx)
						.edit();
				// Persisting the remote version lets canUpgrade compare versions in a later
				// process without downloading again.
				ed.putInt(REMOTE_VERSION, mRemoteAppVersion);
				ed.commit();
			}
		} catch (MalformedURLException ex) {
			Log.e(LOG_TAG, "error in url...", ex);
		} catch (IOException ex) {
			Log.e(LOG_TAG, "error in downloading...", ex);
			// Only an I/O failure returns false; a malformed URL is logged and falls through to
			// true.
			return false;
		}
		return true;
	}

	/**
	 * 检查远程版本信息，并与本地应用的实际版本比较，以确定是否有新版本需要提示.
	 * 
	 * @param {@link Context} in which the checking is requested.
	 * @return true if a new version is available; otherwise false.
	 */
	public boolean hasNewAppVersion(Context ctx) {
		PackageInfo pInfo = getPackageInfo(ctx);
		if (pInfo == null)
			return false;

		// With mRemoteAppVersion still -1, any real version code is >= it, so no update is
		// reported.
		if (pInfo.versionCode >= mRemoteAppVersion)
			return false;

		// The only place mMustUpgrade is set. For example, local 10, remote 12 and mustUpgradeVer
		// 11 gives true because 10 <= 11.
		mMustUpgrade = pInfo.versionCode <= mMustUpgradeAppVersion;
		return true;
	}

	public void startUpgrade(final Activity context,
			UpgradeEventListener listener) {
		// Stored before the finishing check, so a later callback uses this listener even if no
		// dialog is shown.
		mUpgradeEventListener = listener;
		if (context.isFinishing()) {
			Log.d(LOG_TAG, "the activity has been closed.");
			return;
		}

		SharedPreferences shPerfs = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean promptForApkupgradeEnabled = shPerfs.getBoolean(
				PERF_KEY_PROMPT_FOR_APKUPGRADE, true);

		// All three buttons are built up front; the checks below decide whether the dialog appears
		// and whether it can be cancelled.
		AlertDialog.Builder bld = new AlertDialog.Builder(context)
				.setView(getInfoView(context)).setTitle(getLocalizedText(TextKey_UpgradePromptDialog_Title))
				.setMessage(getLocalizedText(TextKey_UpgradePromptDialog_Detail))
				.setPositiveButton(getLocalizedText(TextKey_UpgradePromptDialog_YesButton), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						startDownload(context);
					}
				})
				.setNeutralButton(getLocalizedText(TextKey_UpgradePromptDialog_NoButton), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						giveupUpgrade(context);
					}
				})
				.setNegativeButton(getLocalizedText(TextKey_UpgradePromptDialog_DontAskButton), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// update the preference here
						SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context)
								.edit();
						// Disables later prompts; startUpgrade then returns early unless the
						// must-upgrade deadline has passed.
						ed.putBoolean(PERF_KEY_PROMPT_FOR_APKUPGRADE, false);
						ed.commit();
						giveupUpgrade(context);
					}
				});

		// check if this is a must-upgrade check
		if (mMustUpgrade 
			&& mMustUpgradeDeadline <= DateTimeHelper.getCurrentTimestamp()) {
			bld.setCancelable(false);
		} else {
			if (!promptForApkupgradeEnabled) {

				if (mUpgradeEventListener != null) {
					// With prompting disabled, the listener is told of a cancel right away and no
					// dialog is shown.
					mUpgradeEventListener.onCancel();
				}

				return;
			} else {
				bld.setCancelable(true);
			}
		}

		// At last, show the dialog.
		bld.create().show();
	}
	
	// gives up the upgrade.
	private void giveupUpgrade(final Activity context) {
		// Setting the remote version to 0 makes later hasNewAppVersion calls report no update in
		// this process.
		mRemoteAppVersion = 0;
		// must-upgrade deadline has passed?
		if (mMustUpgrade 
			&& mMustUpgradeDeadline <= DateTimeHelper.getCurrentTimestamp()) {
			// With the deadline reached, the activity is finished and the process killed, so the
			// listener below is never reached in that case.
			context.finish();
			// mandatory upgrade? has to quit the application.
			android.os.Process.killProcess(android.os.Process.myPid());
		}

		if (mUpgradeEventListener != null) {
			mUpgradeEventListener.onCancel();
		}
	}

	// formats the must-upgrade message with the deadline date.
	protected String getUpgradeDeadlineInterval() {
		// Renders the deadline as yyyy-MM-dd in DateTimeHelper.sBeijingTimeZone, whatever the
		// device zone, and substitutes it into the localized MustUpgradeMsg pattern.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(mMustUpgradeDeadline);
		gc.setTimeZone(DateTimeHelper.sBeijingTimeZone);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(DateTimeHelper.sBeijingTimeZone);
		return String.format(getLocalizedText(
				TextKey_UpgradePromptDialog_MustUpgradeMsg).toString(),
				format.format(gc.getTime()));
	}

	/**
	 * 不显示提示窗口，直接开始更新软件. <b>Caution!</b> Using this method carefully...
	 */
	public void startUpgradeDirectly(final Activity context) {
		// Skips the prompt, the preference check and the must-upgrade handling; the download uses
		// whatever mRemoteAppVersion holds.
		startDownload(context);
	}

	// 根据升级配置创建提示对话框中的信息View.
	private View getInfoView(final Context context) {
		// A scrollable, transparent text view capped at 200 pixels high holds the possibly long
		// release notes.
		TextView lInfoView = new TextView(context);
		lInfoView.setTextSize(15);
		lInfoView.setBackgroundColor(0x00000000);
		lInfoView.setMovementMethod(ScrollingMovementMethod.getInstance());
		lInfoView.setMaxHeight(200);
		lInfoView.setPadding(20, 0, 10, 0);
		lInfoView.setTextColor(Color.WHITE);

		// Windows line endings are normalised so the notes do not show doubled breaks.
		String detail = getUpgradeMessage(context).replace("\r\n", "\n");
		// prepend the must-upgrade information to details
		if (mMustUpgrade) {
			StringBuilder sb = new StringBuilder();
			// prompt deadline information if the date has not been expired.
			if (mMustUpgradeDeadline <= DateTimeHelper.getCurrentTimestamp()) {
				sb.append(getLocalizedText(TextKey_UpgradePromptDialog_MustUpgradeNowMsg));
			} else {
				sb.append(getUpgradeDeadlineInterval());
			}
			sb.append("\n\n");
			sb.append(detail);
			lInfoView.setText(sb.toString());
		} else {
			lInfoView.setText(detail);
		}
		return lInfoView;
	}

	public String getUpgradeMessage(final Context context) {
		// Downloads the notes from the subclass-provided URL for the remote version. Any URL or
		// I/O failure falls back to "".
		String lFileUrl = getUpgradeMessageFile(mRemoteAppVersion);
		if (!TextUtils.isEmpty(lFileUrl)) {
			try {
				return Network.downloadXml(context, new URL(lFileUrl));
			} catch (MalformedURLException ex) {
				Log.e(LOG_TAG, "error in url...", ex);
			} catch (IOException ex) {
				Log.e(LOG_TAG, "error in downloading...", ex);
			}
		}
		return "";
	}

	/*
	 * 开始实际的软件版本下载和升级
	 */
	private void startDownload(final Activity context) {
		// show the progress dialog.
		final ProgressDialog progressDialog = ProgressDialog.show(
				context,
				"",
				getLocalizedText(TextKey_ProgressDialog_Downloading), true);

		// 开始启动下载，在系统下载区中创建我们的apk文件
		FileOutputStream output = null;
		// A fixed, package-named file, so each download overwrites the previous one.
		final String localFileName = context.getPackageName() + ".apk";

		try {
			output = context.openFileOutput(localFileName,
					Context.MODE_WORLD_READABLE);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace();
		} catch (SecurityException ex) {
			Log.e(LOG_TAG, "error in creating apk file...", ex);
		}

		// If the file cannot be opened, the progress dialog is closed and nothing else happens;
		// the listener is not called.
		if (output == null) {
			progressDialog.dismiss();
			return;
		}

		final CharSequence failedText = getLocalizedText(TextKey_Result_FailedToUpgrade);
		String downloadUrl = getRemoteApkFileUrl(mRemoteAppVersion);
		Network.beginDownloadFile(context, downloadUrl, output,
				new Network.PostDownloadHandler() {
					@Override
					public void OnPostDownload(boolean sucess) {
						// The dialog is dismissed and the result acted on only while an owner
						// activity exists or the activity is still running.
						if (progressDialog.getOwnerActivity() != null || !context.isFinishing()) {
							progressDialog.dismiss();
	
							if (sucess) {
								// On success, the saved file is opened with the package-archive
								// MIME type so the system installer takes over.
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(context
										.getFileStreamPath(localFileName)),
										"application/vnd.android.package-archive");
								context.startActivity(intent);
							} else {
								Toast.makeText(context, failedText, Toast.LENGTH_LONG).show();
	
								// On failure past the must-upgrade deadline, the app quits as in
								// giveupUpgrade; otherwise the listener gets onCancel.
								if (mMustUpgrade
										&& mMustUpgradeDeadline <= DateTimeHelper.getCurrentTimestamp()) {
									context.finish();
									// mandatory
									// upgrade?
									// has to
									// quit the
									// application.
									android.os.Process.killProcess(android.os.Process.myPid());
								}
	
								if (mUpgradeEventListener != null) {
									mUpgradeEventListener.onCancel();
								}
							}
						}
					}
				});
	}

	/**
	 * 当用户在升级界面中选择了放弃/取消更新，或升级下载失败时，<br>
	 * 会调用这个回调.
	 */
	public static interface UpgradeEventListener {
		/**
		 * Called when the user declines, when prompting is disabled, or when a download fails
		 * outside a forced upgrade.
		 */
		void onCancel();
	}

	protected UpgradeEventListener mUpgradeEventListener;

	/**
	 * Returns null when the package manager cannot find this package; callers treat null as "no
	 * version known".
	 */
	private static PackageInfo getPackageInfo(Context ctx) {
		PackageInfo pInfo = null;
		try {
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e(LOG_TAG, ex.getMessage());
		}
		return pInfo;
	}

	/**
	 * A SAX handler that reads the attributes of an element named "version" (any case). For
	 * example, appVer="12" mustUpgradeVer="10" gives 12 and 10, and the deadline stays 0 when
	 * absent.
	 */
	private static class RemoteVersionParser extends DefaultHandler {
		private static final String AppVersionAttribute = "appVer";
		private static final String MustUpgradeAppVersionAttribute = "mustUpgradeVer";
		private static final String MustUpgradeDeadlineAttribute = "mustUpgradeDeadline";

		private int mAppVersion;
		private int mMustUpgradeVer;
		private long mMustUpgradeDeadline;

		public int getAppVersion() {
			return mAppVersion;
		}

		public int getMustUpgradeVer() {
			return mMustUpgradeVer;
		}

		public long getMustUpgradeDeadline() {
			return mMustUpgradeDeadline;
		}

		public RemoteVersionParser() {
		}

		public void parseXML(String xmlString) {
			try {
				// getBytes uses the platform default charset; a parser configuration failure is
				// logged and leaves the fields at their defaults.
				SaxXmlParserWrapper.parse(
						new ByteArrayInputStream(xmlString.getBytes()), this);
			} catch (SaxXmlParserWrapper.ConfigParserException e) {
				Log.e(LOG_TAG, "Failed to parse XML " + xmlString);
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// The local name is matched, so a namespaced element is also found by its unprefixed
			// name.
			if (localName.equalsIgnoreCase("version")) {
				mAppVersion = Integer.valueOf(attributes
						.getValue(AppVersionAttribute));
				String str = attributes
						.getValue(MustUpgradeAppVersionAttribute);
				if (!Strings.isNullOrEmpty(str))
					mMustUpgradeVer = Integer.valueOf(str);

				str = attributes.getValue(MustUpgradeDeadlineAttribute);
				if (!Strings.isNullOrEmpty(str))
					mMustUpgradeDeadline = DateTimeHelper.parseDate(str);
			}
		}
	}

	
	/**
	 * Compares the installed version code with the remote version stored by checkNewVersion; the
	 * stored default of -1 means false. It also restores a checker's remote version when that
	 * value is 0 or less, for example after giveupUpgrade.
	 */
	public static boolean canUpgrade(BasicVersionChecker checker, Context context) {
		PackageInfo pInfo = getPackageInfo(context);
		int REMOTE_VERSION_CURR = PreferenceManager
				.getDefaultSharedPreferences(context).getInt(REMOTE_VERSION, -1);
		
		if (checker != null && checker.mRemoteAppVersion <=0)
			checker.mRemoteAppVersion = REMOTE_VERSION_CURR;
		
		return pInfo != null && pInfo.versionCode < REMOTE_VERSION_CURR;
	}
}
