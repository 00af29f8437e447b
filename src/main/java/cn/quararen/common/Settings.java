/*
 * Holds process-wide static fields for app, device and server details, plus a default error-report
 * endpoint; no methods here act on them.
 */
package cn.quararen.common;

class Settings {
	
	public static int versionCode;
	
	public static String appVersionName;
	public static String sdkVersion;
	public static String uuid;
	public static String phoneType;
	public static String appName;
	public static String channel;
	public static String serverUrl;
	public static String DEFAULT_SERVER_URL = "http://service.example/error.report.php";

}
