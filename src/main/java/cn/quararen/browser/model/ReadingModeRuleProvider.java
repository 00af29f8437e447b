/*
 * Loads reading-mode rules once from the patterns.json asset into a process-wide singleton. It
 * hands out a copy of the first rule whose URL regular expression matches a decoded URL. Each JSON
 * entry becomes a Rule, with optional keys defaulting to empty or false; an IO or JSON failure
 * stops loading and keeps the rules added so far. It also builds a static SQL WHERE clause with
 * one placeholder per listed site pattern.
 */
package cn.quararen.browser.model;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.rssparser.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReadingModeRuleProvider {
    private static final String LOGTAG = ReadingModeRuleProvider.class.getName();

    /**
     * Created lazily on the first getInstance call; later calls ignore their context.
     */
    private static ReadingModeRuleProvider instance = null;
    private ArrayList<Rule> mRules;

    public static ReadingModeRuleProvider getInstance(Context context) {
        if (instance == null) {
            synchronized (LOGTAG) {
                if (instance == null)
                    instance = new ReadingModeRuleProvider(context);
            }
        }

        return instance;
    }

    /**
     * Each value is wrapped in % so LIKE matches it anywhere in searchable_url; the array order
     * matches the placeholders in NovelWebSiteSqlWhere.
     */
    public static final String[] NovelWebSiteSqlWhereArgs = {
            "%fywap%",
            "%qidian%",
            "%qdmm%",
            "%hongxiu%",
            "%book.qq%",
            "%3g.qq%",
            "%220.170.91%",
            "%17k%",
    };

    // WHERE clause selecting mode 1 rules whose searchable_url matches any of the sites above
    public static final String NovelWebSiteSqlWhere;
    static {
        StringBuilder sbSql = new StringBuilder();

        sbSql.append("(").append("mode").append("=")
                .append(1).append(") AND (");
        // One LIKE placeholder per argument, joined by OR; the eight entries give eight
        // placeholders and seven ORs.
        for (int i = 0; i < NovelWebSiteSqlWhereArgs.length; ++i) {
            if (i != 0) {
                sbSql.append(" OR ");
            }
            sbSql.append("searchable_url").append(" LIKE ?");
        }
        sbSql.append(")");

        NovelWebSiteSqlWhere = sbSql.toString();
    }

    private ReadingModeRuleProvider(Context context) {
        mRules = new ArrayList<Rule>();

        AssetManager am = context.getAssets();
        try {
            // The keys read without a try are required; a missing one throws JSONException, which
            // ends loading for this entry and every later one.
            InputStream is = am.open("patterns.json");
            String jsonString = Strings.convertStreamToString(is);
            JSONObject json = new JSONObject(jsonString);

            JSONArray patterns = json.getJSONArray("patterns");
            int count = patterns.length();
            for (int i = 0; i < count; ++i) {
                JSONObject pattern = patterns.getJSONObject(i);
                JSONArray urlPattern = pattern.getJSONArray("url_pattern");
                JSONArray title = pattern.getJSONArray("title");
                JSONArray content = pattern.getJSONArray("content");
                JSONArray previousLink = pattern.getJSONArray("previous_link");
                JSONArray nextLink = pattern.getJSONArray("next_link");
                String firstPage = pattern.getString("first_page");
                boolean cacheable = pattern.getBoolean("cacheable");
                int mcacheKeepAlive = 0;
                // Absent keep-alive means 0; when present it is read as a string and parsed as an
                // integer.
                if (pattern.has("mcache_keep_alive"))
                {
                    mcacheKeepAlive = Integer.valueOf(pattern.getString("mcache_keep_alive"));
                }
                String comments = "";
                // Comments, wap_site, wap_like and ads are optional, and a missing or mistyped
                // value keeps the default set just above.
                try {
                    comments = pattern.getString("comments");
                }
                catch (JSONException e) {
                }
                boolean wapSite = false;
                try {
                    wapSite = pattern.getBoolean("wap_site");
                }
                catch (JSONException e) {
                }
                boolean wapLike = false;
                try {
                    wapLike = pattern.getBoolean("wap_like");
                }
                catch (JSONException e) {
                }
                String ads = "";
                try {
                    ads = pattern.getString("ads");
                }
                catch (JSONException e) {
                }
                Rule r = new Rule(urlPattern, title, content, previousLink, nextLink, comments, wapSite, wapLike, mcacheKeepAlive, cacheable, ads);
                r.firstPage = new String(firstPage);
                mRules.add(r);
            }

            Log.d(LOGTAG, "Reading mode rules found: " + mRules.size());
        }
        catch (IOException e) {
            Log.e(LOGTAG, e.toString());
        }
        catch (JSONException e) {
            Log.e(LOGTAG, e.toString());
        }
    }

    /**
     * Fields are public and mutable, which is why getRuleFromUrl hands out copies rather than the
     * cached rules.
     */
    public class Rule {
        public ArrayList<String> urlPatterns;
        public ArrayList<String> titlePaths;
        public ArrayList<String> contentPaths;
        public ArrayList<String> preLinkUrls;
        public ArrayList<String> nextLinkUrls;
        public String comments;
        public String firstPage = null;
        public String ads;
        public boolean isWapSite = false;
        public boolean isWapLike = false;
        public boolean isCacheable = false;
        public int mcacheKeepAlive;

        /**
         * Copies every list so a caller's edits leave the cached rule intact; firstPage stays null
         * when the source has none.
         */
        Rule(Rule r) {
            urlPatterns = new ArrayList<String>(r.urlPatterns);
            titlePaths = new ArrayList<String>(r.titlePaths);
            contentPaths = new ArrayList<String>(r.contentPaths);
            preLinkUrls = new ArrayList<String>(r.preLinkUrls);
            nextLinkUrls = new ArrayList<String>(r.nextLinkUrls);
            comments = r.comments;
            isWapSite = r.isWapSite;
            isWapLike = r.isWapLike;
            mcacheKeepAlive = r.mcacheKeepAlive;
            isCacheable = r.isCacheable;
            ads = r.ads;

            if (r.firstPage != null) {
                firstPage = r.firstPage;
            }
        }

        /**
         * A non-string element stops filling at that point, leaving that list and the later ones
         * holding only what was added before.
         */
        Rule(JSONArray urlPatterns, JSONArray titlePaths, JSONArray contentPaths,
                JSONArray preLinkUrls, JSONArray nextLinkUrls, String comments, boolean wapSite, boolean wapLike,
                int mcacheKeepAlive, boolean isCacheable, String ads) {
            this.urlPatterns = new ArrayList<String>();
            this.titlePaths = new ArrayList<String>();
            this.contentPaths = new ArrayList<String>();
            this.preLinkUrls = new ArrayList<String>();
            this.nextLinkUrls = new ArrayList<String>();
            this.comments = comments;

            this.isWapSite = wapSite;
            this.isWapLike = wapLike;
            this.mcacheKeepAlive = mcacheKeepAlive;
            this.isCacheable = isCacheable;
            this.ads = ads;
            try {
                for (int i = 0; i < urlPatterns.length(); ++i) {
                    this.urlPatterns.add(urlPatterns.getString(i));
                }

                for (int i = 0; i < titlePaths.length(); ++i) {
                    this.titlePaths.add(titlePaths.getString(i));
                }

                for (int i = 0; i < contentPaths.length(); ++i) {
                    this.contentPaths.add(contentPaths.getString(i));
                }

                for (int i = 0; i < preLinkUrls.length(); ++i) {
                    this.preLinkUrls.add(preLinkUrls.getString(i));
                }

                for (int i = 0; i < nextLinkUrls.length(); ++i) {
                    this.nextLinkUrls.add(nextLinkUrls.getString(i));
                }
            }
            catch (JSONException e) {
                Log.e(LOGTAG, e.getMessage());
            }
        }
    }

    /**
     * Decodes twice, first with Uri.decode and then with URLDecoder, which also turns + into a
     * space; "a%2520b" becomes "a%20b" and then "a b". A malformed escape makes URLDecoder throw,
     * giving null. Patterns are compiled on every call, must match the whole URL, and the first
     * rule in file order wins.
     */
    public Rule getRuleFromUrl(String url) {
        // remove escaped sequence
        url = Uri.decode(url);
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        boolean found = false;

        Rule r = null;
        try {
            url = URLDecoder.decode(url);
        }
        catch (IllegalArgumentException e) {
            Log.e(LOGTAG, "error", e);
            return null;
        }
        for (int i = 0; i < mRules.size(); ++i) {
            r = mRules.get(i);
            for (int j = 0; j < r.urlPatterns.size(); ++j) {
                String pattern = r.urlPatterns.get(j);
                Pattern compiledPattern = Pattern.compile(pattern);
                Matcher m = compiledPattern.matcher(url);
                if (m.matches()) {
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }

        // found is set only after r is assigned, so a match always returns a copy of that rule.
        if (found && r != null) {
            return new Rule(r);
        }
        else {
            return null;
        }
    }
}
