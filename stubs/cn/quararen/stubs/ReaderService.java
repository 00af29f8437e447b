// Stand-in for reader.example, the RSS reader server of RSSDatabaseHelper. It keeps every item of the feeds that it
// is asked for, with an id, a timestamp (the item's date, else when first seen) and its votes:
//   getfeed.php?url&flag&since&count&before  fetches the feed, answers its stored items with since < timestamp < before,
//                                            newest first, at most count; flag=verbose adds each article's full text
//   gethotitems.php?interval                 the items voted for in the last interval seconds, most votes first
//   getitem.php?id                           that item with its full text
//   voteitem.php?flag=on&id                  one more vote; answers <root voted="total"/>
// Answers are RSS with the quararen_* elements that RSSFeedHandler and RSSItemHandler read. The full text is the
// body of the page that the item links to.
package cn.quararen.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class ReaderService {
	private static final String API = "reader.example/clientaccess/v1/apis/reader/";
	private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");
	private static final Map<String, Item> sById = new HashMap<String, Item>();
	/** Items by feed url and guid (else link, else title). */
	private static final Map<String, Item> sByKey = new HashMap<String, Item>();
	private static final Map<String, String[]> sChannels = new HashMap<String, String[]>();

	static final class Item {
		String id, feed, title, link, guid, description, text, image;
		long time, votedAt;
		int votes;
	}

	public static void register(StubServer server) {
		server.route(API + "getfeed.php", ReaderService::getFeed);
		server.route(API + "gethotitems.php", ReaderService::getHotItems);
		server.route(API + "getitem.php", ReaderService::getItem);
		server.route(API + "voteitem.php", ReaderService::voteItem);
	}

	/** Forgets every feed, item and vote (a new run of the server). */
	public static void clear() {
		synchronized (sById) {
			sById.clear();
			sByKey.clear();
			sChannels.clear();
		}
	}

	private static void getFeed(HttpExchange ex) throws IOException {
		Map<String, String> q = StubServer.query(ex);
		String url = q.get("url");
		try {
			fetch(url);
		} catch (Exception e) {
			StubServer.reply(ex, 502, "text/plain", String.valueOf(e).getBytes("UTF-8"));
			return;
		}
		long since = Long.parseLong(q.get("since")), before = Long.parseLong(q.get("before"));
		boolean verbose = "verbose".equals(q.get("flag"));
		List<Item> items = new ArrayList<Item>();
		long last = 0;
		synchronized (sById) {
			for (Item i : sById.values()) {
				if (i.feed.equals(url)) {
					last = Math.max(last, i.time);
					if (i.time > since && i.time < before) items.add(i);
				}
			}
		}
		items.sort((a, b) -> Long.compare(b.time, a.time));
		items = items.subList(0, Math.min(items.size(), Integer.parseInt(q.get("count"))));
		String[] ch = sChannels.get(url);
		StringBuilder sb = new StringBuilder();
		if (ch[0] != null) sb.append("<title>").append(esc(ch[0])).append("</title>");
		if (ch[1] != null) sb.append("<link>").append(esc(ch[1])).append("</link>");
		if (ch[2] != null) sb.append("<image><url>").append(esc(ch[2])).append("</url></image>");
		sb.append("<quararen_lastitem_timestamp>").append(last).append("</quararen_lastitem_timestamp>");
		for (Item i : items) item(sb, i, verbose);
		rss(ex, sb);
	}

	private static void getHotItems(HttpExchange ex) throws IOException {
		long from = System.currentTimeMillis() - 1000 * Long.parseLong(StubServer.query(ex).get("interval"));
		List<Item> items = new ArrayList<Item>();
		synchronized (sById) {
			for (Item i : sById.values()) {
				if (i.votes > 0 && i.votedAt >= from) items.add(i);
			}
		}
		items.sort((a, b) -> b.votes - a.votes);
		StringBuilder sb = new StringBuilder("<title>Hot</title>");
		for (Item i : items) item(sb, i, false);
		rss(ex, sb);
	}

	private static void getItem(HttpExchange ex) throws IOException {
		Item i = find(ex);
		if (i != null) rss(ex, item(new StringBuilder(), i, true));
	}

	private static void voteItem(HttpExchange ex) throws IOException {
		Item i = find(ex);
		if (i == null) return;
		synchronized (sById) {
			if ("on".equals(StubServer.query(ex).get("flag"))) {
				i.votes++;
				i.votedAt = System.currentTimeMillis();
			}
		}
		StubServer.reply(ex, 200, "text/xml; charset=utf-8",
				("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root voted=\"" + i.votes + "\"/>").getBytes("UTF-8"));
	}

	private static Item find(HttpExchange ex) throws IOException {
		Item i;
		synchronized (sById) {
			i = sById.get(StubServer.query(ex).get("id"));
		}
		if (i == null) StubServer.reply(ex, 404, "text/plain", "no such item".getBytes("UTF-8"));
		return i;
	}

	/** Reads the feed and keeps its channel and new items. */
	private static void fetch(String url) throws Exception {
		final String[] ch = new String[3];
		final List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		f.newSAXParser().parse(new java.io.ByteArrayInputStream(StubServer.fetch(url, null)), new DefaultHandler() {
			final List<String> path = new ArrayList<String>();
			Map<String, String> item;
			StringBuilder text = new StringBuilder();

			public void startElement(String uri, String local, String qName, Attributes atts) {
				path.add(local);
				text.setLength(0);
				if (local.equals("item") || local.equals("entry")) item = new HashMap<String, String>();
				if (local.equals("link") && atts.getValue("href") != null && (item != null || ch[1] == null)) {
					if (item != null) item.put("link", atts.getValue("href"));
					else ch[1] = atts.getValue("href");
				}
			}

			public void characters(char[] c, int s, int l) {
				text.append(c, s, l);
			}

			public void endElement(String uri, String local, String qName) {
				path.remove(path.size() - 1);
				String t = text.toString().trim(), parent = path.isEmpty() ? "" : path.get(path.size() - 1);
				if (local.equals("item") || local.equals("entry")) {
					found.add(item);
					item = null;
				} else if (item != null && !t.isEmpty()) {
					item.putIfAbsent(local, t);
				} else if (parent.equals("channel") || parent.equals("feed")) {
					if (local.equals("title")) ch[0] = t;
					if (local.equals("link") && !t.isEmpty()) ch[1] = t;
				} else if (parent.equals("image") && local.equals("url")) {
					ch[2] = t;
				}
				text.setLength(0);
			}
		});
		synchronized (sById) {
			sChannels.put(url, ch);
			for (Map<String, String> m : found) {
				String guid = m.containsKey("guid") ? m.get("guid") : m.get("id");
				String key = url + " " + (guid != null ? guid : m.get("link") != null ? m.get("link") : m.get("title"));
				Item i = sByKey.get(key);
				if (i == null) {
					i = new Item();
					i.id = String.valueOf(sById.size() + 1);
					i.feed = url;
					i.time = date(m);
					sByKey.put(key, i);
					sById.put(i.id, i);
				}
				i.guid = guid;
				i.title = m.get("title");
				i.link = m.get("link");
				i.image = m.get("image");
				String d = m.get("description");
				i.description = d != null ? d : m.containsKey("summary") ? m.get("summary") : m.get("content");
			}
		}
	}

	private static long date(Map<String, String> m) {
		try {
			if (m.containsKey("pubDate")) return rfc822().parse(m.get("pubDate")).getTime();
			String d = m.containsKey("published") ? m.get("published") : m.get("updated");
			if (d != null) return OffsetDateTime.parse(d).toInstant().toEpochMilli();
		} catch (Exception e) {
			// no date that can be read: the time it is first seen
		}
		return System.currentTimeMillis();
	}

	private static StringBuilder item(StringBuilder sb, Item i, boolean fullText) {
		sb.append("<item><title>").append(esc(i.title)).append("</title><link>").append(esc(i.link))
				.append("</link>");
		if (i.guid != null) sb.append("<guid>").append(esc(i.guid)).append("</guid>");
		sb.append("<pubDate>").append(rfc822().format(new Date(i.time))).append("</pubDate>");
		if (i.description != null) sb.append("<description>").append(esc(i.description)).append("</description>");
		sb.append("<quararen_id>").append(i.id).append("</quararen_id><quararen_timestamp>").append(i.time)
				.append("</quararen_timestamp><quararen_voted>").append(i.votes).append("</quararen_voted>");
		if (i.image != null) sb.append("<quararen_image>").append(esc(i.image)).append("</quararen_image>");
		if (fullText && i.link != null) {
			if (i.text == null) {
				try {
					String page = new String(StubServer.fetch(i.link, null), "UTF-8");
					Matcher m = BODY.matcher(page);
					i.text = (m.find() ? m.group(1) : page).trim();
				} catch (IOException e) {
					// the article cannot be read: no full text
				}
			}
			if (i.text != null) {
				sb.append("<quararen_reader>").append(esc(i.text)).append("</quararen_reader><quararen_reader_timestamp>")
						.append(System.currentTimeMillis()).append("</quararen_reader_timestamp>");
			}
		}
		return sb.append("</item>");
	}

	private static void rss(HttpExchange ex, CharSequence channel) throws IOException {
		StubServer.reply(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<rss version=\"2.0\"><channel>" + channel + "</channel></rss>").getBytes("UTF-8"));
	}

	private static SimpleDateFormat rfc822() {
		return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
	}

	private static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
