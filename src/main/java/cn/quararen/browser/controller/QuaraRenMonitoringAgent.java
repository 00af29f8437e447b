/*
 * Queues usage statistics and visited-URL records in a local SQLite database and uploads them to a
 * statistics server over HTTP POST. The report methods insert rows under one lock. The upload
 * methods read batches in _id order and wrap them as XML in a Base64 "data" field with an MD5
 * "data-auth" hash. After posting, a reply whose root carries code="200" leads to deleting every
 * row up to the last sent id. One shared instance from getInstance holds the context, and the
 * noMoreRecord flag links both paths: inserts clear it, and an upload that finds no URL rows sets
 * it. report, reportAsync, reportUrl, tryPingServer and tryUploadStatData all skip their work when
 * the channel type is Debug.
 */
package cn.quararen.browser.controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import cn.quararen.browser.LogSettings;
import cn.quararen.browser.model.QuaraRenMonitoringData;
import cn.quararen.browser.model.QuaraRenMonitoringData.MonitoringUrlRecord;
import cn.quararen.browser.model.QuaraRenMonitoringDbHelper;
import cn.quararen.browser.util.LanguageUtil;
import cn.quararen.browser.util.QuaraRenVersionChecker;
import cn.quararen.common.Base64Coder;
import cn.quararen.common.BasicRefreshScheduler;
import cn.quararen.rssparser.util.DateTimeHelper;
import cn.quararen.common.MD5;
import cn.quararen.common.Misc;
import cn.quararen.common.MonitoringData.MonitoringRecord;
import cn.quararen.common.Network;
import cn.quararen.rssparser.util.Strings;
import cn.quararen.common.UserInfo;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class QuaraRenMonitoringAgent {
	
	/**
	 * Most rows of the record table read per upload; getToSendRecords uses it whenever it is given
	 * a limit of zero or less, as tryUploadStatData always does.
	 */
	private static final int sDefaultNumberOfRecordPerSending = 100;
    /**
     * Most rows of the url table read per upload, applied the same way by getToSendUrlRecords, so
     * up to 65535 rows can go into one request.
     */
    private static final int sDefaultNumberOfUrlRecordPerSending = 65535;
    
	private static final String API_STAT_URL = "http://stat.example/stat.php";
	/**
	 * String constants used as monitors: this one is held by report and by reportUrl's background
	 * task, so row inserts into the two tables run one at a time.
	 */
	private static final String sProcessLock = "process-lock";
	/**
	 * Held by each upload task in tryPingServer and tryUploadStatData, so only one prepare, post
	 * and check sequence runs at a time, even when several AsyncTasks are queued.
	 */
	private static final String sStatUploadProcessLock = "stat-upload-process-lock";
    /**
     * Preference key given to the refresh scheduler both when asking for the daily run and when
     * recording a successful ping; the two uses must name the same key.
     */
    private static String LAST_REPORT_TIMESTAMP = "last_report_timestamp";
    /**
     * Shared instance; tryPingServer and tryUploadStatData call the helpers through this field
     * rather than through this, so getInstance must have run first.
     */
    private static QuaraRenMonitoringAgent agent = null;
    /**
     * Set once an upload on Wi-Fi finds the url table empty, which makes later tryUploadStatData
     * calls return at once; report and reportUrl clear it again after their insert step.
     */
    private Boolean noMoreRecord = false;

    private Context mContext;
    
    public static final String LOG_TAG = QuaraRenMonitoringAgent.class.getName();
    
    private QuaraRenMonitoringAgent(final Context context) {
    	// A null context is rejected here, so mContext is never null afterwards.
    	if (context == null) {
    		throw new IllegalArgumentException("ctx");
    	}
    	
    	mContext = context;
    }
    
    /**
     * Creates the instance on the first call only, without synchronization; the context of that
     * first call is kept for good and later context arguments are ignored. tryPingServer casts the
     * kept context to Activity, so it must be one if that method is used.
     */
    public static QuaraRenMonitoringAgent getInstance(Context context) {    	
    	if (agent == null) {
    		agent = new QuaraRenMonitoringAgent(context);
    	}
    	
    	return agent;
    }
    
    public void reportAsync(final MonitoringRecord record) {
    	// On Debug channel builds nothing is recorded; otherwise the database write runs off the
    	// calling thread, so a null record throws inside the task rather than to the caller.
    	if(QuaraRenVersionChecker.ChannelType.Debug != QuaraRenVersionChecker.getChannelType()) {
    		new AsyncTask<Void, Void, Void>() {
        		
        		@Override
        		protected Void doInBackground(Void... params) {
        			report(record);
        			
        			return null;
        			
        		}
        	}.execute();
    	} 
    }
    
   /**
    * Inserts one record row, blocking on the database. A null record always throws, even on Debug
    * builds, where nothing else happens.
    */
   public void report(final MonitoringRecord record) {    	
    	if(record == null) {
    		throw new IllegalArgumentException("record");
    	}
    	
    	if(QuaraRenVersionChecker.ChannelType.Debug != QuaraRenVersionChecker.getChannelType()) {
	    	synchronized(sProcessLock) {
		    	
		    	// A new helper and connection are opened per call and closed in finally, including
		    	// on the early return for a duplicate.
		    	QuaraRenMonitoringDbHelper dbHelper = new QuaraRenMonitoringDbHelper(mContext);
		    	SQLiteDatabase db = null;
		    	Cursor cursor = null;
		    	
		    	try {
		    		db = dbHelper.getWritableDatabase();
		    		    		
		    		long startRange = 0;
		    		long endRange = 0; 
		    		// schedule 1: report the same key/value at most once per day
		    		if(record.getReportSchedule() == 1) {
		    			
		    			// Both bounds come from the record's own timestamp, and the query keeps
		    			// the start inclusive and the end exclusive.
		    			startRange = DateTimeHelper.getTodayStartTimestamp(record.getTimestamp());
		    			endRange = DateTimeHelper.getTomorrowStartTimestamp(record.getTimestamp());
			    		// Limit "1" is enough because only whether any match exists matters, not
			    		// how many.
			    		cursor = 
			    			db.query(
			    				"record", 
			    				new String[] { 
			    					"_id", 									
			    				},
			    				String.format("(%s=?) AND (%s=?) AND (%s>=?) AND (%s<?)",
			    						"key",
			    						"value",
			    						"timestamp",
			    						"timestamp"),
			    				new String[] {
			    					record.getKey(),
			    					record.getValue(),
			    					String.valueOf(startRange),
			    					String.valueOf(endRange)
			    				}, null, null, 
			    				null,
			    				"1");
		    			
		    			// A match means this key and value are already stored for that window;
		    			// returning here skips the insert and leaves noMoreRecord unchanged, while
		    			// finally still closes cursor and database.
		    			if(cursor.moveToNext()) {
		    				return;
		    			}
		    			
		    		} 
		    		
		    		ContentValues values = new ContentValues();
		    		values.put("key", record.getKey());
		    		values.put("value", record.getValue());
		    		values.put("timestamp", record.getTimestamp());
		    		// The schedule is stored with the row and selected again in getToSendRecords
		    		// when the record is rebuilt.
		    		values.put("schedule", record.getReportSchedule());
		    		
		    		// insertOrThrow raises SQLException on a failed insert, which the catch below
		    		// only logs, so the caller gets no sign that the row was lost.
		    		if(db.isOpen()){
		    			db.insertOrThrow("record", null, values);
		    		}
		            
		    		// Clearing the flag lets the next tryUploadStatData call read the tables
		    		// again.
		    		noMoreRecord = false;
		    		
		    	} catch (SQLException e) {
		    		Log.e(LOG_TAG, "failed to write the report stat into database");
		    	} finally {
		    		if (cursor != null) {
		    			cursor.close();
		    		}
		    		if (db != null) {
		    			db.close();
		    		}
		    	}
	    	}
    	}
    }
   
    public void reportUrl(final MonitoringUrlRecord record) {    	
    	if(record == null) {
    		throw new IllegalArgumentException("record");
    	}
    	
    	// URL rows are kept only when the channel is not Debug and the build is not the
    	// international version; the insert always runs on an AsyncTask.
    	if(QuaraRenVersionChecker.ChannelType.Debug != QuaraRenVersionChecker.getChannelType() && 
    			!LanguageUtil.isInternationalVersion()) {


	    	new AsyncTask<Void, Void, Void>() {
	    		
	    		@Override
	    		protected Void doInBackground(Void... params) {
	    			
	    	    	// Same lock as report, so inserts into the record and url tables do not
	    	    	// overlap.
	    	    	synchronized(sProcessLock) {
	    		    	
	    		    	QuaraRenMonitoringDbHelper dbHelper = new QuaraRenMonitoringDbHelper(mContext);
	    		    	SQLiteDatabase db = null;
	    		    	Cursor cursor = null;
	    		    	
	    		    	try {
	    		    		db = dbHelper.getWritableDatabase();
	    		    		
	    		    		ContentValues values = new ContentValues();
	    		    		values.put("url", record.getUrl());
	    		    		values.put("network", record.getNetwork());
	    		    		values.put("type", record.getType());
	    		    		values.put("mode", record.getMode());
	    		    		values.put("timestamp", record.getTimestamp());
	    		    		
	    		    		if(db.isOpen()){
	    		    			db.insertOrThrow("url", null, values);
	    		    		}
	    		            
	    		    		noMoreRecord = false;
	    		    		
	    		    	} catch (SQLException e) {
	    		    		Log.e(LOG_TAG, "failed to write the report url stat into database");
	    		    	} finally {
	    		    		if (cursor != null) {
	    		    			cursor.close();
	    		    		}
	    		    		if (db != null) {
	    		    			db.close();
	    		    		}
	    		    	}
	    	    	}
	 
	    	    	return null;
	    		}
	    	}.execute();
    	}		
    }
    
    /**
     * Hands a one-record StartUp upload to a BasicRefreshScheduler under the LAST_REPORT_TIMESTAMP
     * key; the ctx argument supplies version and user id, while the scheduler is built on the
     * agent's kept context.
     */
    public void tryPingServer(Context ctx, final String releaseChannel) {

    	if (QuaraRenVersionChecker.ChannelType.Debug != QuaraRenVersionChecker.getChannelType()) {	    	
			final Context context = ctx;
			final String rc = releaseChannel;
		
			// The cast requires the agent's kept context to be an Activity; any other context type
			// throws ClassCastException here.
			new BasicRefreshScheduler((Activity) mContext) {
			
				@Override
				protected IRefreshTask getDefaultRefreshTask(int refreshIntervalMode) {
					final BasicRefreshScheduler scheduler = this;
					return new IRefreshTask() {
						
						@Override
						public void executeAsync() {
							
							new AsyncTask<Void, Void, Boolean>() {
								
								@Override
					    		protected Boolean doInBackground(Void... params) {
									Boolean success = true;
									
									synchronized(sStatUploadProcessLock) {
				
										// Only the StartUp record is sent here; stored rows are
										// left for tryUploadStatData.
										List<MonitoringRecord> sendAlways = new ArrayList<MonitoringRecord>();
	        							
	        				    		sendAlways.add(QuaraRenMonitoringData.createFeatureUsageRecord("StartUp"));
	        
	        				    		List<MonitoringRecord> tosend = sendAlways;
	        				    		
	        				    		try {
	        					    		List<NameValuePair> postParams = agent.prepareHttpPostRequest(Misc.getMyVersion(context, rc), 
	        					    					    												UserInfo.getUserId(context), 
	        					    					    												tosend);
	        					    		// An IOException from preparing or posting is caught
	        					    		// below and marks the attempt as failed.
	        					    		String responseXml = Network.doHttpPost(getStatUploadUrl(context), postParams);
	        					    		
	        					    		// Success means the reply XML has a root code
	        					    		// attribute equal to "200"; any other reply counts as
	        					    		// failure.
	        					    		success = agent.isStatPostSuccessful(responseXml);
	        					    									    							    					    		
	        				    		} catch (IOException e) {
	        				    			Log.e(LOG_TAG, "Failed to send stat" + e);
	        				    			success = false;
	        				    		}
									}
				
									return success;									    		
					    		}
								
								@Override
								protected void onPostExecute(Boolean result) {
									// Only a confirmed upload updates the stored time, so a failed
									// attempt leaves the old time in place for the scheduler.
									if(result) {
										scheduler.updateLastRefreshTime(LAST_REPORT_TIMESTAMP);
									}
									
									super.onPostExecute(result);
								}
				
							}.execute();    					
						}
					};
				}
			}.refreshDaily(0, LAST_REPORT_TIMESTAMP);
		}
    }
   
    /**
     * Runs up to three uploads: a small batch sent on any network, then, only on Wi-Fi, up to 100
     * stored records plus the additional ones, and up to 65535 stored URL rows. The database reads
     * run on the calling thread; each post runs in its own AsyncTask. Stored rows are deleted only
     * after the server confirms their batch.
     */
    public void tryUploadStatData(final Context context, List<MonitoringRecord> additional, final String releaseChannel) {
    	    	 
    	if(!noMoreRecord && QuaraRenVersionChecker.ChannelType.Debug != QuaraRenVersionChecker.getChannelType()) {

    		Log.d(context.getPackageName(), "Preparing stat data...");
    		
    		int limitCount = 0;
    		// Reads the oldest stored records in _id order; a limit of 0 selects the default of
    		// 100.
    		List<MonitoringRecord> tosend = agent.getToSendRecords(limitCount);
    		
    		if(additional != null) {
    			if(tosend != null) {
    				// additional goes in front so that, when stored rows were read, the last list
    				// item is the highest stored row; the delete step after sending depends on
    				// that.
    				tosend.addAll(0, additional);
    			} else {
    				tosend = additional;
    			}
    		}
    		
    		List<MonitoringRecord> sendAlways = new ArrayList<MonitoringRecord>();
    		
	    	// Phone info is added only until the server has confirmed it once; after that the flag
	    	// kept by UserInfo leaves it out.
	    	if(!UserInfo.isPhoneInfoSent(context)) {
	    		MonitoringRecord phoneinfo = QuaraRenMonitoringData.createPhoneInfoRecord(UserInfo.getPhoneInfo(context));
	    		sendAlways.add(phoneinfo);
	    	}
    		
    		sendAlways.add(QuaraRenMonitoringData.createFeatureUsageRecord("StartUp"));

    		// This first upload goes out on any network and holds only the phone info and StartUp
    		// records.
    		new AsyncTask<Object, Void, Boolean>() {
        		
        		@Override
        		protected Boolean doInBackground(Object... params) {
        			Boolean success = true;
        			
        			synchronized(sStatUploadProcessLock) {
        				try {
        					List<MonitoringRecord> tosend = (List<MonitoringRecord>) params[0];
        					String releaseChannel = (String) params[1];
        			    	
    				    	// send "status report"
    				    	// because it's small need send even in unwifi
        			    	List<NameValuePair> postParams = agent.prepareHttpPostRequest(Misc.getMyVersion(context, releaseChannel), 
	        					    													      UserInfo.getUserId(context), 
	        					    													      tosend);
	        			    String responseXml = Network.doHttpPost(getStatUploadUrl(context), postParams);
	        			    
	        			    if(agent.isStatPostSuccessful(responseXml)) {
	        			    	
	        			    	// A list larger than one means the phone info record was included:
	        			    	// [phone info, StartUp] has size 2 and marks it sent, while
	        			    	// [StartUp] alone has size 1 and leaves the flag as it was.
	        			    	if(tosend.size() > 1) {
	        			    		UserInfo.markPhoneInfoSent(context, true);
	        			    	}
	        			    }
        				} catch (IOException e) {
        					Log.d(LOG_TAG, "Failed to send stat" + e.toString());
        				}
        			}
        			return success;
        		}
        	}.execute(sendAlways, releaseChannel);
		
			// The stored record and URL batches are sent only on Wi-Fi; on other networks the rows
			// stay in the database and noMoreRecord is not changed.
			if(Network.isWifi(mContext)) {
			    	
		    	if(tosend != null && tosend.size() > 0) {
		    		new AsyncTask<Object, Void, Boolean>() {
		        		
		        		@Override
		        		protected Boolean doInBackground(Object... params) {
		        			Boolean success = true;
		        			
		        			synchronized(sStatUploadProcessLock) {
		        				try {
		        					List<MonitoringRecord> tosend = (List<MonitoringRecord>) params[0];
		        					String releaseChannel = (String) params[1];
		        					
		        			    	List<NameValuePair> postParams = agent.prepareHttpPostRequest(Misc.getMyVersion(context, releaseChannel), 
    						    													      UserInfo.getUserId(context), 
    						    													      tosend);
		        				    String responseXml = Network.doHttpPost(getStatUploadUrl(context), postParams);
		        				    
		        				    if(agent.isStatPostSuccessful(responseXml)) {
		        				    	// Deletes every "record" row with _id at or below the last
		        				    	// item's row id. This relies on getToSendRecords ordering
		        				    	// by _id, so the last item holds the highest id sent.
		        				    	// Items from "additional" are inserted at the front of the
		        				    	// list, so they only become the last item when no database
		        				    	// rows were read; then nothing stored was sent.
		        				    	long lastRowId = tosend.get(tosend.size() - 1).getRowId();
		        				    	if (lastRowId > 0) {
		        				    		agent.afterSend(lastRowId);
		        				    	}
		        				    	
		        				    	// Marked sent here as well, after any confirmed Wi-Fi
		        				    	// batch, whether or not that batch held a phone info
		        				    	// record.
		        				    	UserInfo.markPhoneInfoSent(context, true);
		        				    }
		        				} catch (IOException e) {
		        					Log.d(LOG_TAG, "Failed to send stat" + e.toString());
		        				}                                                             	   				
		        			}
		        			return success;
		        		}
		        	}.execute(tosend, releaseChannel);
		    	}
		    		
		    	// Read on the calling thread, up to 65535 rows ordered by _id, so the last item
		    	// holds the highest id sent.
		    	List<MonitoringUrlRecord> tosendurl = agent.getToSendUrlRecords(0);
		    	if(tosendurl != null && tosendurl.size()> 0) {
		    		new AsyncTask<Object, Void, Boolean>() {
		        		
		        		@Override
		        		protected Boolean doInBackground(Object... params) {
		        			Boolean success = true;
		        			
		        			synchronized(sStatUploadProcessLock) {
		        				try {
		
		        					List<MonitoringUrlRecord> tosend = (List<MonitoringUrlRecord>) params[0];
		        					String releaseChannel = (String) params[1];
		        					
		        			    	List<NameValuePair> postParams = agent.prepareUrlHttpPostRequest(Misc.getMyVersion(context, releaseChannel), 
		        			    																	UserInfo.getUserId(context), 
		        			    																	tosend);
		        			    	
		        				    String responseXml = Network.doHttpPost(getStatUploadUrl(context), postParams);
		        				    
		        				    if(agent.isStatPostSuccessful(responseXml)) {
		        				    	// Deletes every url row with _id at or below the last sent
		        				    	// item's id, which covers the whole batch.
		        				    	agent.afterUrlSend(tosend.get(tosend.size() - 1).getRowId());
		        				    }
		        				} catch (IOException e) {
		        					Log.d(LOG_TAG, "Failed to send stat" + e.toString());
		        				}                                                                   				
		        			}
		        			return success;
		        		}
		        	}.execute(tosendurl, releaseChannel);   
		    	}else {
		    		
		    		// Only an empty url read on Wi-Fi sets the flag, and whether record rows
		    		// remain is not checked; after this, every tryUploadStatData call returns
		    		// early until report or reportUrl clears it.
		    		noMoreRecord = true;
		    	}
	    	}
    	}		
    }
    
    /**
     * Returns up to limitCount of the oldest record rows in ascending _id order; it never returns
     * null, so a database error yields an empty or partial list.
     */
    private List<MonitoringRecord> getToSendRecords(int limitCount) {
    	
    	if(limitCount <= 0) {
    		limitCount = sDefaultNumberOfRecordPerSending;
    	}
    	
    	List<MonitoringRecord> ret = new ArrayList<MonitoringRecord>();
    	QuaraRenMonitoringDbHelper dbHelper = new QuaraRenMonitoringDbHelper(mContext);    
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
    	try {
    		db = dbHelper.getReadableDatabase();
    		cursor = db.query("record", 
    					new String[] {
    							"key",
    							"value",
    							"schedule",
    							"timestamp",
    							"_id"
    					}, 
    					null, 
    					null,
    					null, 
    					null, 
    					"_id",
    					String.valueOf(limitCount));
    		while(cursor.moveToNext()) {
    			try {
    				// A row that cannot be rebuilt (IOException) is logged and left out, but
    				// afterSend still deletes it when its id lies below the cutoff.
    				ret.add(new MonitoringRecord(cursor));
    			} catch (IOException e) {
    				Log.e(LOG_TAG, "failed to load the report stat");
    			}
    		}    		    		    		
		} catch (SQLException e) {
			Log.e(LOG_TAG, "failed to read the report stat into database");
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (db != null) {
				db.close();
			}
		}
    	
    	return ret;
    }
    
/**
 * Same as getToSendRecords but for the url table, with a default limit of 65535.
 */
private List<MonitoringUrlRecord> getToSendUrlRecords(int limitCount) {
    	
    	if(limitCount <= 0) {
    		limitCount = sDefaultNumberOfUrlRecordPerSending;
    	}
    	
    	List<MonitoringUrlRecord> ret = new ArrayList<MonitoringUrlRecord>();
    	QuaraRenMonitoringDbHelper dbHelper = new QuaraRenMonitoringDbHelper(mContext);    
    	SQLiteDatabase db = null;
    	Cursor cursor = null;
    	try {
    		db = dbHelper.getReadableDatabase();
    		cursor = db.query("url", 
    					new String[] {
							"url",
							"network",
							"type",
							"mode",
							"timestamp",
		    				"_id"
    					}, 
    					null, 
    					null,
    					null, 
    					null, 
    					"_id",
    					String.valueOf(limitCount));
    		while(cursor.moveToNext()) {
    			try {
    				ret.add(new MonitoringUrlRecord(cursor));
    			} catch (IOException e) {
    				Log.e(LOG_TAG, "failed to load the report stat");
    			}
    		}    		    		    		
		} catch (SQLException e) {
			Log.e(LOG_TAG, "failed to read the report stat into database");
		} finally {
			if (cursor != null) {
				cursor.close();
			}

			if (db != null) {
				db.close();
			}
		}
    	
    	return ret;
    }
    
    /**
     * Deletes the single record row with the given _id; SQL errors are only logged.
     */
    private void delelteRecord(long recordRowId) {
    	
    	QuaraRenMonitoringDbHelper dbHelper = new QuaraRenMonitoringDbHelper(mContext);
    	SQLiteDatabase db = null;
    	
    	try {
    		db = dbHelper.getWritableDatabase();
    		db.delete(
    			"record", 
    			String.format("%s=?", "_id"),
    			new String[] {
    				String.valueOf(recordRowId)
    			});
		} catch (SQLException e) {
			Log.e(LOG_TAG, "failed to write the report stat into database");
		} finally {
			if (db != null) {
				db.close();
			}
		}
    }
    
    /**
     * Deletes all record rows whose _id is at or below the given id. Batches are read from the
     * lowest ids upward, so this removes the rows read for the batch: if rows 3, 4 and 7 were read
     * and 7 is passed in, all three go. A negative id throws.
     */
    private void afterSend(long latestRecordRowId) {
    	
    	if(latestRecordRowId < 0) {
    		throw new IllegalArgumentException("latestRecordRowId");
    	}
    	
    	QuaraRenMonitoringDbHelper dbHelper = new QuaraRenMonitoringDbHelper(mContext);
    	SQLiteDatabase db = null;
    	
    	try {
    		db = dbHelper.getWritableDatabase();
    		db.delete(
    			"record", 
    			String.format("%s<=?", "_id"),
    			new String[] {
    				String.valueOf(latestRecordRowId)
    			});
		} catch (SQLException e) {
			Log.e(LOG_TAG, "failed to write the report stat into database");
		} finally {
			if (db != null) {
				db.close();
			}
		}
    }
   
    /**
     * Same cutoff delete as afterSend, applied to the url table.
     */
    private void afterUrlSend(long latestRecordRowId) {
    	
    	if(latestRecordRowId < 0) {
    		throw new IllegalArgumentException("latestRecordRowId");
    	}
    	
    	QuaraRenMonitoringDbHelper dbHelper = new QuaraRenMonitoringDbHelper(mContext);
    	SQLiteDatabase db = null;
    	
    	try {
    		db = dbHelper.getWritableDatabase();
    		db.delete(
    			"url", 
    			String.format("%s<=?", "_id"),
    			new String[] {
    				String.valueOf(latestRecordRowId)
    			});
		} catch (SQLException e) {
			Log.e(LOG_TAG, "failed to write the report stat into database");
		} finally {
			if (db != null) {
				db.close();
			}
		}
    }
    
    /**
     * Builds the form fields for one stat upload: product, uuid, version and lang, then data and
     * data-auth. A null version or an empty uuid throws; a null or empty item list returns null
     * instead of a list.
     */
    public List<NameValuePair> prepareHttpPostRequest(String version, 
    												  String uuid, 
    												  List<MonitoringRecord> items) throws IOException {
    	List<NameValuePair> ret = null;
    	
    	if(version == null) {
    		throw new IllegalArgumentException("version");
    	}
    	
    	if(Strings.isNullOrEmpty(uuid)) {
    		throw new IllegalArgumentException("uuid");
    	}
    	
    	if(items != null && items.size() != 0) {
	    	PackageInfo info = Misc.getPackageInfo(mContext);
	    	ret = new ArrayList<NameValuePair>();
	    	
	    	if(info != null) {
	    		// The package name loses its prefix, so "cn.quararen.browser" becomes "browser";
	    		// without package info the product field is left out.
	    		ret.add(new BasicNameValuePair("product", info.packageName.replace("cn.quararen.", "")));
	    	}
	    	
	    	ret.add(new BasicNameValuePair("uuid", uuid));
	    	ret.add(new BasicNameValuePair("version", version));
	    	ret.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));
	    	
	    	XmlSerializer serializer = Xml.newSerializer();
	    	StringWriter writer = new StringWriter(512);
	    	serializer.setOutput(writer);
	    	// The XML has the form <root><item key=".." timestamp="..">value</item>...</root>; no
	    	// XML declaration is written because startDocument is never called.
	    	serializer.startTag("", "root");
	    	// An item that the serializer rejects is logged and skipped. An item tag already opened
	    	// is closed, so part of that item may remain in the output.
	    	for(MonitoringRecord rec : items) {
	    		try {
		    		// A record made for the database (row id -1, as StartUp) still holds its Base64 form.
		    		boolean encoded = rec.getRowId() == -1;
		    		serializer.startTag("", "item");    	
		    		serializer.attribute("", "key", encoded ? Base64Coder.decodeString(rec.getKey()) : rec.getKey());
		    		serializer.attribute("", "timestamp", String.valueOf(rec.getTimestamp()));
		    		serializer.text(encoded ? Base64Coder.decodeString(rec.getValue()) : rec.getValue());
		    		serializer.endTag("", "item");
	    		} catch (IllegalArgumentException e) {
	    			Log.e(LOG_TAG, "ignoring bad item: " + rec);
	    			Log.e(LOG_TAG, "exception: " + e.toString());
	    			if (serializer.getDepth() > 1) {
	    				serializer.endTag("", "item");
	    			}
	    		}
	    	}
	    	serializer.endTag("", "root");
	    	serializer.endDocument();
	
	    	String data = writer.toString();	    	
	    	// The text is encoded as UTF-8 before Base64, so non-ASCII keys and values survive the
	    	// form encoding.
	    	byte[] dataBytes = data.getBytes("UTF-8");
	    	String dataEncoded = String.valueOf(Base64Coder.encode(dataBytes));
	    	
	    	ret.add(new BasicNameValuePair("data", dataEncoded));
	    	// The MD5 covers the XML text itself, not its Base64 form, joined with a fixed suffix,
	    	// so data and data-auth must come from the same string.
	    	ret.add(new BasicNameValuePair("data-auth", MD5.MD5_32(data + "STAT_AUTH_KEY_PLACEHOLDER")));
    	}
    	
    	return ret;
    }
    
    /**
     * Builds the upload fields for URL rows. It sends no lang field, and all records go into one
     * item whose key is Info/Url; null or empty items return null as in prepareHttpPostRequest.
     */
    public List<NameValuePair> prepareUrlHttpPostRequest(String version, 
			  String uuid, 
			  List<MonitoringUrlRecord> items) throws IOException {
    	List<NameValuePair> ret = null;
		
		if(version == null) {
			throw new IllegalArgumentException("version");
		}
		
		if(Strings.isNullOrEmpty(uuid)) {
			throw new IllegalArgumentException("uuid");
		}
		
		if(items != null && items.size() != 0) {
			PackageInfo info = Misc.getPackageInfo(mContext);
			ret = new ArrayList<NameValuePair>();
			
			ret.add(new BasicNameValuePair("product", info.packageName.replace("cn.quararen.", "")));
			ret.add(new BasicNameValuePair("uuid", uuid));
			ret.add(new BasicNameValuePair("version", version));
			
			StringWriter writer = new StringWriter(512);
			String value = new String();
			
			try {
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(writer);
				serializer.startTag("", "root");
				serializer.startTag("", "item");    	
				serializer.attribute("", "key", "Info/Url");
	
				for(MonitoringUrlRecord rec : items) {
					try {
						// Each record's own XML form is appended to one string; serializer.text
						// then escapes it, so the records arrive as escaped text inside the single
						// item, not as child elements.
						value = value + rec.toXML();
					} catch (IllegalArgumentException e) {
						Log.e(LOG_TAG, "ignoring bad item: " + rec);
						Log.e(LOG_TAG, "exception: " + e.toString());
					}
				}
				
				serializer.text(value);
				serializer.endTag("", "item");
				serializer.endTag("", "root");
				serializer.endDocument();			
			
			} catch (IllegalArgumentException e) {
				Log.e(LOG_TAG, "", e);
				LogSettings.reportExceptionAsync(e, value);
			}
			
			String data = writer.toString();	    	
			byte[] dataBytes = data.getBytes("UTF-8");
			String dataEncoded = String.valueOf(Base64Coder.encode(dataBytes));
			
			ret.add(new BasicNameValuePair("data", dataEncoded));
			ret.add(new BasicNameValuePair("data-auth", MD5.MD5_32(data + "STAT_AUTH_KEY_PLACEHOLDER")));
		}
		
		return ret;
	}
    
    /**
     * Returns true only when the reply parses as XML and its root element has code="200". For
     * example, <r code="200"/> gives true, while code="500", a missing code attribute, or a null,
     * empty or unparsable reply gives false.
     */
    private boolean isStatPostSuccessful(String responseXml) {
    	
    	if(!Strings.isNullOrEmpty(responseXml)) {
   
    		try {
    			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    			// Entity references are not expanded while the server reply is parsed.
    			docFactory.setExpandEntityReferences(false);
    			
    			InputSource inputSource = new InputSource(new StringReader(responseXml));
    			inputSource.setEncoding(Xml.Encoding.UTF_8.toString());

    			//parse using builder to get DOM representation of the XML file
    			Document dom = docFactory.newDocumentBuilder().parse(inputSource);
    			Element root = dom.getDocumentElement();
    			if(root != null && root.hasAttribute("code")) {
    				return (root.getAttribute("code").equals("200")) ? true : false;
    			} 
    		} catch (ParserConfigurationException pce) {
    			Log.e(LOG_TAG, pce.toString());
    		} catch (SAXException se) {
    			Log.e(LOG_TAG, se.toString());
    		} catch (IOException ioe) {
    			Log.e(LOG_TAG, ioe.toString());
    		} catch (DOMException domExp) {
    			Log.e(LOG_TAG, domExp.toString());
    		}
    	}
    	
    	return false;
    }
    
    /**
     * Appends the user id query string from UserInfo to the fixed stat endpoint after a "?".
     */
    private static String getStatUploadUrl(Context context) {
    	return String.format("%1$s?%2$s", API_STAT_URL, UserInfo.getUserIdQueryString(context));
    }
    
}
