// Stand-in for the m.baidu.com transcoder that SimpleModeController opens pages through (.../t=wap/tc?src=<url>):
// it fetches the page it is asked for and answers it simplified: the body's text with its links and images only
// (no scripts, styles or other markup), cut into parts of about PART characters; a part links the next one by a
// "下一页" link (tc?src=<url>&pn=<n>). A page that it cannot fetch is answered with the title "网址无法访问".
package cn.quararen.stubs;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TranscoderService {
	private static final int PART = 600;
	private static final Pattern QUERY = Pattern.compile("src=([^&]*)(?:&pn=(\\d+))?");
	private static final Pattern TAG = Pattern.compile("(?is)<(/?)(\\w+)([^>]*)>");
	private static final Pattern ATTR = Pattern.compile("(?is)\\b(href|src)\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");

	public static void register(StubServer server) {
		server.route("m.baidu.com/*", ex -> {
			Matcher q = QUERY.matcher(String.valueOf(ex.getRequestURI().getRawQuery()));
			if (!ex.getRequestURI().getPath().endsWith("/tc") || !q.find()) {
				StubServer.reply(ex, 404, "text/plain", new byte[0]);
				return;
			}
			String src = java.net.URLDecoder.decode(q.group(1), StandardCharsets.UTF_8);
			int part = q.group(2) == null ? 1 : Integer.parseInt(q.group(2));
			String page;
			try {
				page = fetch(src);
			} catch (IOException | IllegalArgumentException e) {
				page = null;
			}
			String html;
			if (page == null) {
				html = "<html><head><title>网址无法访问</title></head><body>网址无法访问</body></html>";
			} else {
				Matcher t = Pattern.compile("(?is)<title>(.*?)</title>").matcher(page);
				List<String> parts = simplify(src, page);
				part = Math.min(part, parts.size());
				html = "<html><head><title>" + (t.find() ? t.group(1).trim() : "") + "</title></head><body>"
						+ parts.get(part - 1) + (part < parts.size() ? "<a href=\"tc?src="
						+ URLEncoder.encode(src, StandardCharsets.UTF_8) + "&amp;pn=" + (part + 1) + "\">下一页</a>" : "")
						+ "</body></html>";
			}
			StubServer.reply(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		});
	}

	private static String fetch(String src) throws IOException {
		String[] type = new String[1];
		byte[] body = StubServer.fetch(src, type);
		Matcher cs = Pattern.compile("charset=([-\\w]+)").matcher(String.valueOf(type[0]));
		return new String(body, cs.find() ? Charset.forName(cs.group(1)) : StandardCharsets.UTF_8);
	}

	/** The body's text, links and images, with absolute urls, in parts that end where a block ends. */
	private static List<String> simplify(String src, String page) {
		String body = page.replaceAll("(?is)<(script|style|head)\\b.*?</\\1>|<!--.*?-->", "");
		Matcher m = TAG.matcher(body);
		StringBuilder sb = new StringBuilder();
		List<String> parts = new ArrayList<String>();
		int last = 0;
		while (m.find()) {
			sb.append(body, last, m.start());
			last = m.end();
			String name = m.group(2).toLowerCase();
			if (name.matches("p|div|br|li|tr|h\\d")) {
				if (sb.length() >= PART) {
					parts.add(sb.toString().trim());
					sb.setLength(0);
				} else if (sb.length() > 0 && !sb.toString().endsWith("<br/>")) {
					sb.append("<br/>");
				}
			} else if (name.equals("a") || name.equals("img")) {
				Matcher a = ATTR.matcher(m.group(3));
				sb.append('<').append(m.group(1)).append(name);
				if (a.find()) {
					String v = a.group(2).replaceAll("^[\"']|[\"']$", "");
					sb.append(' ').append(a.group(1).toLowerCase()).append("=\"").append(abs(src, v)).append('"');
				}
				sb.append('>');
			}
		}
		String rest = sb.append(body.substring(last)).toString().trim();
		if (!rest.isEmpty() || parts.isEmpty()) parts.add(rest);
		return parts;
	}

	private static String abs(String base, String url) {
		try {
			return URI.create(base).resolve(url.trim()).toString();
		} catch (IllegalArgumentException e) {
			return url;
		}
	}
}
