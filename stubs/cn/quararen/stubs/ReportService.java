// Stand-in for the two servers that collect reports: service.example/error.report.php (exception reports of
// common.ExceptionHandler) and www.browser-feedback.example/comment.php (BrowserFeedBackActivity). Each keeps the
// forms that it is sent.
package cn.quararen.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ReportService {
	public static final List<Map<String, String>> errors = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public static final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static void register(StubServer server) {
		server.route("service.example/error.report.php", ex -> keep(ex, errors));
		server.route("www.browser-feedback.example/comment.php", ex -> keep(ex, feedback));
	}

	private static void keep(HttpExchange ex, List<Map<String, String>> into) throws IOException {
		Map<String, String> form = StubServer.form(ex);
		if (!"POST".equals(ex.getRequestMethod()) || form.isEmpty()) {
			StubServer.reply(ex, 400, "text/plain", "form post expected".getBytes("UTF-8"));
			return;
		}
		into.add(form);
		StubServer.reply(ex, 200, "text/plain", "OK".getBytes("UTF-8"));
	}
}
