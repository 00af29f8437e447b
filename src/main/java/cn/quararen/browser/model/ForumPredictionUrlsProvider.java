/*
 * Decides whether a URL is a forum page by checking it, with or without a trailing slash, against
 * a set of known index URLs, or against a list of regular expressions. One process-wide instance
 * loads both lists in the background from the forum_urls.json asset, adding index URLs stored in
 * the forums table. addForumIndexPage adds URLs to the set in memory and to that table. The set's
 * lock guards loading and lookups, so isForumUrl waits while loading holds it, though a call made
 * before the load takes the lock sees empty lists.
 */
package cn.quararen.browser.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.rssparser.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that provides URL patterns of forum sites.
 */
public class ForumPredictionUrlsProvider {

	private static final String LOGTAG = ForumPredictionUrlsProvider.class.getName();
	
	private static ForumPredictionUrlsProvider sInstance;
	private Context mContext;
	private HttpHeaderDatabaseHelper mHeaderDBHelper = null;
	private ForumPredictionUrlsProvider (Context context) {
		mContext = context;
		mHeaderDBHelper = new HttpHeaderDatabaseHelper(context);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				try {
					// Holding the lock on mIndexUrls for the whole load keeps lookups out until
					// both lists are filled; mPageExprs is only read under this same lock.
					synchronized(mIndexUrls) {
						InputStream inputStream = mContext.getAssets().open("forum_urls.json");
						String json = Strings.convertStreamToString(inputStream);
						JSONObject jsonObject = new JSONObject(json);
						JSONArray jsonIndexPages = jsonObject.getJSONArray("index_pages");
						int i = 0;
						for (i = 0; i < jsonIndexPages.length(); i++) {
							// The HashMap serves as a set: only keys are checked, and every value
							// is null.
							mIndexUrls.put(jsonIndexPages.getString(i), null);
						}
						JSONArray jsonPageExprs = jsonObject.getJSONArray("page_exprs");
						for (i = 0; i < jsonPageExprs.length(); i++) {
							mPageExprs.add(jsonPageExprs.getString(i));
						}

						SQLiteDatabase db = mHeaderDBHelper.getReadableDatabase();
						if (db != null) {
							Cursor cursor = db.query("forums", null, null, null, null, null, null);
							if (cursor != null && cursor.getCount() > 0) {
								for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
									// Column 0 of each forums row is taken as the stored index
									// URL.
									String url = cursor.getString(0);
									mIndexUrls.put(url, null);
								}
							}
							if (cursor != null)
								cursor.close();
							db.close();
						}
					}

				} catch (IOException e) {
					Log.e(LOGTAG, "Error to open file", e);
				} catch (JSONException e) {
					Log.e(LOGTAG, "Error to parse JSON", e);
				} catch (SQLiteException e) {
					Log.e(LOGTAG, "Error to execute SQL", e);
				}
				return null;
			}
		}.execute();

	}
	/**
	 * The first call creates the instance with its context and starts loading; later calls return
	 * it and ignore their context.
	 */
	public static ForumPredictionUrlsProvider getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new ForumPredictionUrlsProvider(context);
		}
		return sInstance;
	}

	private HashMap <String, String> mIndexUrls = new HashMap<String, String>();
	private ArrayList <String> mPageExprs = new ArrayList<String>();
	
	/**
	 * Indicate whether url is a forum page. If an url's pattern is common for forum sites,
	 * it is also considered as a forum site.
	 */
	public boolean isForumUrl (String url) {
		if (TextUtils.isEmpty(url))
			return false;
		// To prevent concurrent modification exception
		synchronized(mIndexUrls) {
			if (!mIndexUrls.containsKey(url)) {
				if (!mIndexUrls.containsKey(url + "/")) {
					for (String oneRule : mPageExprs) {
						if (url.matches(oneRule)) return true;
					}
					return false;
				}
				else return true;
			}
			else 
				return true;
		}
	}
	
	public void addForumIndexPage (String url) {
		// To prevent concurrent modification exception
		synchronized(mIndexUrls) {
			// Java locks are reentrant, so isForumUrl can take the same lock again here. A URL
			// that is already known, or that matches an expression, is not stored again.
			if (isForumUrl(url)) return;
			mIndexUrls.put(url, null);
		}
		final String _url = url;
		// The row is written off the calling thread, but the in-memory set is already updated, so
		// lookups see the URL at once.
		new AsyncTask <Void, Void, Void> (){
			@Override
			protected Void doInBackground(Void... arg0) {
				SQLiteDatabase db = mHeaderDBHelper.getWritableDatabase();
				if (db == null) {
					return null;
				}
				ContentValues values = new ContentValues();
				values.put("url", _url);
				db.insert("forums", null, values);
				db.close();
				return null;
			}
			
		}.execute();
		return;
	}
}
