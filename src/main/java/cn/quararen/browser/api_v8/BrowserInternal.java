package cn.quararen.browser.api_v8;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.quararen.browser.model.BrowserHistoryDataProvider;

/**
 * Projections and look-ups on the browser's own history table.
 */
public class BrowserInternal {

    /** Read by index: 0 _id, 1 url, 2 visits, 3 date, 4 bookmark, 5 title, 6 favicon, 10 position, 11 created, 12 mode, 13 folder_id. */
    public static final String[] HISTORY_PROJECTION = new String[] {
        "_id", "url", "visits", "date", "bookmark", "title", "favicon", "thumbnail",
        "touch_icon", "user_entered", "position", "created", "mode", "folder_id"
    };

    public static final String[] HISTORY_FOLDER_PROJECTION = new String[] {
        "_id", "title", "flags", "date", "created", "position"
    };

    /**
     * Bookmarks.addBookmark reads index 0 as _id and index 4 as bookmark.
     */
    private static final String[] VISITED_PROJECTION = new String[] {
        "_id", "visits", "title", "url", "bookmark"
    };

    public static Cursor getAllBookmarks(ContentResolver cr) {
        // The caller must close the returned cursor.
        return cr.query(BrowserHistoryDataProvider.HISTORY_URI, new String[] { "url" },
                "bookmark = 1", null, null);
    }

    /** Rows whose url is url in its plain, "www.", "http://" or "http://www." form (https keeps https). */
    public static Cursor getVisitedLike(ContentResolver cr, String url) {
        String[] args = similarUrls(url);
        return cr.query(BrowserHistoryDataProvider.HISTORY_URI, VISITED_PROJECTION,
                similarWhere(args), args, null);
    }

    public static Cursor getVisitedLike(SQLiteDatabase db, String url) {
        String[] args = similarUrls(url);
        return db.query("history", VISITED_PROJECTION, similarWhere(args), args, null, null, null);
    }

    static String[] similarUrls(String url) {
        boolean secure = url.startsWith("https://");
        String s = url;
        if (url.startsWith("http://")) {
            s = url.substring(7);
        } else if (secure) {
            s = url.substring(8);
        }
        if (s.startsWith("www.")) {
            s = s.substring(4);
        }
        if (secure) {
            return new String[] { "https://" + s, "https://www." + s };
        }
        return new String[] { s, "www." + s, "http://" + s, "http://www." + s };
    }

    static String similarWhere(String[] args) {
        // The number of placeholders must equal args.length. similarUrls only returns arrays of
        // length 2 or 4.
        return args.length == 2 ? "url IN (?, ?)" : "url IN (?, ?, ?, ?)";
    }
}
