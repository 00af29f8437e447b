/*
 * Performs HTTP GETs and form POSTs through HttpURLConnection and reports network state from
 * ConnectivityManager. Every request goes through openConnection, which sets timeouts by network
 * type plus an optional agent and cookie. getResponseStream then sends it and copies status,
 * content type and headers into an HttpHeaderInfo. downloadXml reads the whole body and then
 * chooses its charset: the given one, then the Content-Type header, then the XML declaration, then
 * UTF-8.
 */
package cn.quararen.common;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.rssparser.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

/**
 * HTTP requests through HttpURLConnection, charset helpers and network state.
 */
public class Network {
	private static final String LOG_TAG = "common/Network";

	/**
	 * Example: "text/html; charset=\"GBK\"" yields GBK; the quote is optional.
	 */
	private static final Pattern CharsetPattern = Pattern.compile(
			"charset\\s*=\\s*[\"']?([-\\w.:]+)", Pattern.CASE_INSENSITIVE);
	/**
	 * The non-greedy [^>]*? finds the first encoding inside the declaration.
	 */
	private static final Pattern XmlEncodingPattern = Pattern.compile(
			"<\\?xml[^>]*?encoding\\s*=\\s*[\"']([-\\w.:]+)", Pattern.CASE_INSENSITIVE);

	/**
	 * Response details; AllHeaders has lower-case names.
	 */
	public static class HttpHeaderInfo {
		public String ContentType;
		public String realUrl;
		public int ResponseCode;
		/**
		 * Keys are lower-cased by getResponseStream, so lookups such as "location" work whatever
		 * case the server used.
		 */
		public Map<String, String> AllHeaders = new HashMap<String, String>();
	}

	public static interface PostDownloadHandler {
		void OnPostDownload(boolean success);
	}

	/**
	 * Posts the pairs as a UTF-8 form and returns the response body.
	 */
	public static String doHttpPost(String url, List<NameValuePair> params) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// A pair with a null value is sent as "name=" with nothing after it.
			sb.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
			if (pair.getValue() != null) {
				sb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Fixed 40 s, not the network-dependent value from getSocketTimeout.
		conn.setConnectTimeout(40000);
		conn.setReadTimeout(40000);
		writeForm(conn, sb.toString());
		InputStream in = conn.getInputStream();
		try {
			return Strings.convertStreamToString(in);
		} finally {
			in.close();
		}
	}

	public static String downloadXml(Context context, URL url) throws IOException {
		return downloadXml(context, url, true, null, null, null);
	}

	/**
	 * GETs the url as text; without a charset the one of the response or of the XML declaration
	 * is used, else UTF-8.
	 */
	public static String downloadXml(Context context, URL url, boolean followRedirects,
			String userAgent, String charset, Map<String, String> requestHeaders) throws IOException {
		HttpHeaderInfo info = new HttpHeaderInfo();
		InputStream in = downloadXmlAsStream(context, url, followRedirects, userAgent, null,
				requestHeaders, info);
		try {
			// The whole body is read first so it can be scanned for a declaration and then decoded
			// from the same bytes.
			byte[] data = Strings.convertStreamToBytes(in);
			if (TextUtils.isEmpty(charset)) {
				charset = getCharsetFromContentType(info.ContentType);
			}
			if (TextUtils.isEmpty(charset)) {
				// Only the first 512 bytes are scanned. For example, a "text/xml" header with no
				// charset and a body starting <?xml version="1.0" encoding="GBK"?> is decoded as
				// GBK.
				charset = getCharsetFromXmlStream(new ByteArrayInputStream(data));
			}
			return new String(data, TextUtils.isEmpty(charset) ? "UTF-8" : charset);
		} finally {
			in.close();
		}
	}

	/**
	 * GETs the url; a 304 answer gives an empty stream with ResponseCode set.
	 */
	public static InputStream downloadXmlAsStream(Context context, URL url, boolean followRedirects,
			String userAgent, String cookie, Map<String, String> requestHeaders,
			HttpHeaderInfo headerInfo) throws IOException {
		HttpURLConnection conn = openConnection(context, url, userAgent, cookie);
		conn.setInstanceFollowRedirects(followRedirects);
		if (requestHeaders != null) {
			for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
		}
		// A status of 400 or above makes getInputStream throw, so the caller gets an IOException
		// and headerInfo is not filled.
		return getResponseStream(conn, headerInfo);
	}

	/**
	 * GETs the url without following a redirect; its target goes to realUrl.
	 */
	public static InputStream downloadXmlAsStreamWithoutRedirect(Context context, URL url,
			String userAgent, String cookies, HttpHeaderInfo headerInfo) throws IOException {
		HttpURLConnection conn = openConnection(context, url, userAgent, cookies);
		conn.setInstanceFollowRedirects(false);
		InputStream in = getResponseStream(conn, headerInfo);
		String location = conn.getHeaderField("Location");
		if (headerInfo.ResponseCode / 100 == 3 && location != null) {
			headerInfo.realUrl = new URL(url, location).toString();
		}
		return in;
	}

	/**
	 * POSTs form data without following a redirect; header gets the response headers (lower-case
	 * names) and "ResponseCode".
	 */
	public static InputStream getHttpPostAsStream(Context context, URL url, String data,
			Map<String, String> header, String userAgent, String cookie) throws IOException {
		HttpURLConnection conn = openConnection(context, url, userAgent, cookie);
		conn.setInstanceFollowRedirects(false);
		// data is sent as is, so the caller must have form-encoded it already.
		writeForm(conn, data);
		HttpHeaderInfo info = new HttpHeaderInfo();
		InputStream in = getResponseStream(conn, info);
		// header must be non-null and mutable; existing entries with the same names are
		// overwritten.
		header.putAll(info.AllHeaders);
		header.put("ResponseCode", String.valueOf(info.ResponseCode));
		return in;
	}

	/**
	 * Opens the url through the system proxy (the JVM proxy settings carry the APN proxy).
	 */
	public static HttpURLConnection getProxiableURLConnection(Context context, URL url)
			throws IOException {
		return (HttpURLConnection) url.openConnection();
	}

	/**
	 * Slower networks than Wi-Fi get the longer timeout.
	 */
	public static int getSocketTimeout(Context context, String url) {
		// The url is not used; connected Wi-Fi gets 20 s, anything else, no network included, gets
		// 40 s.
		return isWifi(context) ? 20000 : 40000;
	}

	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean hasNetwork(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * The type name of the active network (e.g. "WIFI", "MOBILE"), or "" without one.
	 */
	public static String getActiveNetworkName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info == null ? "" : info.getTypeName();
	}

	public static String getCharsetFromContentType(String contentType) {
		if (contentType == null) {
			return null;
		}
		Matcher matcher = CharsetPattern.matcher(contentType);
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * The encoding of the XML declaration at the stream's start, or null.
	 */
	public static String getCharsetFromXmlStream(InputStream input) throws IOException {
		byte[] head = new byte[512];
		int length = 0, count;
		// read may return fewer bytes than asked, so the loop fills the buffer until 512 bytes or
		// the end of the stream.
		while (length < head.length && (count = input.read(head, length, head.length - length)) > 0) {
			length += count;
		}
		// ISO-8859-1 maps each byte to one char, so an ASCII declaration is readable whatever the
		// real encoding.
		Matcher matcher = XmlEncodingPattern.matcher(new String(head, 0, length, "ISO-8859-1"));
		return matcher.find() ? matcher.group(1) : null;
	}

	/**
	 * Parses the url, escaping the characters that java.net.URI refuses.
	 */
	public static URI parseURI(String url) {
		try {
			return new URI(url);
		} catch (URISyntaxException e) {
			// Uri.encode escapes all but letters, digits, "_-!.~'()*" and the allowed characters, as UTF-8
			return URI.create(Uri.encode(url, "#$%&+,/:;=?@[]"));
		}
	}

	/**
	 * Downloads the url into output and closes it.
	 */
	public static boolean downloadFile(Context context, String url, FileOutputStream output) {
		try {
			try {
				InputStream in = getProxiableURLConnection(context, new URL(url)).getInputStream();
				byte[] buffer = new byte[8192];
				int length;
				while ((length = in.read(buffer)) != -1) {
					output.write(buffer, 0, length);
				}
				in.close();
				return true;
			} finally {
				// output is closed whether the copy succeeds or fails, so the caller must not
				// reuse it.
				output.close();
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to download " + url, e);
			return false;
		}
	}

	/**
	 * downloadFile in the background; handler is called on the UI thread.
	 */
	public static void beginDownloadFile(final Activity activity, final String url,
			final FileOutputStream output, final PostDownloadHandler handler) {
		// doInBackground runs on a worker thread; the activity serves only as the Context.
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return downloadFile(activity, url, output);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				handler.OnPostDownload(success);
			}
		}.execute();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
	}

	private static HttpURLConnection openConnection(Context context, URL url, String userAgent,
			String cookie) throws IOException {
		HttpURLConnection conn = getProxiableURLConnection(context, url);
		// The same value is used for connecting and for reading.
		int timeout = getSocketTimeout(context, url.toString());
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		if (!TextUtils.isEmpty(userAgent)) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		if (!TextUtils.isEmpty(cookie)) {
			conn.setRequestProperty("Cookie", cookie);
		}
		return conn;
	}

	private static void writeForm(HttpURLConnection conn, String data) throws IOException {
		// The bytes are made first so the fixed length is the exact UTF-8 byte count, not the char
		// count.
		byte[] body = data.getBytes("UTF-8");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Fixed-length mode streams the body without buffering it and needs that exact count.
		conn.setFixedLengthStreamingMode(body.length);
		OutputStream out = conn.getOutputStream();
		out.write(body);
		out.close();
	}

	private static InputStream getResponseStream(HttpURLConnection conn, HttpHeaderInfo info)
			throws IOException {
		// getInputStream sends the request and waits for the answer, so a failure status throws
		// before info is touched.
		InputStream in = conn.getInputStream();
		if (info != null) {
			info.ResponseCode = conn.getResponseCode();
			info.ContentType = conn.getContentType();
			for (String name : conn.getHeaderFields().keySet()) {
				// The status line is stored under a null key and is skipped here.
				if (name != null) {
					// For a repeated header, getHeaderField(name) gives only the last value.
					info.AllHeaders.put(name.toLowerCase(), conn.getHeaderField(name));
				}
			}
		}
		return in;
	}
}
