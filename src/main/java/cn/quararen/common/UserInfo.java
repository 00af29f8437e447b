/*
 * Keeps per-user values in one private SharedPreferences file and builds the device description
 * that MonitoringAgent uploads. The preferences object comes from the first context passed and is
 * cached in a static field. Each setter commits its edit synchronously. getUserId creates and
 * stores a random UUID on first use, so later calls, including the upload query string, return
 * that same id. getPhoneInfo writes an XML root of key/value item elements built from the IMEI and
 * the android.os.Build fields.
 */
package cn.quararen.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Xml;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.UUID;

import org.xmlpull.v1.XmlSerializer;

public class UserInfo {
	private static final String UserIdKey = "user_id";
	private static final String WidgetPositionKey = "wdiget_pos";
	private static final String PhoneInfoKey = "phone_info";
	private static final String PhoneInfoStatusKey = "phone_info_status";
	private static final String Preference_Name = "User Info";

	private static final String LOG_TAG = "common/UserInfo";

	private static final String LastRefreshTimeKey = "last_refresh";
	private static final String LocationKey = "location";

	private static SharedPreferences preferences;

	/**
	 * A random UUID is generated only when none is stored. After the commit, the same value comes
	 * back until the preferences are cleared.
	 */
	public static String getUserId(Context context) {
		String userId = getPreferences(context).getString(UserIdKey, null);
		if (userId == null) {
			userId = UUID.randomUUID().toString();
			setString(context, UserIdKey, userId);
		}
		return userId;
	}
	/**
	 * Returns "0" when the telephony service is missing or any exception is thrown, such as
	 * SecurityException without the phone-state permission. getDeviceId itself may still return
	 * null, which getPhoneInfo handles.
	 */
	public static String getIMEI(Context context){
		String imei="0";
		try{
			TelephonyManager tm= (TelephonyManager)  context.getSystemService(Context.TELEPHONY_SERVICE);
			imei=tm!=null ? tm.getDeviceId():"0";

		}catch(Exception e){

		}

		return imei;
	}

	public static String getUserIdQueryString(Context context) {
		return String.format("uuid=%s", getUserId(context));
	}

	/**
	 * The preference key has the package name appended. 0 is returned when nothing is stored.
	 */
	public static int getWidgetIconPosition(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context");
		}

		return getPreferences(context).getInt(WidgetPositionKey + context.getPackageName(), 0);
	}

	public static void setWidgetIconPosition(Context context, int pos) {
		if (context == null) {
			throw new IllegalArgumentException("context");
		}

		setInt(context, WidgetPositionKey + context.getPackageName(), pos);
	}

	/**
	 * Reads the phone_info boolean, which is false until markPhoneInfoSent(ctx, true) runs after a
	 * successful upload.
	 */
	public static boolean isPhoneInfoSent(Context ctx) {
		return getPreferences(ctx).getBoolean(PhoneInfoKey, false);
	}

	public static void markPhoneInfoSent(Context ctx, boolean isSent) {
		setBoolean(ctx, PhoneInfoKey, isSent);
	}

	/**
	 * If the serializer throws, the exception is printed and the partial XML written so far is
	 * returned. On success the result is a root element with one item per key.
	 */
	public static String getPhoneInfo(Context ctx) {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter(512);
		try {
			serializer.setOutput(writer);
			serializer.startTag("", "root");
			// getIMEI can pass through a null from getDeviceId, so null is written as "0". The
			// IMEI is read a second time on the non-null path.
			if(getIMEI(ctx)==null){
				setSerializerKeyValue(serializer, "IMEI", "0");

			}else{
				setSerializerKeyValue(serializer, "IMEI", getIMEI(ctx));

			}
			setSerializerKeyValue(serializer, "Build.BOARD", Build.BOARD);
			setSerializerKeyValue(serializer, "Build.BRAND", Build.BRAND);
			setSerializerKeyValue(serializer, "Build.DEVICE", Build.DEVICE);
			setSerializerKeyValue(serializer, "Build.DISPLAY", Build.DISPLAY);
			setSerializerKeyValue(serializer, "Build.FINGERPRINT", Build.FINGERPRINT);
			setSerializerKeyValue(serializer, "Build.HOST", Build.HOST);
			setSerializerKeyValue(serializer, "Build.ID", Build.ID);
			setSerializerKeyValue(serializer, "Build.MODEL", Build.MODEL);
			setSerializerKeyValue(serializer, "Build.PRODUCT", Build.PRODUCT);
			setSerializerKeyValue(serializer, "Build.TAGS", Build.TAGS);
			setSerializerKeyValue(serializer, "Build.TYPE", Build.TYPE);
			setSerializerKeyValue(serializer, "Build.USER", Build.USER);
			setSerializerKeyValue(serializer, "Build.VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
			setSerializerKeyValue(serializer, "Build.VERSION.RELEASE", Build.VERSION.RELEASE);
			setSerializerKeyValue(serializer, "Build.VERSION.SDK", Build.VERSION.SDK);
			serializer.endTag("", "root");
			serializer.endDocument();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return writer.toString();
	}

	/**
	 * This writes an int under its own key, apart from the boolean that isPhoneInfoSent reads.
	 */
	public static void setPhoneInfo(Context ctx, int status) {
		setInt(ctx, PhoneInfoStatusKey, status);
	}

	/**
	 * Returns 0 when no refresh time has been stored.
	 */
	public static long getLastRefreshTime(Context context) {
		return getPreferences(context).getLong(LastRefreshTimeKey, 0);
	}

	public static void setLastRefreshTime(Context context, long time) {
		SharedPreferences.Editor edit = getPreferences(context).edit();
		edit.putLong(LastRefreshTimeKey, time);
		edit.commit();
	}

	public static String getLocation(Context context) {
		return getPreferences(context).getString(LocationKey, null);
	}

	public static void setLocation(Context context, String city) {
		setString(context, LocationKey, city);
	}

	/**
	 * Caches the first instance in a static field. Later calls reuse it regardless of the context
	 * passed, and every caller uses the same file name and private mode.
	 */
	private static SharedPreferences getPreferences(Context context) {
		if (preferences == null) {
			preferences = context.getSharedPreferences(Preference_Name, Context.MODE_PRIVATE);
		}
		return preferences;
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<String> getStringArrayList(Context context, String key) {
		try {
			return (ArrayList<String>) ObjectSerializer.deserialize(getPreferences(context).getString(key,
					null));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static void setStringArrayList(Context context, String key, ArrayList<String> values) {
		Editor editor = getPreferences(context).edit();
		try {
			editor.putString(key, ObjectSerializer.serialize(values));
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * commit() writes to disk synchronously, so this blocks the calling thread until the write
	 * finishes.
	 */
	private static void setInt(Context context, String key, int value) {
		Editor editor = getPreferences(context).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private static void setBoolean(Context context, String key, boolean value) {
		Editor editor = getPreferences(context).edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	private static void setString(Context context, String key, String value) {
		Editor editor = getPreferences(context).edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Writes one item element with a key attribute and the value as text. The caller must already
	 * have opened the root tag.
	 */
	private static void setSerializerKeyValue(XmlSerializer serializer, String key, String value) throws IllegalArgumentException,
	IllegalStateException, IOException {
		serializer.startTag("", "item");
		serializer.attribute("", "key", key);
		serializer.text(value);
		serializer.endTag("", "item");
	}

}
