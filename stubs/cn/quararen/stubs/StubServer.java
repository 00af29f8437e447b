// Stand-in for the remote hosts that the app calls (reader, updates, statistics, error reports, feedback, ...):
// one local HTTP server that the app reaches through the JVM's proxy setting, routing on host and path; pages
// that a run opens are served on 127.0.0.1 by the same server. Each stand-in service registers its routes here.
package cn.quararen.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {
	private static StubServer sInstance;

	private final HttpServer mServer;
	private final Map<String, HttpHandler> mRoutes = new ConcurrentHashMap<String, HttpHandler>();
	/** "host/path?query" of every request received, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private StubServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String host = ex.getRequestHeaders().getFirst("Host");
				host = host == null ? "127.0.0.1" : host.replaceAll(":\\d+$", "");
				String path = ex.getRequestURI().getPath();
				String query = ex.getRequestURI().getRawQuery();
				requests.add(host + path + (query == null ? "" : "?" + query));
				HttpHandler h = mRoutes.get(host + path);
				if (h == null) h = mRoutes.get(host + "/*");
				if (h == null) {
					reply(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
				} else {
					h.handle(ex);
				}
			}
		});
		// several at once: a stand-in may fetch from this same server while answering
		mServer.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		mServer.start();
	}

	/**
	 * Starts the server once and points the JVM's HTTP proxy at it, again on each call: each Robolectric sandbox
	 * (a class loader) has its own server, and the proxy setting is the JVM's.
	 */
	public static synchronized StubServer start() throws IOException {
		if (sInstance == null) {
			sInstance = new StubServer();
			// the stand-in services: one line each
			ReportService.register(sInstance);
			StatService.register(sInstance);
			UpdateService.register(sInstance);
			ReaderService.register(sInstance);
			McacheService.register(sInstance);
			TranscoderService.register(sInstance);
			MusicService.register(sInstance);
			NovelService.register(sInstance);
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(sInstance.port()));
		return sInstance;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	/** A page on this machine: http://127.0.0.1:port/path. */
	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	/** Routes "host/path" (or "host/*" for every path of the host) to a handler. */
	public void route(String hostAndPath, HttpHandler handler) {
		mRoutes.put(hostAndPath, handler);
	}

	public static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** The pairs of a url-encoded query or form, in the order sent. */
	public static Map<String, String> form(String s) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : s == null ? new String[0] : s.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return form;
	}

	/** The form of a POST body. */
	public static Map<String, String> form(HttpExchange ex) throws IOException {
		return form(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
	}

	/** The pairs of the request's query. */
	public static Map<String, String> query(HttpExchange ex) throws IOException {
		return form(ex.getRequestURI().getRawQuery());
	}

	/** GETs the url: its body; an answer other than 200 throws. type, when given, gets the answer's Content-Type. */
	public static byte[] fetch(String url, String[] type) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (c.getResponseCode() != 200) throw new IOException(url + " answered " + c.getResponseCode());
		if (type != null) type[0] = c.getContentType();
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
