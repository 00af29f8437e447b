/*
 * Creates and upgrades the browser's SQLite file with three tables: history (whose bookmark column
 * also marks bookmarks), folder and topsite. A static initializer builds preloadQuickAccessLinks
 * once per class load from an optional channel-specific entry, followed by either nothing more or
 * a language-dependent default set. onCreate makes the tables, inserts the one-click-launcher
 * folder and reads back its id. It then inserts one bookmark row per preloaded link into that
 * folder and notifies thumbnail observers. onUpgrade drops every table and reruns onCreate, and
 * getPreloadPic finds the preloaded link that lists a given URL.
 */
package cn.quararen.browser.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.R;
import cn.quararen.browser.util.LanguageUtil;
import cn.quararen.browser.util.QuaraRenVersionChecker;

import java.util.ArrayList;
import java.util.Date;

public class BrowserDatabaseHelper extends SQLiteOpenHelper {

    private static final String LogTag = "browser/BrowserDatabaseHelper";

    private static final String sDatabaseName = "history.db";
    private static final int sDatabaseVersion = 30;
    private final Context mContext;

    public static final String DB_TABLE_HISTORY = "history";
    /**
     * These names are used by other classes to address columns, and they must match the literal
     * names in the CREATE statements in onCreate, which spell them out separately.
     */
    public static final String COLUMN_HISTORY_ID = "_id";
    public static final String COLUMN_HISTORY_TITLE = "title";
    public static final String COLUMN_HISTORY_URL = "url";
    public static final String COLUMN_HISTORY_SEARCHABLE_URL = "searchable_url";
    public static final String COLUMN_HISTORY_SEARCHABLE_KEYWORDS = "searchable_keywords";
    public static final String COLUMN_HISTORY_VISITS = "visits";
    public static final String COLUMN_HISTORY_DATE = "date";
    public static final String COLUMN_HISTORY_CREATED = "created";
    public static final String COLUMN_HISTORY_DESCRIPTION = "description";
    public static final String COLUMN_HISTORY_BOOKMARK = "bookmark";
    public static final String COLUMN_HISTORY_FAVICON = "favicon";
    public static final String COLUMN_HISTORY_THUMBNAIL = "thumbnail";
    public static final String COLUMN_HISTORY_TOUCH_ICON = "touch_icon";
    public static final String COLUMN_HISTORY_USER_ENTERED = "user_entered";
    public static final String COLUMN_HISTORY_FLAGS = "flags";
    public static final String COLUMN_HISTORY_FOLDER_ID = "folder_id";
    public static final String COLUMN_HISTORY_POSITION = "position";
    public static final String COLUMN_HISTORY_MODE = "mode";

    /**
     * The folder table reuses the same column names as history for the fields they share.
     */
    public static final String COLUMN_FOLDER_TITLE = "title";
    public static final String COLUMN_FOLDER_FLAGS = "flags";
    public static final String COLUMN_FOLDER_DATE = "date";
    public static final String COLUMN_FOLDER_CREATED = "created";
    public static final String COLUMN_FOLDER_POSITION = "position";

    public static final String DB_TABLE_FOLDER = "folder";
    public static final int BOOKMARK_FLAGS_ONE_CLICK_LAUNCHER = 0x01;

    public static final String DB_TABLE_TOPSITE = "topsite";
    public static final String COLUMN_TOPSITE_ID = "_id";
    public static final String COLUMN_TOPSITE_INDEX = "number";
    public static final String COLUMN_TOPSITE_URL = "url";
    public static final String COLUMN_TOPSITE_TITLE = "title";
    public static final String COLUMN_TOPSITE_SEARCHABLE_URL = "searchable_url";
    public static final String COLUMN_TOPSITE_SEARCHABLE_KEYWORDS = "searchable_keywords";

    /**
     * Value stored in folder.flags for the one-click-launcher folder; onCreate writes it and then
     * queries by it to find that folder's id.
     */
    public static final int FOLDER_FLAGS_ONE_CLICK_LAUNCHER = 0x01;

    /**
     * Filled once by the static block below; when QuaraRenVersionChecker supplies a
     * channel-specific entry, it comes first.
     */
    public final static PreloadPicInfoList[] preloadQuickAccessLinks;

    static {
        ArrayList<PreloadPicInfoList> infos = new ArrayList<PreloadPicInfoList>();

        PreloadPicInfoList item = QuaraRenVersionChecker.getChannelSpecificPreloadPicInfoList();

        if(null != item){
            infos.add(item);
        }

        // When handleChannelSpecificPreloadPicInfoList returns false, infos keeps only what it
        // already holds. Otherwise one of two fixed default sets is appended, chosen by
        // LanguageUtil.isInternationalVersion().
        if(!QuaraRenVersionChecker.handleChannelSpecificPreloadPicInfoList(infos)){
            // 该渠道有特别的推荐网址，就不使用这些通用的推荐网址了。
        }else if (!LanguageUtil.isInternationalVersion()) {
            // Only each entry's first URL becomes the stored bookmark in onCreate; the other URLs
            // serve only getPreloadPic, so an entry with three URLs is found by any of the three.
            infos.add(new BrowserDatabaseHelper.PreloadPicInfoList("网址导航", "sites.gif", new String[] {"file:///android_asset/navigationHome.html"}));
            infos.add(new BrowserDatabaseHelper.PreloadPicInfoList("百度", "baidu.gif", new String[] {"http://www.baidu.com/", "http://m.baidu.com/",  "http://baidu.com/" }));
            infos.add(new BrowserDatabaseHelper.PreloadPicInfoList("新浪", "sina.gif", new String[] {"http://3g.sina.com.cn/"}));
        } else {
            infos.add(new BrowserDatabaseHelper.PreloadPicInfoList("Top sites", "sites.gif", new String[] {"file:///android_asset/navigationHome.html"}));
            infos.add(new BrowserDatabaseHelper.PreloadPicInfoList("Google", "images_google.gif", new String[] {"http://www.google.com/" }));
            infos.add(new BrowserDatabaseHelper.PreloadPicInfoList("Facebook", "images_facebook.gif", new String[] {"http://facebook.com"}));
            infos.add(new BrowserDatabaseHelper.PreloadPicInfoList("Twitter", "images_twitter.gif", new String[] {"http://twitter.com/" }));
        }

        // The array is sized to however many entries were collected, possibly zero, in which case
        // onCreate inserts no preloaded bookmarks.
        preloadQuickAccessLinks = new PreloadPicInfoList[infos.size()];
        infos.toArray(preloadQuickAccessLinks);
    }

    public BrowserDatabaseHelper(Context context) {
        // Version 30 is passed here; when an existing file has a lower version, SQLiteOpenHelper
        // calls onUpgrade, which rebuilds everything from scratch.
        super(context, sDatabaseName, null, sDatabaseVersion);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column names are written literally here rather than through the constants, so renaming a
        // constant does not rename the column; birdview_tag and birdview_xpath have no constant at
        // all.
        String createHistory = "CREATE TABLE history ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "title" + " TEXT,"
                + "url" + " TEXT,"
                + "searchable_url" + " TEXT,"
                + "searchable_keywords" + " TEXT,"
                + "visits" + " INTEGER,"
                + "date" + " LONG,"
                + "created" + " LONG,"
                + "description" + " TEXT,"
                + "bookmark" + " INTEGER,"
                + "favicon" + " BLOB DEFAULT NULL,"
                + "thumbnail" + " BLOB DEFAULT NULL,"
                + "touch_icon" + " BLOB DEFAULT NULL,"
                + "user_entered" + " INTEGER,"
                + "flags" + " INTEGER,"
                + "folder_id" + " INTEGER,"
                + "position" + " FLOAT,"
                + "birdview_tag" + " TEXT,"
                + "birdview_xpath" + " TEXT,"
                + "mode" + " INTEGER"
                + ");";

        String createFolder = "CREATE TABLE folder ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "title" + " TEXT,"
                + "flags" + " INTEGER,"
                + "date" + " LONG,"
                + "created" + " LONG,"
                + "position" + " FLOAT"
                + ");";

        String createTopSite = "CREATE TABLE topsite ("
                + "_id" + " INTEGER PRIMARY KEY,"
                + "number" + " TEXT,"
                + "title" + " TEXT,"
                + "url" + " TEXT,"
                + "searchable_url" + " TEXT,"
                + "searchable_keywords" + " TEXT"
                + ");";

        // Any SQLException is logged and rethrown, so the SQLiteOpenHelper transaction around
        // onCreate is rolled back and opening the database fails.
        try {
            db.execSQL(createHistory);
            db.execSQL(createFolder);
            db.execSQL(createTopSite);

            // One millisecond timestamp is shared by the folder row and every preloaded bookmark,
            // and it fills date, created and position alike.
            long now = new Date().getTime();

            // Numbers are formatted into the SQL text as quoted literals, while the title goes in
            // as a bind argument. With flags 1 and timestamp N, this yields VALUES (?, '1', 'N',
            // 'N', 'N').
            String fmt = "INSERT INTO folder (`title`, `flags`, `created`, `date`, `position`) VALUES (?, '%d', '%d', '%d', '%d');";
            fmt = String.format(fmt, FOLDER_FLAGS_ONE_CLICK_LAUNCHER, now, now, now);
            
            // 创建系统需要创建的文件夹：历史书签
            String[] args = new String[1];
            // The folder title comes from a string resource, so it follows the device locale at
            // creation time and is not updated later.
            args[0] = mContext.getText(R.string.system_folder_one_click_launcher).toString();
            db.execSQL(fmt, args);

            // ----------- 创建预置内容-----------

            // 这里需要获取刚刚加入的历史书签文件夹的ID
            Cursor cur = null;
            int folderId = -1;
            // Because the table was just created, the only row with this flag is the folder
            // inserted above; ordering by _id makes the first row the oldest if more ever exist.
            cur = db.query(BrowserDatabaseHelper.DB_TABLE_FOLDER, new String[]{"_id"},  BrowserDatabaseHelper.COLUMN_FOLDER_FLAGS+"=?", new String[]{String.valueOf(FOLDER_FLAGS_ONE_CLICK_LAUNCHER)}, "_id", null, null);
            if(cur.moveToFirst())
            {
                folderId = cur.getInt(0);
            }

            cur.close();

            // If the folder id could not be read back, no preloaded bookmarks are inserted and no
            // change is announced.
            if(-1 != folderId)
            {
                for(int i = 0; i< preloadQuickAccessLinks.length; i++)
                {
                    String url = preloadQuickAccessLinks[i].Urls[0];
                    // The variable fileName holds the entry's Title, which becomes the bookmark
                    // title and feeds keyword extraction.
                    String fileName = preloadQuickAccessLinks[i].Title;

                    fmt = "INSERT INTO history (`title`, `url`, `searchable_url`, `searchable_keywords`, `bookmark`, `visits`, `folder_id`, `date`, `position`) " +
                            "VALUES (?, ?, ?, ?, '%d', '%d', '%d', '%d', '%d');";
                    // With folder id 1 and timestamp N, each row gets bookmark '1', visits '3',
                    // folder_id '1', date 'N' and position 'N', so all preloaded rows share one
                    // date and one position.
                    fmt = String.format(fmt, 1, 3, folderId, now, now);
                    // searchable_url is derived from the URL alone, and searchable_keywords from
                    // the URL together with the title.
                    db.execSQL(fmt, new Object[]{fileName, url, BrowserHistoryDataProvider.getSearchable(url), QuaraRenUrlDataProvider.getSearchableKeywords(url, fileName)});
                }

                // Thumbnail-storage observers are told once, after all preload rows are in.
                ThumbnailStorageManager.ThumbnailStorageChangeObservable.getInstance().notifyChanges();
            }
        } catch (SQLException  ex) {
            Log.e(LogTag, "couldn't create table in downloads database");
            throw ex;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        String dropHistory;
        String dropFolder;
        String dropTopSite;

        dropHistory = "DROP TABLE IF EXISTS history";
        dropFolder = "DROP TABLE IF EXISTS folder";
        dropTopSite = "DROP TABLE IF EXISTS topsite";

        try {
            // Every upgrade, whatever oldV and newV are, drops all three tables, so stored
            // history, bookmarks and folders are discarded and replaced by the preloaded content
            // that onCreate inserts.
            db.execSQL(dropHistory);
            db.execSQL(dropFolder);
            db.execSQL(dropTopSite);
        } catch (SQLException ex) {
            Log.e(LogTag, "couldn't drop table in downloads database");
            throw ex;
        }

        // onCreate runs on the same db handle within this upgrade call, so the rebuild is part of
        // the same open.
        onCreate(db);
    }


    /**
     * One quick-access link: a display title, an image file name and one or more URLs, all kept in
     * public mutable fields.
     */
    public static class PreloadPicInfoList {
        public String Title;
        public String PicFileName;
        public String[] Urls;

        public PreloadPicInfoList(String title, String picFileName, String[] url) {
            Title = title;
            PicFileName = picFileName;
            Urls = url;
        }
    }
    
    /**
     * Matches url exactly and case-sensitively against every URL of every preloaded link, in array
     * order, and returns the first link that lists it. For example, the second URL of an entry
     * returns that entry. A null or empty url returns null without searching, as does a URL that
     * matches nothing.
     */
    public static PreloadPicInfoList getPreloadPic(String url)
    {
        if(!TextUtils.isEmpty(url))
        {
            for(int i = 0; i< preloadQuickAccessLinks.length; i++)
            {
                for(String s : preloadQuickAccessLinks[i].Urls) {
                    if (s.equals(url)) {
                        return preloadQuickAccessLinks[i];
                    }
                }
            }
        }

        return null;
    }
}
