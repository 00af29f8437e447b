/*
 * Creates and versions a SQLite database holding a single music table. The table name, column
 * names and download status codes are public so other code can build queries and values against
 * it. Upgrades keep no data: onUpgrade drops the music table and recreates it from the current
 * schema.
 */
package cn.quararen.browser.model;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MetadataDatabaseHelper extends SQLiteOpenHelper {

	private static final String LogTag = "browser/MetadataDatabaseHelper";
	private static final String sDatabaseName = "metadata.db";
	/**
	 * Raising this version makes onUpgrade run, which deletes every stored music row.
	 */
	private static final int sDatabaseVersion = 1;

	// Constants for music download status
	public static final int MUSIC_STATUS_DOWNLOAD_RUNNING = 1;
	public static final int MUSIC_STATUS_DOWNLOAD_SUCCESS = 2;
	public static final int MUSIC_STATUS_DOWNLOAD_FAIL = 3;

	public static final String DB_TABLE_MUSIC = "music";

	/**
	 * Declared AUTOINCREMENT, so ids of deleted rows are not reused.
	 */
	public static final String COLUMN_MUSIC_ID = "_id";
	public static final String COLUMN_MUSIC_STATUS = "status";
	public static final String COLUMN_MUSIC_DM_ERROR_CODE = "dm_errorcode";
	public static final String COLUMN_MUSIC_CREATE_DATE = "create_date";
	public static final String COLUMN_MUSIC_NAME = "name";
	public static final String COLUMN_MUSIC_ARTIST = "artist";
	public static final String COLUMN_MUSIC_ALBUM = "album";
	public static final String COLUMN_MUSIC_FILE_EXTENSION = "fileext";
	public static final String COLUMN_MUSIC_FILE_SIZE_BYTE = "filesize";
	public static final String COLUMN_MUSIC_SOURCE = "source";
	public static final String COLUMN_MUSIC_SOURCE_CANDIDATES = "source_candidates";
	public static final String COLUMN_MUSIC_SOURCE_ID = "sourceid";
	public static final String COLUMN_MUSIC_LOCAL_PATH = "localpath";
	public static final String COLUMN_MUSIC_WEB_URL = "weburl";
	public static final String COLUMN_MUSIC_LYRIC_URL = "lrc_weburl";
	public static final String COLUMN_MUSIC_ALBUM_PHOTO_URL = "albumphoto_weburl";
	public static final String COLUMN_MUSIC_DURATION_SEC = "duration";

	public MetadataDatabaseHelper(Context context) {
		super(context, sDatabaseName, null, sDatabaseVersion);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			// The column order here differs from the declaration order above, since sourceid comes
			// before source_candidates; reads by column position must follow this statement.
			db.execSQL("CREATE TABLE " + DB_TABLE_MUSIC + " ("
					+ COLUMN_MUSIC_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ COLUMN_MUSIC_STATUS + " INTEGER, "
					+ COLUMN_MUSIC_DM_ERROR_CODE + " INTEGER, "
					+ COLUMN_MUSIC_CREATE_DATE + " INTEGER, "
					+ COLUMN_MUSIC_NAME + " TEXT, " + COLUMN_MUSIC_ARTIST
					+ " TEXT, " + COLUMN_MUSIC_ALBUM + " TEXT, "
					+ COLUMN_MUSIC_FILE_EXTENSION + " TEXT, "
					+ COLUMN_MUSIC_FILE_SIZE_BYTE + " INTEGER, "
					+ COLUMN_MUSIC_SOURCE + " TEXT, "
					+ COLUMN_MUSIC_SOURCE_ID + " TEXT, "
					+ COLUMN_MUSIC_SOURCE_CANDIDATES + " TEXT, "
					+ COLUMN_MUSIC_LOCAL_PATH + " TEXT, "
					+ COLUMN_MUSIC_WEB_URL + " TEXT, "
					+ COLUMN_MUSIC_LYRIC_URL + " TEXT, "
					+ COLUMN_MUSIC_ALBUM_PHOTO_URL + " TEXT, "
					+ COLUMN_MUSIC_DURATION_SEC + " INTEGER"
					+ ");");
		} catch (SQLException ex) {
			Log.e(LogTag, "couldn't create table in downloads database");
			// Rethrowing makes the open fail instead of leaving the database without its table.
			throw ex;
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// No migration is done; all rows are lost whenever the version changes.
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_MUSIC);
		} catch (SQLException ex) {
			Log.e(LogTag, "couldn't drop table in metadata database");
			throw ex;
		}

		// Recreating after the drop leaves the table in the current schema whatever the old
		// version was.
		onCreate(db);
	}

}
