/*
 * Queues usage statistics in a local SQLite table and uploads them in batches. report() stores one
 * record, but skips a daily record whose key and value already have a row for the same day.
 * tryUploadStatData() reads up to 100 stored rows dated before today and puts caller-supplied
 * records and a one-off phone-info record in front of them. A background task then posts the batch
 * as Base64-encoded XML with an MD5 check value. When the response root carries code 200, every
 * stored row up to the last sent row id is deleted. A cached shared instance, the noMoreRecord
 * flag and two string locks coordinate these steps across threads.
 */
package cn.quararen.common;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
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

import cn.quararen.common.MonitoringData.MonitoringRecord;
import cn.quararen.rssparser.util.DateTimeHelper;
import cn.quararen.rssparser.util.Strings;

public class MonitoringAgent {
	public static final String LOG_TAG = "common/Monitoring";
	
	/**
	 * Guards each insert, read and delete on the record table. The upload lock below serializes
	 * the network post separately, so a post in progress doesn't hold up report().
	 */
	private static final String sProcessLock = "process-lock";
	private static final String sStatUploadProcessLock = "stat-upload-process-lock";
	
	/**
	 * Batch size used when getToSendRecords gets zero or a negative limit, which is how
	 * tryUploadStatData calls it.
	 */
	private static final int sDefaultNumberOfRecordPerSending = 100;
	
	private static final String API_STAT_URL = "http://service.example/stat.php";
	
	/**
	 * Set by the first getInstance call. tryUploadStatData calls its helpers through this field
	 * rather than through this.
	 */
	private static MonitoringAgent agent = null;
	
	// 待发送统计为空时设置为true, 检测统计数据前先判定这个变量, 假如为false就进行检测操作, 
	// 避免纯浪费时间的检测, report操作时将此变量置为false.
	private Boolean noMoreRecord = false;
	
	private MonitoringDbHelper mDbHelper;
	private Context mContext;
	
	/**
	 * The context is kept for the package lookup in prepareHttpPostRequest.
	 */
	private MonitoringAgent(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("ctx");
		}
		
		mDbHelper = new MonitoringDbHelper(context);
		mContext = context;
	}
	
	/**
	 * The context from the first call is the one kept; later arguments are not used once the
	 * instance exists.
	 */
	public static MonitoringAgent getInstance(Context context) {
		if (agent == null) {
			agent = new MonitoringAgent(context);
		}
		return agent;
	}
		
	/**
	 * Stores one record for a later upload. For a daily record, a query limited to one row first
	 * looks for the same key and value with a timestamp inside the record's day, and a hit returns
	 * without inserting. Example: two daily "feature/usage" records for the same feature on the
	 * same day leave one row. Key and value are compared in their stored Base64 form.
	 */
	public void report(MonitoringRecord record) {
		if (record == null) {
			throw new IllegalArgumentException("record");
		}
		
		synchronized (sProcessLock) {
			SQLiteDatabase db = mDbHelper.getWritableDatabase();
			Cursor iterator = null;
			
			try {
				if (record.getReportSchedule() == MonitoringData.ReportSchedule_Daily) {
					// The window runs from the start of the record's day, inclusive, to the start
					// of the next day, exclusive, matching the >= and < in the query.
					long startRange = DateTimeHelper.getTodayStartTimestamp(record.getTimestamp());
					long endRange = DateTimeHelper.getTomorrowStartTimestamp(record.getTimestamp());
					iterator = db.query(MonitoringDbHelper.DB_TABLE_RECORD, 
							new String[] { "_id" }, 							
							String.format("(%s=?) AND (%s=?) AND (%s>=?) AND (%s<?)", 
									MonitoringDbHelper.COLUMN_RECORD_KEY, MonitoringDbHelper.COLUMN_RECORD_VALUE, 
									MonitoringDbHelper.COLUMN_RECORD_TIMESTAMP, MonitoringDbHelper.COLUMN_RECORD_TIMESTAMP),
							new String[] { record.getKey(), record.getValue(), String.valueOf(startRange), String.valueOf(endRange) },							
							null,
							null,
							null,
							"1");
					
					// exit if daily task has already been reported before.
					if(iterator.moveToNext())
					{
						// Returning inside try still runs the finally block, so the cursor and the
						// database are closed.
						return;
					}
				}
				
				ContentValues values = new ContentValues();
				values.put(MonitoringDbHelper.COLUMN_RECORD_KEY, record.getKey());
				values.put(MonitoringDbHelper.COLUMN_RECORD_VALUE, record.getValue());
				values.put(MonitoringDbHelper.COLUMN_RECORD_TIMESTAMP, record.getTimestamp());
				values.put(MonitoringDbHelper.COLUMN_RECORD_SCHEDULE, record.getReportSchedule());
				// insertOrThrow raises SQLException on failure, and the catch below only logs it,
				// so noMoreRecord keeps its old value.
				db.insertOrThrow(MonitoringDbHelper.DB_TABLE_RECORD, null, values);
				// Clears the flag so the next tryUploadStatData call queries the table again.
				noMoreRecord = false;
			}
			catch (SQLException ex) {
				Log.e(MonitoringAgent.LOG_TAG, "failed to write the report stat into database");
			}
			finally { 
				if (iterator != null) {
					iterator.close();
				}
				
				db.close();
			}
		}
	}
	
	/**
	 * Does nothing while noMoreRecord is true, so additional records passed then are dropped.
	 * Otherwise it builds the batch on the calling thread and hands it to an AsyncTask, passing
	 * the list and the channel as execute() parameters. When the batch is empty, it sets the flag
	 * so later calls return at once until report() clears it.
	 */
	public void tryUploadStatData(final Context context, List<MonitoringRecord> additional, final String releaseChannel)
	{
		if(noMoreRecord == false)
		{
			Log.d(context.getPackageName(), "Preparing stat data...");
			List<MonitoringRecord> tosend;
			synchronized (sProcessLock) {
				// Passing 0 selects the default batch of 100. The call returns an empty list when
				// no rows qualify or an SQLException occurs.
				tosend = agent.getToSendRecords(0);
			}
			if(additional != null)
			{
				if(tosend != null)
					tosend.addAll(0, additional);
				else
					tosend = additional;
			}

			// Phone info goes first and is included in each upload until a successful post marks
			// it sent.
			if (!UserInfo.isPhoneInfoSent(context)) {
				MonitoringData.MonitoringRecord phoneInfo = MonitoringData.createPhoneInfoRecord(UserInfo.getPhoneInfo(context));
				tosend.add(0, phoneInfo);
			}

			if (tosend != null && tosend.size() > 0) {
				new AsyncTask<Object, Void, Boolean>() {
					@SuppressWarnings({"unchecked"})
					@Override
					protected Boolean doInBackground(Object... params) 
					{
						// Holding this lock keeps two background posts from running at the same
						// time.
						synchronized (sStatUploadProcessLock) {
							try {
								List<MonitoringRecord> tosend = (List<MonitoringRecord>) params[0];
								String releaseChannel = (String) params[1];

								// prepareHttpPostRequest returns null for an empty list, but
								// tosend holds at least one record here.
								List<NameValuePair> postParams = agent.prepareHttpPostRequest(Misc.getMyVersion(context, releaseChannel), UserInfo.getUserId(context), tosend);
								String responseXml = Network.doHttpPost(getStatUploadUrl(context), postParams);
								// Only a parsed response whose root has code "200" counts as
								// success. Any other outcome leaves the rows stored for the next
								// attempt.
								if (agent.isStatPostSuccessful(responseXml)) {
									// The last element has the highest row id because additional
									// and phone-info records go in front. In-memory records carry
									// row id 0 or -1, so if only those are sent, no stored row is
									// deleted.
									long lastRowId = tosend.get(tosend.size() - 1).getRowId();
									if (lastRowId > 0) {
										synchronized (sProcessLock) {
											agent.afterSend(lastRowId);
										}
									}
									// Set after any successful post, whether or not the phone-info
									// record was in this batch.
									UserInfo.markPhoneInfoSent(context, true);
								}
							} catch (IOException ex) {
								Log.d(MonitoringAgent.LOG_TAG, "Failed to send stat" + ex.toString());
							}

							return true;
						}
					}
				}.execute(tosend, releaseChannel);
			}
			else
			{
				// Stops later calls from querying the table until report() stores a new record.
				noMoreRecord = true;
			}
		}
	}
	
	/**
	 * Reads up to limitCount records in _id order, taking only rows whose timestamp is below
	 * DateTimeHelper's start-of-today value. Records from today therefore wait for a later day. A
	 * row that throws IOException while loading is logged and left out of the list.
	 */
	private List<MonitoringRecord> getToSendRecords(int limitCount) {
		if (limitCount <= 0) {
			limitCount = sDefaultNumberOfRecordPerSending;
		}
		
		List<MonitoringRecord> ret = new ArrayList<MonitoringRecord>();
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor iterator = null;
		try {
			iterator = db.query(MonitoringDbHelper.DB_TABLE_RECORD, 
					new String[] { 				
				MonitoringDbHelper.COLUMN_RECORD_KEY, 
						MonitoringDbHelper.COLUMN_RECORD_VALUE, 
						MonitoringDbHelper.COLUMN_RECORD_SCHEDULE, 
						MonitoringDbHelper.COLUMN_RECORD_TIMESTAMP,
						"_id"
					}, 							
					String.format("%1$s<?", MonitoringDbHelper.COLUMN_RECORD_TIMESTAMP),
					new String[] { String.valueOf(DateTimeHelper.getTodayStartTimestamp()) },
					null,
					null,
					"_id",
					String.valueOf(limitCount));
				
			while (iterator.moveToNext()) {
				try {
					ret.add(new MonitoringRecord(iterator));
				} catch (IOException e) {
					Log.e(MonitoringAgent.LOG_TAG, "failed to load the report stat");
				}
			}
		}
		catch (SQLException ex) {
			Log.e(MonitoringAgent.LOG_TAG, "failed to read the report stat into database");
		}
		finally { 
			if (iterator != null) {
				iterator.close();
			}
			
			db.close();
		}

		return ret;
	}
	
	/**
	 * Deletes every row whose _id is at most the given id. The caller passes the id of the last
	 * and highest record in the sent batch. Zero passes the check and matches no AUTOINCREMENT id,
	 * since those start at 1.
	 */
	private void afterSend(long latestRecordRowId) {
		if (latestRecordRowId < 0) {
			throw new IllegalArgumentException("latestRecordRowId");
		}
		
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		try {
			db.delete(MonitoringDbHelper.DB_TABLE_RECORD, 
					String.format("%s<=?", "_id"), 
					new String[] { String.valueOf(latestRecordRowId) });
		}
		catch (SQLException ex) {
			Log.e(MonitoringAgent.LOG_TAG, "failed to write the report stat into database");
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * Builds the form fields product, uuid, version, data and data-auth. data is an XML root
	 * holding one item element per record, with key and timestamp attributes and the value as
	 * text; it is UTF-8 encoded and then Base64 encoded. The auth value is computed over the XML
	 * before Base64. Returns null for a null or empty list. product drops every occurrence of
	 * "cn.quararen." from the package name, e.g. "cn.quararen.app" gives "app".
	 */
	public List<NameValuePair> prepareHttpPostRequest(String version, String uuid, List<MonitoringRecord> items) throws IOException {
		if (version == null) {
			throw new IllegalArgumentException("version");
		}
		
		if (Strings.isNullOrEmpty(uuid)) {
			throw new IllegalArgumentException("uuid");
		}
		
		if (items == null || items.size() == 0) {
			return null;
		}
		
		PackageInfo info = Misc.getPackageInfo(mContext);
		List<NameValuePair> ret = new ArrayList<NameValuePair>();
		ret.add(new BasicNameValuePair("product", info.packageName.replace("cn.quararen.", "")));
		ret.add(new BasicNameValuePair("uuid", uuid));
		ret.add(new BasicNameValuePair("version", version));
		
		XmlSerializer serializer = Xml.newSerializer();
	    StringWriter writer = new StringWriter(512);
	    serializer.setOutput(writer);
	    serializer.startTag("", "root");
		// An item the serializer rejects is logged and skipped. An item tag it already opened is
		// closed, so part of that item may remain in the output.
		for (MonitoringRecord rec : items) {
			try {
			    serializer.startTag("", "item");
			    serializer.attribute("", "key", rec.getKey());
			    serializer.attribute("", "timestamp", String.valueOf(rec.getTimestamp()));
			    serializer.text(rec.getValue());
			    serializer.endTag("", "item");
			}
			catch (IllegalArgumentException ex) {
				Log.e(MonitoringAgent.LOG_TAG, "ignoring bad item: " + rec);
				Log.e(MonitoringAgent.LOG_TAG, "exception: " + ex.toString());
				if (serializer.getDepth() > 1) {
					serializer.endTag("", "item");
				}
			}
		}
		
	    serializer.endTag("", "root");
	    serializer.endDocument();
	    
	    String data = writer.toString();
	    // The UTF-8 bytes are encoded, not the string's chars, so non-ASCII values survive the
	    // Base64 step.
	    String dataEncoded = String.valueOf(Base64Coder.encode(data.getBytes("UTF-8")));
	    ret.add(new BasicNameValuePair("data", dataEncoded));
	    
	    // the auth value is the MD5 of the data followed by a shared key
	    ret.add(new BasicNameValuePair("data-auth", MD5.MD5_32(data + "YOUR_STAT_AUTH_KEY")));
	    
		return ret;
	}
	
	/**
	 * Parses the response as XML and returns true only when the root element has a code attribute
	 * equal to "200". Null, empty or unparsable responses give false, after logging any exception.
	 */
	private boolean isStatPostSuccessful(String responseXml) {
		if (!Strings.isNullOrEmpty(responseXml)) {
			try {
				Document doc = null;
				DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
				InputSource inputSource = new InputSource(new StringReader(responseXml));
				inputSource.setEncoding(Xml.Encoding.UTF_8.toString());
				DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
				doc = docBuilder.parse(inputSource);
				Element rootElement = doc.getDocumentElement();
				if (rootElement != null 
						&& rootElement.hasAttribute("code") 
						&& rootElement.getAttribute("code").equals("200")) {
					return true;
				}
			} catch (ParserConfigurationException e) {
				Log.e(MonitoringAgent.LOG_TAG, e.toString());
			} catch (SAXException e) {
				Log.e(MonitoringAgent.LOG_TAG, e.toString());
			} catch (IOException e) {
				Log.e(MonitoringAgent.LOG_TAG, e.toString());
			} catch (DOMException e) {
				Log.e(MonitoringAgent.LOG_TAG, e.toString());
			}
		}
		
		return false;
	}
	
	/**
	 * Appends the user id query, giving API_STAT_URL followed by "?uuid=" and the stored id.
	 */
	private static String getStatUploadUrl(Context ctx) {
		return String.format("%1$s?%2$s", API_STAT_URL, UserInfo.getUserIdQueryString(ctx));
	}
}
