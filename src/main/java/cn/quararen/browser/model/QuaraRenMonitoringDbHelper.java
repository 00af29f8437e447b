/*
 * Creates and versions the SQLite database stat.db with two tables: record, holding key/value
 * entries with a timestamp and a schedule, and url, holding URLs with network, type, mode and
 * timestamp columns. The public constants give the table and column names plus the integer codes
 * for URL type and record status. An upgrade drops and recreates both tables, so all stored rows
 * are lost.
 */
package cn.quararen.browser.model;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class QuaraRenMonitoringDbHelper extends SQLiteOpenHelper {
	/**
	 * Raising this value makes onUpgrade drop and rebuild both tables on the next open.
	 */
	private static final int DB_VERSION = 2;

	public static final String DB_NAME = "stat.db";
	public static final String DB_TABLE_RECORD = "record";
	public static final String DB_TABLE_URL = "url";

	public static final String COLUMN_URL_URL = "url";
	public static final String COLUMN_URL_NETWORK = "network";
	public static final String COLUMN_URL_TYPE = "type";
	public static final String COLUMN_URL_MODE = "mode";
	public static final String COLUMN_URL_TIMESTAMP = "timestamp";

	public static final String COLUMN_RECORD_KEY = "key";
	public static final String COLUMN_RECORD_VALUE = "value";
	public static final String COLUMN_RECORD_TIMESTAMP = "timestamp";
	public static final String COLUMN_RECORD_SCHEDULE = "schedule";

	public static final int URL_TYPE_WEB = 0;
	public static final int URL_TYPE_WAP = 1;
	public static final int URL_TYPE_RSS = 2;

	public static final int RecordStatus_Waiting = 0;
	public static final int RecordStatus_Sent = 1;

	public QuaraRenMonitoringDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v("cn.quararen.browser.controller.QuaraRenMonitoringAgent", "creating new database");
		createTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
		if (oldV < newV) {
			Log.i("cn.quararen.browser.controller.QuaraRenMonitoringAgent", "Upgrading downloads database from version "
					+ oldV + " to " + newV + ", which will destroy all old data");
			dropTable(db);
			createTable(db);
		}
	}

	/**
	 * Both tables get an autoincrementing _id. An SQL error is logged and rethrown, so table
	 * creation fails instead of leaving the helper with a partly built schema.
	 */
	private void createTable(SQLiteDatabase db) {
		try {
			String args = BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + ","
					+ COLUMN_RECORD_KEY + " TEXT" + "," + COLUMN_RECORD_VALUE + " TEXT" + ","
					+ COLUMN_RECORD_TIMESTAMP + " INTEGER" + "," + COLUMN_RECORD_SCHEDULE
					+ " INTEGER";
			db.execSQL("CREATE TABLE " + DB_TABLE_RECORD + " (" + args + ");");

			args = BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" + "," + COLUMN_URL_URL
					+ " TEXT" + "," + COLUMN_URL_NETWORK + " TEXT" + "," + COLUMN_URL_TYPE
					+ " INTEGER" + "," + COLUMN_URL_MODE + " INTEGER" + "," + COLUMN_URL_TIMESTAMP
					+ " INTEGER";
			db.execSQL("CREATE TABLE " + DB_TABLE_URL + " (" + args + ");");
		} catch (SQLException ex) {
			Log.e("cn.quararen.browser.controller.QuaraRenMonitoringAgent", "couldn't create table in stat database");
			throw ex;
		}
	}

	/**
	 * IF EXISTS lets the drop run even when one of the tables was never created.
	 */
	private void dropTable(SQLiteDatabase db) {
		try {
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_RECORD);
			db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_URL);
		} catch (SQLException ex) {
			Log.e("cn.quararen.browser.controller.QuaraRenMonitoringAgent", "couldn't drop table in stat database");
			throw ex;
		}
	}
}
