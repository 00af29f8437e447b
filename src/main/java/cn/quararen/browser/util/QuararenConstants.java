/*
 * Fixes the content-provider URIs and external-storage paths the browser uses. Every provider
 * authority is the shared prefix plus a suffix, and every storage path hangs off one root
 * directory, so changing a prefix moves everything built from it.
 */
package cn.quararen.browser.util;

import android.os.Environment;

public final class QuararenConstants
{
    // The following is the schema for all of our content provider
    public static final String CONTENT_URI_PREFIX           = "content://";
    public static final String AUTHORITY_PREFIX             = "quararen_browser_";

    public static final String AUTHORITY_SUGGEST            = AUTHORITY_PREFIX + "suggest"; // for search suggestion.
    public static final String AUTHORITY_HISTORY            = AUTHORITY_PREFIX + "history"; // for history.
    public static final String AUTHORITY_RSS                = AUTHORITY_PREFIX + "rss"; // for rss.
    public static final String AUTHORITY_METADATA           = AUTHORITY_PREFIX + "metadata";

    public static final String CONTENT_URI_SUGGEST          = CONTENT_URI_PREFIX + AUTHORITY_SUGGEST + "/";
    public static final String CONTENT_URI_HISTORY          = CONTENT_URI_PREFIX + AUTHORITY_HISTORY + "/";
    public static final String CONTENT_URI_RSS              = CONTENT_URI_PREFIX + AUTHORITY_RSS + "/";
    public static final String CONTENT_URI_METADATA         = CONTENT_URI_PREFIX + AUTHORITY_METADATA + "/";

    public static final String PACKAGE_NAME                 = "cn.quararen.browser";
    public static final String DEFAULT_ACTIVITY_NAME        = PACKAGE_NAME   + ".ui.QuaraRenBrowserActivity";

    public static final String ROOT_DIR_NAME = "quararen_browser";
    /**
     * Read once, when the class is initialised, so every path below is fixed to the storage
     * directory reported at that moment.
     */
    public static final String EXTERNAL_STORAGE_DIR = Environment.getExternalStorageDirectory().getPath();

    /**
     * Ends with a slash, so each child path below is appended with no separator of its own and
     * also ends with a slash.
     */
    public static final String STORAGE_ROOT_DIR = EXTERNAL_STORAGE_DIR + "/" + ROOT_DIR_NAME + "/";
    public static final String IMAGECACHE_PATH = STORAGE_ROOT_DIR + "imagecaches/";
    public static final String IMAGECACHE_RSSICON_PATH = STORAGE_ROOT_DIR + "imagecaches/rssIcon/";
    
    public static final String BACKUP_PATH = STORAGE_ROOT_DIR + "backups/";
    public static final String DOWNLOADS__PATH = STORAGE_ROOT_DIR + "downloads/";
    /**
     * Unlike DOWNLOADS__PATH, this path has no storage prefix and no trailing slash, so it is
     * relative to the external storage root.
     */
    public static final String DOWNLOADS_RELATIVE_PATH = ROOT_DIR_NAME + "/downloads";
    public static final String SCREENSHOT_PATH = STORAGE_ROOT_DIR + "screenshot/";

    // The below is hidden dir...

    public static final String CACHE_PATH = STORAGE_ROOT_DIR + ".cache/";
    public static final String PERSIST_PATH = STORAGE_ROOT_DIR + ".persist/";
}
