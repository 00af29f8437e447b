/*
 * Read-only suggestion provider for the title bar. query() takes the typed text from
 * selectionArgs[0]. The search_the_web URL returns one row naming the default engine. Every other
 * URL searches history, bookmarks first. The search_engine URL puts a search row in front of those
 * results, and the url URL also adds top sites. Rows are collected as SuggestionEntry objects and
 * handed out through ArrayListSuggestionCursor. The static helpers build search URLs and the
 * searchable_keywords text that these queries match against.
 */
package cn.quararen.browser.model;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.URLUtil;

import cn.quararen.browser.R;
import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.model.ArrayListSuggestionCursor.SuggestionEntry;
import cn.quararen.browser.util.QuararenConstants;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Suggestions for the title bar: history and bookmarks, top sites, and a search with the default
 * engine. The query's one selection argument is the typed text; the rows match on
 * searchable_keywords, which hold the url and the title.
 */
public class QuaraRenUrlDataProvider extends ContentProvider {

	/**
	 * All four URLs share one authority. The path picks which set of rows query() returns.
	 */
	public static final Uri MIRENRURL_URI = Uri.parse(QuararenConstants.CONTENT_URI_SUGGEST + "url");
	public static final Uri MIRENRURL_HISTORY_URI = Uri.parse(QuararenConstants.CONTENT_URI_SUGGEST + "history");
	public static final Uri MIRENRURL_SEARCH_THE_WEB_URI = Uri.parse(QuararenConstants.CONTENT_URI_SUGGEST + "search_the_web");
	public static final Uri MIRENRURL_SEARCH_ENGINE_URI = Uri.parse(QuararenConstants.CONTENT_URI_SUGGEST + "search_engine");

	private static final int MATCH_URL = 0;
	private static final int MATCH_HISTORY = 1;
	private static final int MATCH_SEARCH_THE_WEB = 2;
	private static final int MATCH_SEARCH_ENGINE = 3;
	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URI_MATCHER.addURI(QuararenConstants.AUTHORITY_SUGGEST, "url", MATCH_URL);
		URI_MATCHER.addURI(QuararenConstants.AUTHORITY_SUGGEST, "history", MATCH_HISTORY);
		URI_MATCHER.addURI(QuararenConstants.AUTHORITY_SUGGEST, "search_the_web", MATCH_SEARCH_THE_WEB);
		URI_MATCHER.addURI(QuararenConstants.AUTHORITY_SUGGEST, "search_engine", MATCH_SEARCH_ENGINE);
	}

	/** Search url templates by engine id: 0 Baidu, 1 Google, 2 Bing, 3 Yahoo. */
	private static final String[] SEARCH_URLS = {
		"http://m.baidu.com/s?ie=utf-8&word=%s",
		"http://www.google.com/m?q=%s",
		"http://m.bing.com/search?q=%s",
		"http://search.yahoo.com/search?p=%s"
	};
	/**
	 * Indexed by the same engine id as SEARCH_URLS and ENGINE_LABELS, so the three arrays must
	 * stay in step.
	 */
	private static final int[] ENGINE_ICONS = {
		R.drawable.icon_baidu, R.drawable.icon_google, R.drawable.icon_bing, R.drawable.icon_yahoo
	};
	private static final int[] ENGINE_LABELS = {
		R.string.baidu_search_suggest_label, R.string.google_search_suggest_label,
		R.string.bing_search_suggest_label, R.string.yahoo_search_suggest_label
	};

	/**
	 * Case-insensitive. Both parts are optional, so a string without them passes through
	 * unchanged.
	 */
	private static final Pattern URL_PREFIX = Pattern.compile("(?i)^(https?://)?(www\\.)?");
	/**
	 * A string because SQLiteDatabase.query takes its row limit as text.
	 */
	private static final String MAX_ROWS = "20";

	private BrowserDatabaseHelper mOpenHelper;

	public static String getSearchUrl(int engine, String query) {
		// An engine id outside 0..3 throws ArrayIndexOutOfBoundsException. The query replaces the
		// %s placeholder.
		return URLUtil.composeSearchUrl(query, SEARCH_URLS[engine], "%s");
	}

	/** The url without "http(s)://" and "www.", then the title. */
	public static String getSearchableKeywords(String url, String title) {
		String keywords = url == null ? "" : URL_PREFIX.matcher(url).replaceFirst("");
		return title == null ? keywords : keywords + " " + title;
	}

	/** Drops a quick-search shortcut ("g ", "w ", "d ", "l ") or a leading "http(s)://" and "www.". */
	public static String handleKnownQueryPrefix(String text) {
		// "g cats" becomes "cats". "g " alone is too short and falls through to the prefix strip.
		if (text.length() > 2 && text.charAt(1) == ' ' && "gwdl".indexOf(text.charAt(0)) >= 0) {
			return text.substring(2);
		}
		return URL_PREFIX.matcher(text).replaceFirst("");
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new BrowserDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// Callers must pass at least one selection argument, or this throws.
		String text = selectionArgs[0];
		int match = URI_MATCHER.match(uri);
		// Returns one row before the database is opened, with the typed text and the engine label.
		if (match == MATCH_SEARCH_THE_WEB) {
			int engine = BrowserSettings.getInstance().getDefaultSearchEngine();
			return new JSONArraySuggestionCursor(new JSONArray().put(text),
					new JSONArray().put(getContext().getString(ENGINE_LABELS[engine])),
					ENGINE_ICONS[engine], null, "UTF-8");
		}
		ArrayList<SuggestionEntry> rows = new ArrayList<SuggestionEntry>();
		// The search row goes first so it leads the list. It is skipped when nothing was typed.
		if (match == MATCH_SEARCH_ENGINE && text.length() > 0) {
			rows.add(searchEntry(text));
		}
		// Wrapped in % so the text may appear anywhere in the keywords. For example, "w news"
		// becomes "%news%".
		String[] args = new String[] { "%" + handleKnownQueryPrefix(text) + "%" };
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// Sorted so bookmarks come first, then by visit count and recency, with at most 20 rows.
		addRows(rows, db.query("history", new String[] { "title", "url", "bookmark" },
				"searchable_keywords LIKE ?", args, null, null,
				"bookmark DESC, visits DESC, date DESC", MAX_ROWS));
		// Only the url suggestions include top sites.
		if (match == MATCH_URL) {
			// The constant "1" fills the bookmark column, so top sites get the bookmark icon.
			addRows(rows, db.query("topsite", new String[] { "title", "url", "1" },
					"searchable_keywords LIKE ?", args, null, null, "number", MAX_ROWS));
		}
		return new ArrayListSuggestionCursor(rows);
	}

	private SuggestionEntry searchEntry(String text) {
		int engine = BrowserSettings.getInstance().getDefaultSearchEngine();
		return new SuggestionEntry().setText1(text)
				.setText2(getContext().getString(ENGINE_LABELS[engine]))
				.setIcon1(String.valueOf(ENGINE_ICONS[engine])).setQuery(text);
	}

	/** One row per url: title, url, and the bookmark or history icon by column 2. */
	private static void addRows(ArrayList<SuggestionEntry> rows, Cursor c) {
		// Rows are gathered separately and then merged into the caller's list with
		// SuggestionEntry.mergeToList.
		ArrayList<SuggestionEntry> found = new ArrayList<SuggestionEntry>();
		while (c.moveToNext()) {
			String url = c.getString(1);
			// Each row opens its url with ACTION_VIEW when picked.
			found.add(new SuggestionEntry().setText1(c.getString(0)).setText2Url(url)
					.setIcon1(String.valueOf(c.getInt(2) == 1 ? R.drawable.ic_search_category_bookmark
							: R.drawable.ic_search_category_history))
					.setIntentAction(Intent.ACTION_VIEW).setIntentData(url));
		}
		// Closed here, so callers pass a fresh cursor and must not use it afterwards.
		c.close();
		SuggestionEntry.mergeToList(rows, found);
	}

	@Override
	public String getType(Uri uri) {
		// Every URL, known or not, reports the suggestion MIME type.
		return SearchManager.SUGGEST_MIME_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The provider is read-only. Every write throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
