/*
 * Keeps a SQLite database of per-domain content type and user agent settings, plus a forums table
 * of URLs, and fills the settings from a bundled headers.json asset. upgradeDatabaseAsync compares
 * the JSON version stored in default shared preferences with sCodeJSONVersion. When they differ,
 * it starts a background task that parses the asset, writes every entry in one transaction, and
 * then stores the version. When onUpgrade rebuilds the tables, it resets the stored version to -1,
 * so the next upgradeDatabaseAsync call loads the asset again. The task and onUpgrade lock the
 * same interned string, so an import and a schema rebuild in this process cannot run at the same
 * time.
 */
package cn.quararen.browser.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import cn.quararen.rssparser.util.Strings;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpHeaderDatabaseHelper extends SQLiteOpenHelper  {

	private static final String LogTag = "browser/HttpHeaderDatabaseHelper";
    private static final String sDatabaseName = "httpheader.db";
    private static final String sPrefHeadersJSonVer = "HeadersJSonVers";
    /**
     * Version of the asset's content; changing it makes the stored preference differ, so the next
     * upgradeDatabaseAsync call imports the asset again.
     */
    private static int sCodeJSONVersion = 11;
    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes onUpgrade run on the next open.
     */
    private static final int sDatabaseVersion = 4;
    private Context mContext;

    private static class SyncJSonTask extends AsyncTask<Void, Void, Void> {

        /**
         * Because domain is the primary key, a repeated import overwrites rows with the same
         * domain instead of failing, and rows for domains missing from the asset are left in
         * place.
         */
        private static final String SQL_INSERT_HTTP_HEADERS = "INSERT OR REPLACE INTO httpheader " +
                "(`" + COLUMN_HTTPHEADER_DOMAIN + "`, " +
                "`" + COLUMN_HTTPHEADER_CONTENT_TYPE + "`, " +
                "`" + COLUMN_HTTPHEADER_USER_AGENT + "`) " +
                "VALUES (?, ?, ?);";

        private Context mContext;
        private HttpHeaderDatabaseHelper mDbHelper;

        public SyncJSonTask(Context context) {
            mContext = context;
            // The task owns this helper instance, and the database it opens is closed in the
            // finally block below.
            mDbHelper = new HttpHeaderDatabaseHelper(context);
        }

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (LogTag) {
                InputStream is = null;
                SQLiteDatabase db = null;
                try {
                    // The single-pass loop lets break skip the import while still reaching the
                    // finally block that closes resources.
                    do {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                        int currentHeadersVer = prefs.getInt(sPrefHeadersJSonVer, -1);
                        // The version is checked again here because two tasks may both be started
                        // before either stores the version; the later one then finds a match and
                        // skips.
                        if (sCodeJSONVersion == currentHeadersVer) {
                            break;
                        }
                        AssetManager assetManager = mContext.getAssets();
                        is = assetManager.open("headers.json");
                        String json = Strings.convertStreamToString(is);
                        JSONObject jsonObject = new JSONObject(json);
                        // A missing "headers" key throws JSONException, which is caught below; the
                        // version is not stored, so a later call retries.
                        JSONArray headers = jsonObject.getJSONArray("headers");

                        db = mDbHelper.getWritableDatabase();
                        if (db.isOpen()) {
                            db.beginTransaction();
                            try {
                                int size = headers.length();
                                for (int i = 0; i < size; i++) {
                                    JSONObject header = headers.getJSONObject(i);
                                    String domain = header.getString(COLUMN_HTTPHEADER_DOMAIN);
                                    String contentType = header.getString(COLUMN_HTTPHEADER_CONTENT_TYPE);
                                    // A missing or non-integer field throws JSONException, which
                                    // leaves the loop before setTransactionSuccessful, so
                                    // endTransaction rolls back every row inserted in this run.
                                    int userAgent = header.getInt(COLUMN_HTTPHEADER_USER_AGENT);
                                    Object[] args = {domain, contentType, userAgent};
                                    db.execSQL(SQL_INSERT_HTTP_HEADERS, args);
                                }
                                db.setTransactionSuccessful();
                            } finally {
                                db.endTransaction();
                            }
                            // This point is reached only after the transaction commits; a failed
                            // or unopened database leaves the old version stored, so the import is
                            // retried.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                            editor.putInt(sPrefHeadersJSonVer, sCodeJSONVersion);
                            editor.commit();
                        }
                    } while (false);
                } catch (JSONException ex) {
                    Log.e(LogTag, "parse JSON error", ex);
                } catch (IOException ex) {
                    Log.e(LogTag, "load JSON error", ex);
                } catch (SQLException ex) {
                    Log.e(LogTag, "execute SQL error", ex);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException ex) {
                            Log.e(LogTag, "close stream error", ex);
                        }
                    }
                    if (db != null) {
                        db.close();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Only the preference check runs on the calling thread; parsing and inserting run in the
     * AsyncTask.
     */
    public static void upgradeDatabaseAsync(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int currentHeadersVer = prefs.getInt(sPrefHeadersJSonVer, -1);
        if (sCodeJSONVersion != currentHeadersVer) {
            new SyncJSonTask(context).execute();
        }
    }

	public static final String DB_TABLE_HTTPHEADER = "httpheader";

    public static final String COLUMN_HTTPHEADER_DOMAIN = "domain";
    public static final String COLUMN_HTTPHEADER_CONTENT_TYPE = "content_type";
    public static final String COLUMN_HTTPHEADER_USER_AGENT = "user_agent";

    /**
     * Index 0 matches the domain column when a projection lists the three columns in the order
     * declared above.
     */
    public static final int HTTPHEADER_PROJECTION_URL_INDEX = 0;
    public static final int HTTPHEADER_PROJECTION_CONTENT_TYPE_INDEX = 1;
    public static final int HTTPHEADER_PROJECTION_USER_AGENT_INDEX = 2;

	public static final String DB_TABLE_FORUMS = "forums";

	public static final String COLUMN_FORUMS_URL = "url";
    public static final int FORUMS_PROJECTION_URL_INDEX = 0;

    public HttpHeaderDatabaseHelper(Context context) {
        super(context, sDatabaseName, null, sDatabaseVersion);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(
                "CREATE TABLE httpheader (" +
                    "domain TEXT PRIMARY KEY," +
                    "content_type TEXT," +
                    "user_agent INTEGER" +
                ");");
            db.execSQL(
                "CREATE TABLE forums (" +
                    "url TEXT" +
                ");");
        } catch (SQLException ex) {
            Log.e(LogTag, "couldn't create table in httpheader database", ex);
            // Rethrowing makes the database open fail instead of leaving a database without its
            // tables.
            throw ex;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        synchronized (LogTag) {
            // A version 3 database only needs the forums table. Example: from 3 to 4, the table is
            // added, oldVersion becomes 4, and the method returns with the httpheader rows and the
            // stored JSON version kept. Any other old version, such as 2, falls through to a full
            // drop and rebuild.
            if (oldVersion == 3) {
	            try {
		            db.execSQL("CREATE TABLE IF NOT EXISTS forums (url TEXT);");
		            oldVersion = 4;
	            } catch (SQLException ex) {
		            Log.e(LogTag, "couldn't drop table in httpheader database");
		            throw ex;
	            }
            }
            if (oldVersion == newVersion) {
                return;
            }
            try {
                db.execSQL("DROP TABLE IF EXISTS httpheader");
                db.execSQL("DROP TABLE IF EXISTS forums");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
                // Setting -1 means the stored value can't match sCodeJSONVersion, so the emptied
                // table is filled again by the next upgradeDatabaseAsync call.
                editor.putInt(sPrefHeadersJSonVer, -1);
                editor.commit();
                onCreate(db);
            } catch (SQLException ex) {
                Log.e(LogTag, "couldn't drop table in httpheader database");
                throw ex;
            }
        }
    }

}
