/*
 * Opens the stat.db database and creates its single record table, with an autoincrement _id and
 * key, value, timestamp and schedule columns. MonitoringAgent uses the column constants in all its
 * queries and deletes sent rows by _id range.
 */
package cn.quararen.common;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MonitoringDbHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "stat.db";
	
	public static final String DB_TABLE_RECORD = "record";
	public static final String COLUMN_RECORD_KEY = "key";
	public static final String COLUMN_RECORD_VALUE = "value";
	public static final String COLUMN_RECORD_TIMESTAMP = "timestamp";
	public static final String COLUMN_RECORD_SCHEDULE = "schedule";
	
	public static final int RecordStatus_Waiting = 0;
	public static final int RecordStatus_Sent = 1;
	
	private static final int DB_VERSION = 1;
	
	public MonitoringDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v(MonitoringAgent.LOG_TAG, "creating new database");
		createTable(db);
	}
	
	/**
	 * A higher version drops and recreates the table, so any queued statistics are lost. An equal
	 * or lower version changes nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		if (oldV < newV) {
			Log.i(MonitoringAgent.LOG_TAG, "Upgrading downloads database from version " + oldV + " to "
                    + newV + ", which will destroy all old data");
			dropTable(db);
			createTable(db);
		}
	}

    private void createTable(SQLiteDatabase db) {
        try {
			// AUTOINCREMENT stops SQLite from reusing the ids of deleted rows, so new ids keep
			// growing, which the <= delete in afterSend depends on.
			db.execSQL("CREATE TABLE " + DB_TABLE_RECORD + " (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"key TEXT," +
					"value TEXT," +
					"timestamp INTEGER," +
					"schedule INTEGER" +
					");");
		} catch (SQLException ex) {
			Log.e(MonitoringAgent.LOG_TAG, "couldn't create table in stat database");
            // Rethrown after logging so the open that triggered creation fails rather than leaving
            // a database without the table.
            throw ex;
        }
    }

    private void dropTable(SQLiteDatabase db) {
        try {
        	db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_RECORD);
        } catch (SQLException ex) {
        	Log.e(MonitoringAgent.LOG_TAG, "couldn't drop table in stat database");
            throw ex;
        }
    }
}
