// Stand-in for reader.vendor.example's reading-page cache (mcache) of ReadingDataUtil:
//   uploadmpage.php?url&keep_alive&...  stores the page of the multipart body's gzip part (the page's JSON)
//                                       under url for keep_alive seconds
//   getmpage.php (form uuid,flag,url,sign)  flag=simple answers <root> when the url is stored, flag=verbose the
//                                       stored JSON; a url not stored (or expired) gets <error code="-1">
// Results are the XML that util/ResultCodeXmlHandler reads.
package cn.quararen.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public final class McacheService {
	private static final String API = "reader.vendor.example/clientaccess/v1/apis/reader/mcache/";
	private static final Map<String, String> sPages = new ConcurrentHashMap<String, String>();
	private static final Map<String, Long> sExpiry = new ConcurrentHashMap<String, Long>();

	public static void register(StubServer server) {
		server.route(API + "getmpage.php", ex -> {
			Map<String, String> form = StubServer.form(ex);
			String url = form.get("url");
			String page = url == null || sExpiry.getOrDefault(url, 0L) < System.currentTimeMillis() ? null : sPages.get(url);
			answer(ex, page == null ? "<error code=\"-1\" desc=\"url not cached\"/>"
					: "verbose".equals(form.get("flag")) ? page : "<root code=\"0\" desc=\"cached\"/>");
		});
		server.route(API + "uploadmpage.php", ex -> {
			Map<String, String> query = StubServer.query(ex);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			int start = body.indexOf("\r\n\r\n", body.indexOf(boundary)) + 4;
			int end = body.indexOf("\r\n" + boundary, start);
			String url = query.get("url");
			if (url == null || start < 4 || end < 0) {
				answer(ex, "<error code=\"-2\" desc=\"bad upload\"/>");
				return;
			}
			byte[] gz = body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
			try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(gz))) {
				sPages.put(url, new String(in.readAllBytes(), StandardCharsets.UTF_8));
			}
			sExpiry.put(url, System.currentTimeMillis() + 1000L * Long.parseLong(query.getOrDefault("keep_alive", "0")));
			answer(ex, "<root code=\"0\" desc=\"stored\"/>");
		});
	}

	private static void answer(HttpExchange ex, String xml) throws IOException {
		StubServer.reply(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}
}
