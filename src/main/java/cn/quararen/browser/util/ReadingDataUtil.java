/*
 * Exchanges reading-mode page data with a remote page-cache service over HTTP.
 * trySendMcacheDataAsync runs on an AsyncTask and first asks the service in "simple" mode whether
 * the URL is already cached. Only on the "not found" code does it gzip the data's cache string and
 * upload it as a multipart POST through uploadMcacheData. getMcacheData makes a "verbose" request
 * on the calling thread and returns the parsed ReadingData or null. Both requests sign the URL
 * with an MD5 over it plus sSignSuffix, and their endpoints come from the two getters at the end.
 */
package cn.quararen.browser.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.controller.ReadingModeController;
import cn.quararen.browser.ui.QuaraRenBrowserActivity;
import cn.quararen.common.MD5;
import cn.quararen.common.Misc;
import cn.quararen.common.Network;
import cn.quararen.common.SaxXmlParserWrapper;
import cn.quararen.rssparser.util.Strings;
import cn.quararen.common.UserInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ReadingDataUtil {
    /**
     * The -dev endpoints are returned only when the channel is Debug and sUseDevelopementServer is
     * true.
     */
    private static final String sGetMpageUrl_Dev = "http://reader.vendor.example/clientaccess/v1-dev/apis/reader/mcache/getmpage.php";
    private static final String sPostMpageUrl_Dev = "http://reader.vendor.example/clientaccess/v1-dev/apis/reader/mcache/uploadmpage.php";
    private static final String sGetMpageUrl = "http://reader.vendor.example/clientaccess/v1/apis/reader/mcache/getmpage.php";
    private static final String sPostMpageUrl = "http://reader.vendor.example/clientaccess/v1/apis/reader/mcache/uploadmpage.php";
    
    private static final boolean sUseDevelopementServer = false;
    /**
     * Appended to the URL before MD5 hashing to build the "sign" parameter of every request.
     */
    private static final String sSignSuffix = "YOUR_SIGN_SUFFIX";
    

    // server code meaning the url is not cached yet
    private static final int ERROR_CODE_NOT_FOUND_URL = -1;

    private static String LOG_TAG = "util/ReadingDataUtil";

    /**
     * Throws IllegalArgumentException for a null context or data. It does nothing for the
     * international version, for keepAliveSeconds of zero or less, or when not on Wi-Fi. The
     * isInTest flag forces Wi-Fi to count as true at each check. Wi-Fi is checked here, again on
     * the background thread and once more before uploading, so a network change in between stops
     * the work.
     */
    public static void trySendMcacheDataAsync(final Context context, final ReadingModeController.ReadingData data, final int keepAliveSeconds) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (data == null) {
            throw new IllegalArgumentException("data");
        }

        if (LanguageUtil.isInternationalVersion()) {
            return;
        }

        if (keepAliveSeconds <= 0) {
            return;
        }

        boolean isWifi = Network.isWifi(context);
        
        // Just for test happily.
        if (QuaraRenBrowserActivity.isInTest) {
            isWifi = true;
        }
        
        final boolean isWifi2 = isWifi;
        if (isWifi2) {
            // All network work runs on the AsyncTask worker. IO and parser errors are logged and
            // swallowed, so the caller never learns the outcome.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    boolean isWifi = Network.isWifi(context);
                    // Just for test happily.
                    if (QuaraRenBrowserActivity.isInTest) {
                        isWifi = true;
                    }

                    if (isWifi) {
                        try {
                            ArrayList<NameValuePair> dat = new ArrayList<NameValuePair>();
                            dat.add(new BasicNameValuePair("uuid", UserInfo.getUserId(context)));
                            // first check if the url is cached already.
                            dat.add(new BasicNameValuePair("flag", "simple"));
                            dat.add(new BasicNameValuePair("url", data.url));
                            dat.add(new BasicNameValuePair("sign", MD5.MD5_32(data.url + sSignSuffix)));
                            String ret = Network.doHttpPost(getGetMpageUrl(), dat);
                            if (!TextUtils.isEmpty(ret)) {
                                ResultCodeXmlHandler r = new ResultCodeXmlHandler();
                                SaxXmlParserWrapper.parse(new ByteArrayInputStream(ret.getBytes()), r);

                                // A reply in an unsupported format is dropped without logging.
                                if (r.isSupportedFormat()) {
                                    if (r.isSuccessResult()) {
                                    	// URL already cached.
                                    	if (QuaraRenBrowserActivity.isInTest) {
                                    	    Log.v(LOG_TAG, "the url is cached already: " + data.url);
                                    	}
                                    } else if (r.getCode() == ERROR_CODE_NOT_FOUND_URL) {
                                        // need to upload.
                                        if (Network.isWifi(context) || QuaraRenBrowserActivity.isInTest) {
                                            // The cache string is built only once an upload is
                                            // needed, and an empty string means there is nothing
                                            // to send.
                                            String content = data.toCacheString();
                                            if (!TextUtils.isEmpty(content)) {
                                                ret = uploadMcacheData(context, data, content, keepAliveSeconds);
                                                if (!TextUtils.isEmpty(ret)) {
                                                    r = new ResultCodeXmlHandler();
                                                    SaxXmlParserWrapper.parse(new ByteArrayInputStream(ret.getBytes()), r);
                                                    // The upload reply is parsed only to log errors. A
                                                    // success needs no further action.
                                                    if (r.isErrorResult()) {
                                                        Log.e(LOG_TAG, String.format("error 2, code='%d', desc='%s'.", r.getCode(), r.getDesc()));
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        Log.e(LOG_TAG, String.format("ignore upload for error, code='%d', desc='%s'.", r.getCode(), r.getDesc()));
                                    }
                                }
                            }
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "ignored error", e);
                        } catch (SaxXmlParserWrapper.ConfigParserException e) {
                            Log.e(LOG_TAG, "ignored error", e);
                        }
                    }
                    
                    return null;
                }
            }.execute(new Void[0]);
        }
    }

    /**
     * Runs on the calling thread. It returns null for an empty url, an empty reply, an error
     * reply, or any caught IO, parser or OutOfMemoryError failure. A reply is first tried as a
     * cache string, and only when that gives null is it parsed as a result code, for logging.
     */
    public static ReadingModeController.ReadingData getMcacheData(Context context, String url) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        // An empty url skips the request and falls through to the null return.
        if (TextUtils.isEmpty(url)) {
        } else {
            try {
                ArrayList<NameValuePair> dat = new ArrayList<NameValuePair>();
                dat.add(new BasicNameValuePair("uuid", UserInfo.getUserId(context)));
                dat.add(new BasicNameValuePair("flag", "verbose"));
                dat.add(new BasicNameValuePair("url", url));
                dat.add(new BasicNameValuePair("sign", MD5.MD5_32(url + sSignSuffix)));
                String ret = Network.doHttpPost(getGetMpageUrl(), dat);                
                if (!TextUtils.isEmpty(ret)) {
                    ReadingModeController.ReadingData r = ReadingModeController.ReadingData.fromCacheString(ret);
                    if (r != null) {
                        return r;
                    } else {
                        ResultCodeXmlHandler h = new ResultCodeXmlHandler();
                        SaxXmlParserWrapper.parse(new ByteArrayInputStream(ret.getBytes()), h);
                        if (h.isErrorResult()) {
                        	if (QuaraRenBrowserActivity.isInTest) {
                        	    Log.v(LOG_TAG, String.format("error, code='%d', desc='%s': %s", h.getCode(), h.getDesc(), url));
                        	} else {
                        	    Log.v(LOG_TAG, String.format("error, code='%d', desc='%s'.", h.getCode(), h.getDesc()));
                        	}
                        }
                    }
                }
            } catch(OutOfMemoryError e) { //catch OutOfMemoryError in stream loading and rendering
            	Log.d(LOG_TAG, "Ignored error" + e);
            } catch (IOException e) {
                Log.e(LOG_TAG, "ignored error", e);
            } catch (SaxXmlParserWrapper.ConfigParserException e) {
                Log.e(LOG_TAG, "ignored error", e);
            }
        }

        return null;
    }

    /**
     * Sends content gzipped as a single multipart part named "mcgzdata". The url, image_url,
     * keep_alive, client_id and sign go in the query string. Returns the response body as a
     * string, and IO errors go to the caller.
     */
    private static String uploadMcacheData(
            Context context,
            ReadingModeController.ReadingData data,
            String content,
            int keepAliveSeconds) throws IOException {
        // A random UUID string is always 36 ASCII characters, so this filename is always 41
        // characters long. EXTRA_LEN depends on that length.
        String filename = UUID.randomUUID().toString() + ".m.gz";
        
        if (QuaraRenBrowserActivity.isInTest) {
            Log.v(LOG_TAG, "reading mode is uploading: " + data.url);
        }
        
        DataOutputStream dos = null;
        try {
            StringBuilder sbParams = new StringBuilder(getPostMpageUrl());
            sbParams.append("?");
            sbParams.append(UserInfo.getUserIdQueryString(context));
            sbParams.append("&url=" + URLEncoder.encode(data.url, "UTF-8"));
            if (!TextUtils.isEmpty(data.imageUrl)) {
                sbParams.append("&image_url=" + URLEncoder.encode(data.imageUrl, "UTF-8"));
            }
            sbParams.append("&keep_alive=" + String.valueOf(keepAliveSeconds));        
            if (QuaraRenBrowserActivity.isInTest) {
                // Under test the client id uses a fixed name in place of the user id.
                sbParams.append("&client_id=" + URLEncoder.encode("XiamiRobot" + ":" + Misc.getMyVersion(context, "1-android"), "UTF-8"));
            } else {
                sbParams.append("&client_id=" + URLEncoder.encode(UserInfo.getUserId(context) + ":" + Misc.getMyVersion(context, "1-android"), "UTF-8"));
            }
            // The upload sign hashes the MD5 of the lowercased url plus the suffix. The query
            // signs hash the raw url plus the suffix.
            sbParams.append("&sign=" + MD5.MD5_32(MD5.MD5_32(data.url.toLowerCase()) + sSignSuffix));
            sbParams.append("\r\n");

            // The whole body is gzipped in memory before connecting, so its byte count is known
            // for the fixed-length streaming mode set below.
            ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream(1024); // output stream - input stream buffer
            GZIPOutputStream zipOutput = new GZIPOutputStream(byteArrayStream);
            zipOutput.write(content.getBytes("UTF-8"));
            // finish writes the gzip trailer before the bytes are copied out. Without it the
            // copied data would be incomplete.
            zipOutput.finish();
            byte[] contentBytes = byteArrayStream.toByteArray();
            zipOutput.close();            

            HttpURLConnection.setFollowRedirects(true);
            HttpURLConnection conn = Network.getProxiableURLConnection(context, new URL(sbParams.toString()));
            conn.setConnectTimeout(Network.getSocketTimeout(context, getPostMpageUrl()));
            conn.setReadTimeout(Network.getSocketTimeout(context, getPostMpageUrl()));
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + "ef62260035474a13aa1e0e283ac13a59");

            // Must equal exactly the bytes written around the content: the boundary twice, plus 75
            // fixed bytes, plus the filename. The 75 are 4 for the opening "--" and CRLF, 61 for
            // the disposition line without the filename, 2 for the blank CRLF, and 8 for the
            // closing CRLF, two "--" and CRLF. With a 32-character boundary and a 41-character
            // filename that makes 64 + 75 + 41 = 180, and any edit to the header text must update
            // this sum.
            final int EXTRA_LEN = "ef62260035474a13aa1e0e283ac13a59".length() * 2 + 56 + 19 + filename.length();
            int len = EXTRA_LEN + contentBytes.length;
            // With a fixed length set, HttpURLConnection rejects a body whose size differs from
            // len, so the counts above must stay exact.
            conn.setFixedLengthStreamingMode(len);

            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + "ef62260035474a13aa1e0e283ac13a59" + "\r\n");
            // writeBytes writes one byte per char, so the header text and filename must stay ASCII
            // for the length count to hold.
            dos.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\";filename=\"%s\"%s", "mcgzdata", filename, "\r\n"));
            dos.writeBytes("\r\n");

            dos.write(contentBytes, 0, contentBytes.length);

            dos.writeBytes("\r\n");
            dos.writeBytes("--");
            dos.writeBytes("ef62260035474a13aa1e0e283ac13a59");
            dos.writeBytes("--");
            dos.writeBytes("\r\n");
            dos.flush();

            // Closed and nulled here so the finally block closes the stream only when an exception
            // skipped this point.
            dos.close();
            dos = null;

            // The response is read only after the request body is complete and closed.
            return Strings.convertStreamToString(conn.getInputStream());
        } finally {
            if (dos != null) {
                dos.close();
            }
        }
    }

    /**
     * With sUseDevelopementServer false, this returns the production endpoint on every channel.
     */
    private static final String getPostMpageUrl() {
        if (QuaraRenVersionChecker.getChannelType() == QuaraRenVersionChecker.ChannelType.Debug) {
            if (sUseDevelopementServer) {
                return sPostMpageUrl_Dev;
            }
        }

        return sPostMpageUrl;
    }

    private static final String getGetMpageUrl() {
        if (QuaraRenVersionChecker.getChannelType() == QuaraRenVersionChecker.ChannelType.Debug) {
            if (sUseDevelopementServer) {
                return sGetMpageUrl_Dev;
            }
        }

        return sGetMpageUrl;
    }
}
