/*
 * Holds process-wide static download settings that code in this package fills through protected
 * setters and reads through getters, most of which throw IllegalArgumentException while a value is
 * null or empty. The storage directory can come from four places: setStorageDir, the provider
 * authority when nothing is set yet, resetStorageDir, or saved preferences read by
 * initializeDownloadConfigurations, which overwrites whatever was there. Setting the provider
 * authority also derives the content URI. The Wi-Fi pause flag is kept both in the default
 * SharedPreferences and in a static field; the setter writes both, and initialization copies the
 * preference into the field.
 */
package cn.quararen.common2.downloadmanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;

/**
 * Download manager settings: receiver, service and provider names, the
 * storage directory, per-domain and concurrent task limits, and whether
 * downloads pause when Wi-Fi is disconnected.
 */

// 应用设置
public class AppSettings {

    /**
     * Appended to the external storage root and then to the caller's sub folder; the trailing
     * slash lets the sub folder join directly.
     */
    private static final String DEFAULT_CACHE_FOLDER = "/quararen_browser/.cache/";
    /**
     * It has no trailing slash, so the default directory ends in "downloads".
     */
    private static final String DEFAULT_DOWNLOAD_FOLDER = "/quararen_browser/downloads";

    public static final String PREF_PAUSE_DOWNLOAD_ON_WIFI_DISCONNECTED = "pref_pause_download_on_wifi_disconnected";
    /**
     * Read by initializeDownloadConfigurations, but nothing in this class writes it.
     */
    public static final String PREF_DOWNLOAD_FOLDER = "pref_download_folder";

    private static String downloadReceiverClassName; // 广播通知类名
    private static String downloadProviderAuthorities; // 内容提交者权限
    private static Uri downloadProviderContentUri; // 内容提供者URI
    private static String storageDir; // 存储目录
    private static String downloadServiceClassName; // 下载服务类名
    private static String appPackageName; // 应用包名
    /**
     * Integer.MAX_VALUE means no practical cap until a setter runs; the setters accept any int
     * without checks.
     */
    private static int maxDownloadingTasksPerDomain = Integer.MAX_VALUE; 
    private static int maxConcurrentDownloadingTasks = Integer.MAX_VALUE; 

    // 暂停Wifi断开时的下载任务
    private static boolean pauseDownloadWhenWifiDisconnected = true;

    /**
     * Unlike the other string getters, an unset package name yields an empty string rather than an
     * exception.
     */
    public static final String getAppPackageName() {

        if (appPackageName != null && appPackageName.length() != 0) {
            return appPackageName;
        }

        return "";
    }

    protected static final void setAppPackageName(String appPackageName) {
        AppSettings.appPackageName = appPackageName;
    }

    public static final String getDownloadReceiverClassName() {

        if (downloadReceiverClassName != null && downloadReceiverClassName.length() != 0) {
            return downloadReceiverClassName;
        }

        throw new IllegalArgumentException(
                "Empty app setting: downloadReceiverClassName");
    }

    protected static final void setDownloadReceiverClassName(
            String downloadReceiverClassName) {
        AppSettings.downloadReceiverClassName = downloadReceiverClassName;
    }

    public static final String getStorageDir() {

        if (storageDir != null && storageDir.length() != 0) {
            return storageDir;
        }

        throw new IllegalArgumentException("Empty app setting: storageDir");
    }

    /**
     * A leading slash is added when it is missing, so "downloads" becomes "/downloads" and "/a/b"
     * is kept as is; null or empty throws.
     */
    public static final void setStorageDir(String dirName) {

        if (dirName == null || dirName.length() == 0) {
            throw new IllegalArgumentException("Empty app setting: dirName");
        }

        if (!dirName.startsWith("/")) {
            storageDir = "/" + dirName;
        } else {
            storageDir = dirName;
        }
    }

    /**
     * If the external storage root is "/sdcard", the directory becomes
     * "/sdcard/quararen_browser/downloads".
     */
    public static final void resetStorageDir() {

        String sdcardDir = Environment.getExternalStorageDirectory().getPath();
        storageDir = sdcardDir + DEFAULT_DOWNLOAD_FOLDER;
    }

    public static final String getDefaultStorageDir() {
        String sdcardDir = Environment.getExternalStorageDirectory().getPath();
        return sdcardDir + DEFAULT_DOWNLOAD_FOLDER;
    }

    /**
     * If subFolder is "img", the path is root + "/quararen_browser/.cache/img". The directories
     * are created when absent, and the path is returned whether or not mkdirs succeeds.
     */
    public static final String getExtenalCacheDir(String subFolder) {
        String sdcardDir = Environment.getExternalStorageDirectory().getPath();
        sdcardDir += DEFAULT_CACHE_FOLDER + subFolder;

        File file = new File(sdcardDir);

        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }

        return sdcardDir;
    }

    public static final String getDownloadProviderAuthorities() {

        if (downloadProviderAuthorities != null
                && downloadProviderAuthorities.length() != 0) {
            return downloadProviderAuthorities;
        }

        throw new IllegalArgumentException(
                "Empty app setting: downloadProviderAuthorities");
    }

    protected static final void setDownloadProviderAuthorities(
            String downloadProviderAuthorities) {
        AppSettings.downloadProviderAuthorities = downloadProviderAuthorities;

        if (TextUtils.isEmpty(storageDir)) {
            storageDir = "/" + downloadProviderAuthorities;
        }

        downloadProviderContentUri = Uri.parse("content://"
                + downloadProviderAuthorities + "/download");
    }

    /**
     * This stays null until setDownloadProviderAuthorities runs, so the getter throws before then.
     */
    public static final Uri getDownloadProviderContentUri() {

        if (downloadProviderContentUri != null) {
            return downloadProviderContentUri;
        }

        throw new IllegalArgumentException(
                "Empty app setting: downloadProviderContentUri");
    }

    public static final boolean getPauseDownloadWhenWifiDisconnected() {
        return pauseDownloadWhenWifiDisconnected;
    }

    public static final void setPauseDownloadWhenWifiDisconnected(
            Context context, boolean pause) {

        // save to SharedPreferences
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context)
                .edit();
        ed.putBoolean(PREF_PAUSE_DOWNLOAD_ON_WIFI_DISCONNECTED, pause);
        // commit writes synchronously before the in-memory flag changes, so the saved value and
        // the field agree once this returns.
        ed.commit();

        // will sync to pauseDownloadWhenWifiDisconnected
        pauseDownloadWhenWifiDisconnected = pause;
    }

    // 初始化下载配置特征值
    public static final void initializeDownloadConfigurations(Context context) {

        boolean pause = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_PAUSE_DOWNLOAD_ON_WIFI_DISCONNECTED,
                        true /* default value */);

        // When no folder was ever saved, the default external downloads directory is used.
        String path = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_DOWNLOAD_FOLDER, getDefaultStorageDir());

        pauseDownloadWhenWifiDisconnected = pause;
        storageDir = path;
    }

    public static final String getDownloadServiceClassName() {

        if (downloadServiceClassName != null
                && downloadServiceClassName.length() != 0) {
            return downloadServiceClassName;
        }

        throw new IllegalArgumentException(
                "Empty app setting: downloadServiceClassName");
    }

    protected static final void setDownloadServiceClassName(
            String downloadServiceClassName) {
        AppSettings.downloadServiceClassName = downloadServiceClassName;
    }

    /**
     * These limits are protected, so only code in this package or subclasses reads or changes
     * them.
     */
    protected static final int getMaxDownloadingTasksPerDomain() {
        return maxDownloadingTasksPerDomain;
    }

    protected static final void setMaxDownloadingTasksPerDomain(
            int maxDownloadingTasksPerDomain) {
        AppSettings.maxDownloadingTasksPerDomain = maxDownloadingTasksPerDomain;
    }

    protected static final int getMaxConcurrentDownloadingTasks() {
        return maxConcurrentDownloadingTasks;
    }

    protected static final void setMaxConcurrentDownloadingTasks(
            int maxConcurrentDownloadingTasks) {
        AppSettings.maxConcurrentDownloadingTasks = maxConcurrentDownloadingTasks;
    }
}
