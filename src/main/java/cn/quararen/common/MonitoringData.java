/*
 * Defines the report schedules and the record type that MonitoringAgent queues, with factory
 * methods for each kind of record. Records built with storeInSqlDb true hold Base64-encoded key
 * and value and row id -1. The phone-info record keeps plain text and row id 0. A record read back
 * from a cursor decodes both fields and takes its _id.
 */
package cn.quararen.common;

import android.database.Cursor;

import cn.quararen.rssparser.util.DateTimeHelper;
import cn.quararen.rssparser.util.Strings;

import java.io.IOException;
import java.util.Calendar;

public class MonitoringData {
	/**
	 * Stored in the schedule column. MonitoringAgent.report tests only for Daily, keeping one row
	 * per key, value and day.
	 */
	public static final int ReportSchedule_Always = 0;
	public static final int ReportSchedule_Daily = 1;
	// 只发送一次
	public static final int ReportSchedule_Once = 2;
	
	/**
	 * Built for sending without storage: the XML stays plain text and the row id is 0, so it never
	 * causes a delete after upload.
	 */
	public static final MonitoringRecord createPhoneInfoRecord(String XML) {
		if (Strings.isNullOrEmpty(XML)) {
			throw new IllegalArgumentException("ROM XML");
		}
		
		return new MonitoringRecord("Info/PhoneInfo",
				XML,
				ReportSchedule_Once,
				false);
	}		
	
	public static final MonitoringRecord createFeatureUsageRecord(String featureName)
	{
		if(Strings.isNullOrEmpty(featureName)) {
			throw new IllegalArgumentException("featureName");
		}
		
		return new MonitoringRecord("feature/usage",
				featureName,
				ReportSchedule_Always,
				true);
	}
		
	public static final MonitoringRecord createDailyFeatureUsageRecord(String featureName)
	{
		if(Strings.isNullOrEmpty(featureName)) {
			throw new IllegalArgumentException("featureName");
		}
		
		return new MonitoringRecord("feature/usage",
				featureName,
				ReportSchedule_Daily,
				true);
	}

	/**
	 * These two factories have no empty check of their own, but the constructor still rejects a
	 * null or empty value with IllegalArgumentException.
	 */
	public static final MonitoringRecord createDailyNetworkFlowRecord(String networkFlow)
	{
		return new MonitoringRecord("info/network_flow",
				networkFlow,
				ReportSchedule_Daily,
				true);
	}

	public static final MonitoringRecord createDailyNetworkInterfaceRecord(String interfaces)
	{
		return new MonitoringRecord("info/network_interface",
				interfaces,
				ReportSchedule_Daily,
				true);
	}

	public static class MonitoringRecord {
		private String mKey;
		private String mValue;
		private int mReportSchedule;				
		private long mTimestamp;
		private long mRowId;
		
		/**
		 * With storeInSqlDb true, key and value are Base64 encoded, matching what the cursor
		 * constructor decodes; false keeps plain text. Both resulting row ids are at most 0, below
		 * any stored _id. The timestamp is epoch milliseconds, which don't depend on the
		 * calendar's time zone.
		 */
		private MonitoringRecord(String key, String value, int schedule, boolean storeInSqlDb) {
			if (Strings.isNullOrEmpty(key)) {
				throw new IllegalArgumentException("key");
			}
			
			if (Strings.isNullOrEmpty(value)) {
				throw new IllegalArgumentException("value");
			}
			
			mKey = key;
			mValue = value;
			if(storeInSqlDb)
			{
				mKey = Base64Coder.encodeString(mKey);
				mValue = Base64Coder.encodeString(mValue);
			}

			mReportSchedule = schedule;
			mTimestamp = Calendar.getInstance(DateTimeHelper.sBeijingTimeZone).getTimeInMillis();
			if(storeInSqlDb)
			{
				mRowId = -1;
			}
			else
			{
				mRowId = 0;
			}
		}
		
		/**
		 * The cursor must already sit on a row and include the key, value, schedule, timestamp and
		 * _id columns, as getToSendRecords selects them. Key and value are decoded from Base64
		 * here.
		 */
		public MonitoringRecord(Cursor dbIterator) throws IOException {
			if (dbIterator == null) {
				throw new IllegalArgumentException("dbIterator");
			}
			
			mKey = dbIterator.getString(dbIterator.getColumnIndex(MonitoringDbHelper.COLUMN_RECORD_KEY));
			mValue = dbIterator.getString(dbIterator.getColumnIndex(MonitoringDbHelper.COLUMN_RECORD_VALUE));
			mKey = Base64Coder.decodeString(mKey);
			mValue = Base64Coder.decodeString(mValue);
			mReportSchedule = dbIterator.getInt(dbIterator.getColumnIndex(MonitoringDbHelper.COLUMN_RECORD_SCHEDULE));
			mTimestamp = dbIterator.getLong(dbIterator.getColumnIndex(MonitoringDbHelper.COLUMN_RECORD_TIMESTAMP));
			mRowId = dbIterator.getLong(dbIterator.getColumnIndex("_id"));
		}
		
		public String getKey() {
			return mKey;
		}
		
		public String getValue() {
			return mValue;
		}
		
		public long getTimestamp() {
			return mTimestamp;
		}
		
		public int getReportSchedule() {
			return mReportSchedule;
		}
		
		public long getRowId() {
			return mRowId;
		}
		
		@Override
		public String toString() {
			return String.format("[key:%s], [value:%s], [schedule:%d], [timestampe:%s], [rowid:%s]"
					, mKey, mValue, mReportSchedule, mTimestamp, mRowId);
		}
	}
}
