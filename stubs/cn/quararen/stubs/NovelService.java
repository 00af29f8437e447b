// Stand-in for the novel centre's servers. It holds a small catalogue of books on novel sites (the book's folder on
// its site, name, author, category, finished or not, chapter titles; chapter n is the page <folder><n>.html):
//   novel-service.example/clientaccess/v1/cfg/bangdan_novels.xml  <search template> of list.php, and one <bangdan>
//                                     per category of the catalogue, then one of the finished books
//   novel-service.example/list.php?q | category | done=1   HTML list of the matching books, linked to their folders
//   novels.example/clientaccess/v1/apis/novel/get_novelinfo.php?uuid&url   the book that the address is in: bookname,
//                                     author, status, category, last_update (its last chapter), story_done, show_name
//                                     (true for a chapter page); <error> for an address in no book or without uuid
package cn.quararen.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

public final class NovelService {
	private static final String LIST = "http://novel-service.example/list.php";

	/** folder|name|author|category|finished|chapters (";"). */
	private static final String[] CATALOGUE = {
		"http://m.qidian.example/book/1001/|Sword of Dawn|Bai Feng|Fantasy|0|The Gate;The River;The Tower",
		"http://wap.17k.example/book/2002/|Jade Garden|Lan Xi|Romance|1|Spring;Summer",
		"http://fywap.example/n/3003/|Iron Valley|Zhou Ming|Fantasy|0|Dust;Smoke",
		"http://book.qq.example/b/4004/|City Lights|Han Yu|Urban|0|Night Bus",
	};

	public static void register(StubServer server) {
		server.route("novel-service.example/clientaccess/v1/cfg/bangdan_novels.xml", NovelService::charts);
		server.route("novel-service.example/list.php", NovelService::list);
		server.route("novels.example/clientaccess/v1/apis/novel/get_novelinfo.php", NovelService::info);
	}

	private static void charts(HttpExchange ex) throws IOException {
		LinkedHashSet<String> categories = new LinkedHashSet<String>();
		for (String row : CATALOGUE) categories.add(row.split("\\|")[3]);
		StringBuilder b = new StringBuilder("<novels><search template=\"" + LIST + "?q=%s\"/>");
		for (String c : categories) b.append("<bangdan name=\"").append(c).append("\" url=\"").append(LIST).append("?category=").append(c).append("\"/>");
		reply(ex, "text/xml", b.append("<bangdan name=\"Finished\" url=\"").append(LIST).append("?done=1\"/></novels>").toString());
	}

	private static void list(HttpExchange ex) throws IOException {
		Map<String, String> q = StubServer.query(ex);
		String word = q.get("q");
		StringBuilder b = new StringBuilder("<html><body><ul>");
		for (String row : CATALOGUE) {
			String[] s = row.split("\\|");
			if (word != null && (s[1] + "\n" + s[2]).toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT)) || s[3].equals(q.get("category")) || s[4].equals(q.get("done"))) {
				b.append("<li><a href=\"").append(s[0]).append("\">").append(s[1]).append("</a> ").append(s[2]).append("</li>");
			}
		}
		reply(ex, "text/html", b.append("</ul></body></html>").toString());
	}

	private static void info(HttpExchange ex) throws IOException {
		Map<String, String> q = StubServer.query(ex);
		String url = q.getOrDefault("url", "");
		for (String row : CATALOGUE) {
			String[] s = row.split("\\|");
			if (!url.startsWith(s[0]) || !q.containsKey("uuid")) continue;
			String[] chapters = s[5].split(";");
			boolean done = s[4].equals("1");
			reply(ex, "text/xml", "<novel><bookname>" + s[1] + "</bookname><author>" + s[2] + "</author><status>"
					+ (done ? "Finished" : "Ongoing") + "</status><category>" + s[3] + "</category><last_update>Chapter "
					+ chapters.length + " " + chapters[chapters.length - 1] + "</last_update><story_done>" + done
					+ "</story_done><show_name>" + (url.length() > s[0].length()) + "</show_name></novel>");
			return;
		}
		reply(ex, "text/xml", "<novel><error>no book at this address</error></novel>");
	}

	private static void reply(HttpExchange ex, String type, String body) throws IOException {
		StubServer.reply(ex, 200, type + "; charset=utf-8", body.getBytes("UTF-8"));
	}
}
