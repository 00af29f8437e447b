/*
 * Manages the versioned yellow page JSON data, which is bundled as an asset per language and can
 * be replaced by newer files downloaded into the versionable folder. The language group (Korean,
 * international or Chinese) picks the preference key, the built-in version and the asset name.
 * getLocalVersion never reports less than the built-in version, and getInputStream uses that to
 * choose between the asset and the downloaded file. doUpgradeNow fetches a newer file and loads it
 * through BrowserYellowPageDataProvider.
 */
package cn.quararen.browser.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import cn.quararen.browser.model.BrowserYellowPageDataProvider;
import cn.quararen.common.BasicVersionableData;
import cn.quararen.common.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class VersionableYellowPageInfo extends BasicVersionableData {

    public final static String LOG_TAG = "com.quararen.browser.util.BasicVersionableData";

    /**
     * Versions of the bundled assets; a downloaded file is used only when its version is higher.
     */
    private static final int YELLOW_PAGE_RES_VERSION_EN = 0;
    private static final int YELLOW_PAGE_RES_VERSION_CN = 3;
    private static final int YELLOW_PAGE_RES_VERSION_KO = 0;
    private static VersionableYellowPageInfo mInstance = new VersionableYellowPageInfo();
    private static final String PREF_DATA_VERSION_KEY_CN = "yellowpage_cn";
    private static final String PREF_DATA_VERSION_KEY_EN = "yellowpage_en";
    private static final String PREF_DATA_VERSION_KEY_KO = "yellowpage_ko";

    public static VersionableYellowPageInfo getInstance() {
        return mInstance;
    }

    private VersionableYellowPageInfo() {
    }

    @Override
    public String getVersionDataKey() {
        // Korean is checked first, so a Korean locale uses yellowpage_ko even when
        // LanguageUtil.isInternationalVersion is true.
        return Locale.getDefault().getLanguage().equals(Locale.KOREAN.toString()) ? PREF_DATA_VERSION_KEY_KO :
                LanguageUtil.isInternationalVersion() ? PREF_DATA_VERSION_KEY_EN : PREF_DATA_VERSION_KEY_CN;
    }

    @Override
    public int getLocalVersion(Context context) {
        int ver = super.getLocalVersion(context);
        int resDataVer = getResBuiltinVersion();

        // Returns the larger of the stored and built-in versions: for Chinese, a stored 2 gives 3
        // and a stored 5 gives 5.
        return ver <= resDataVer ? resDataVer : ver;
    }

    @Override
    public boolean doUpgradeNow(Context context, int oldVersion, int newVersion) throws IOException {
        Log.v(LOG_TAG, String.format("trying to upgrade yellow page data from %d to %d", oldVersion, newVersion));

        if (oldVersion < newVersion) {
            // For version 4 under key yellowpage_cn this is yellowpage_cn_v4.json, fetched from
            // the channel server data folder and written into the versionable folder.
            String fileName = getVersionableFileName(newVersion);
            String fileUrl = String.format("%s/%s", QuaraRenVersionChecker.getChannelServerDataFolderUrl(), fileName);
            File dir = getVersionableFileFolder(context);
            File file = new File(dir, fileName);
            FileOutputStream output = new FileOutputStream(file);

            // The result is whatever BrowserYellowPageDataProvider.initialize reports for the new
            // file; a failed download returns false.
            if (Network.downloadFile(context, fileUrl, output)) {
                try {
                    return BrowserYellowPageDataProvider.initialize(context, true, new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    Log.e(LOG_TAG, "error", e);
                    return false;

                }
            }
        }

        return false;
    }

    @Override
    public boolean canDeleteFile(Context context, String filename) {
        // The file for the current local version is kept; names compare without regard to case.
        return !getVersionableFileName(getLocalVersion(context)).equalsIgnoreCase(filename);
    }

    public InputStream getInputStream(Context context) throws IOException {
        int localVersion = getLocalVersion(context);
        int resDataVer = getResBuiltinVersion();

        // Because getLocalVersion never drops below the built-in version, this branch means the
        // two are equal, so the bundled asset is read.
        if (localVersion <= resDataVer) {
            InputStream stream;
            AssetManager am = context.getAssets();

            if (Locale.getDefault().getLanguage().equals(Locale.KOREAN.toString())) {
                stream = am.open("yellowpage-ko.json");
            } else if (LanguageUtil.isInternationalVersion()) {
                stream = am.open("yellowpage-en.json");
            } else {
                stream = am.open("yellowpage.json");
            }

            return stream;

        } else {
            File dir = getVersionableFileFolder(context);
            String fileName = getVersionableFileName(localVersion);
            return new FileInputStream(new File(dir, fileName));
        }
    }

    private int getResBuiltinVersion() {
        int resDataVer;

        // Uses the same language order as getVersionDataKey and getInputStream, so the three must
        // stay in step.
        if (Locale.getDefault().getLanguage().equals(Locale.KOREAN.toString())) {
            resDataVer = YELLOW_PAGE_RES_VERSION_KO;
        } else if (LanguageUtil.isInternationalVersion()) {
            resDataVer = YELLOW_PAGE_RES_VERSION_EN;
        } else {
            resDataVer = YELLOW_PAGE_RES_VERSION_CN;
        }

        return resDataVer;
    }

    private String getVersionableFileName(int newVersion) {
        return String.format("%s_v%d.json", getVersionDataKey(), newVersion);
    }
}
