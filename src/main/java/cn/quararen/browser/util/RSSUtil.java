/*
 * Seeds the RSS subscriptions from a bundled OPML resource exactly once and reads bundled OPML
 * feed lists. A three-state import flag in the default shared preferences (not imported,
 * importing, imported) keeps getDefaultRSS from importing twice. waitForDefaultRSSImported polls
 * that flag and re-calls getDefaultRSS until it reads "imported". The get, set and import methods
 * are static synchronized, so they share the class lock and an import cannot interleave with
 * another status change.
 */
package cn.quararen.browser.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.quararen.browser.R;
import cn.quararen.browser.model.OPMLHandler;
import cn.quararen.browser.model.RSSDatabaseHelper;
import cn.quararen.browser.model.RSSFeed;
import cn.quararen.browser.ui.QuaraRenImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RSSUtil {
    /**
     * Preference key under which one of the three DEFAULT_RSS_FEED_* states below is stored.
     */
    public static final String DEFAULT_RSS_FEED_IMPORT_STATUS = "default_rss_feed_import_status";
    public static final int DEFAULT_RSS_FEED_NOT_IMPORTED = 0;
    public static final int DEFAULT_RSS_FEED_IMPORTING = 1;
    public static final int DEFAULT_RSS_FEED_IMPORTED = 2;

    private static String LOG_TAG = "cn.quararen.browser.rssutil";

    public static synchronized int getDefaultRssImportStatus(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key reads as DEFAULT_RSS_FEED_NOT_IMPORTED, so a fresh install always starts
        // an import.
        int value = prefs.getInt(DEFAULT_RSS_FEED_IMPORT_STATUS,
                DEFAULT_RSS_FEED_NOT_IMPORTED);

        return value;
    }
    
    public static synchronized void setDefaultRssImportStatus(Context context, int status) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt(DEFAULT_RSS_FEED_IMPORT_STATUS, status);
        // commit writes synchronously, so the new status can be read back as soon as this returns.
        ed.commit();
    }
    
    public static synchronized void getDefaultRSS(Context context) {        
        int rssImportStatus = getDefaultRssImportStatus(context);

        // A status of importing or imported means an earlier call has already claimed or finished
        // the work, so nothing is repeated.
        if ((rssImportStatus == DEFAULT_RSS_FEED_IMPORTING) || (rssImportStatus == DEFAULT_RSS_FEED_IMPORTED)) {
            return;
        }

        // Any existing subscription counts as a finished import, and the flag is set so this
        // database query is not repeated.
        List<RSSFeed> rssFeedList = RSSDatabaseHelper.getFeedsWithoutItemDetails(context, false);
        if ((rssFeedList != null) && !rssFeedList.isEmpty()) {
            setDefaultRssImportStatus(context, DEFAULT_RSS_FEED_IMPORTED);
            return;
        }

        // The flag is claimed before the slow parse and subscribe work, so a later call returns at
        // the check above.
        setDefaultRssImportStatus(context, DEFAULT_RSS_FEED_IMPORTING);

        List<List<HashMap<String, String>>> mSuggestionlist = null;

        try {
            OPMLHandler opmlHandler = new OPMLHandler();
            opmlHandler.parseXML(context.getResources().openRawResource(
                    R.raw.default_opml));
            mSuggestionlist = opmlHandler.getFeedList();
        } catch (Resources.NotFoundException e) {
            Log.e(LOG_TAG, "", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "", e);
        } catch (SAXException e) {
            Log.e(LOG_TAG, "", e);
        } catch (ParserConfigurationException e) {
            Log.e(LOG_TAG, "", e);
        }
        
        if (mSuggestionlist != null) {
            if (mSuggestionlist.size() > 0) {
                // Only the first category of the default OPML is subscribed. Any other categories
                // are ignored.
                List<HashMap<String, String>> feedList = mSuggestionlist.get(0);
                
                boolean isInternationalVersion = LanguageUtil.isInternationalVersion();
                for (HashMap<String, String> aFeed : feedList) {
                    RSSFeed feed = new RSSFeed();
                    feed.setUrl(aFeed.get("xmlUrl"));
                    feed.setImage(aFeed.get("image"));
                    feed.setTitle(aFeed.get("title"));
                    feed.setEnabled(1);
                    // The custom-feed flag follows the language build, so international builds
                    // mark these seeded feeds as custom.
                    feed.setFlag(RSSFeed.Flag.IS_CUSTOM_FEED, isInternationalVersion);
                    RSSDatabaseHelper.subscribeFeed(context, feed);
                }

                // Registers the bundled drawables as the icons for these icon URLs, so the default
                // feeds show an icon without a download.
                QuaraRenImageView.setRssIcon(context, R.drawable.rss_default_icon_cnbeta,
                        "http://www.vendor.example/images/news/images_035_cnbeta.gif");
                QuaraRenImageView.setRssIcon(context, R.drawable.rss_default_icon_qiushi,
                        "http://www.vendor.example/images/news/images_032_qiushi.gif");
                QuaraRenImageView.setRssIcon(context, R.drawable.rss_default_icon_sina,
                        "http://www.vendor.example/images/news/images_023_sina.gif");
                QuaraRenImageView.setRssIcon(context, R.drawable.rss_default_icon_sohunews,
                        "http://www.vendor.example/images/news/images_036_sohunews.gif");
                QuaraRenImageView.setRssIcon(context, R.drawable.rss_default_icon_wudang,
                        "http://www.vendor.example/images/news/images_033_wudang.gif");
                
                // Imported is recorded only after every feed in the category has been subscribed
                // and the icons registered.
                setDefaultRssImportStatus(context, DEFAULT_RSS_FEED_IMPORTED);
            }
        }
    }
    
    /**
     * Blocks the calling thread, polling every 500 ms and calling getDefaultRSS on each pass. It
     * returns only once the flag reads imported. Interrupts and SQLite errors are logged and the
     * loop goes on.
     */
    public static void waitForDefaultRSSImported(Context context) {
        while (true) {
            if (getDefaultRssImportStatus(context) != DEFAULT_RSS_FEED_IMPORTED) {
                try {
                    getDefaultRSS(context);
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "sleep error", e);
                } catch (SQLiteException e) {
                    Log.e(LOG_TAG, "SQL error", e);
                }
            } else {
                break;
            }
        }
    }
    
    /**
     * Returns the builtin feeds whose "xmlUrl" appears in no OPML feed. A null or empty OPML list
     * returns builtinFeedList itself, and a null builtin list with a non-empty OPML list returns
     * null. For example, OPML [a] with builtin [a, b] gives a new list [b]. The comparison is
     * case-sensitive.
     */
    public static List<HashMap<String, String>> getSuggestionList(
            List<HashMap<String, String>> opmlFeedList,
            List<HashMap<String, String>> builtinFeedList) {

        List<HashMap<String, String>> result = null;
        if (opmlFeedList == null) {
            result = builtinFeedList;
        } else if (0 == opmlFeedList.size()) {
            result = builtinFeedList;
        } else if (builtinFeedList == null) {
            result = null;
        } else {
            List<HashMap<String, String>> newBuiltinFeedList = new ArrayList<HashMap<String, String>>();
            for (HashMap<String, String> aBuiltinFeed : builtinFeedList) {
                boolean found = false;
                for (HashMap<String, String> aOpmlFeed : opmlFeedList) {
                    if (aBuiltinFeed.get("xmlUrl")
                            .equals(aOpmlFeed.get("xmlUrl"))) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    newBuiltinFeedList.add(aBuiltinFeed);
                }
            }

            result = newBuiltinFeedList;
        }

        return result;
    }

    /**
     * Parses R.raw.opml again on every call and returns the first feed in any category whose
     * "xmlUrl" equals url, ignoring case. It returns null when nothing matches or the parse fails.
     */
    public static HashMap<String, String> getQuararenBuiltinFeedInfo(Context context, String url) {
        List<List<HashMap<String, String>>> quararenBuiltinFeedList = getFeedListFromOPML(context, R.raw.opml);
        if (quararenBuiltinFeedList != null) {
            for (List<HashMap<String, String>> aCategory : quararenBuiltinFeedList) {
                for (HashMap<String, String> aFeed : aCategory) {
                    if (url.equalsIgnoreCase(aFeed.get("xmlUrl"))) {
                        return aFeed;
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Any of the four caught exceptions is logged and turns into a null return, so callers must
     * treat null as "no list".
     */
    public static List<List<HashMap<String, String>>> getFeedListFromOPML(Context context, int rawOpmlRes) {
        try {
            OPMLHandler opmlHandler = new OPMLHandler();
            opmlHandler.parseXML(context.getResources().openRawResource(rawOpmlRes));
            return opmlHandler.getFeedList();
        } catch (Resources.NotFoundException e) {
            Log.e(LOG_TAG, "", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "", e); 
        } catch (SAXException e) {
            Log.e(LOG_TAG, "", e);
        } catch (ParserConfigurationException e) {
            Log.e(LOG_TAG, "", e);
        }
        
        return null;
    }
}
