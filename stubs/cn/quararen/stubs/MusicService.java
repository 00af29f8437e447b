// Stand-in for music-search.example, the music search service of MusicInfoCenter, and for the file host its links
// point to. It holds a small song catalogue (id, name, artist, album, genre, length, new or not, the providers that
// index it, its links) and answers, in the compact XML that MusicInfoCenter's parsers read:
//   music/categories.php?provider      one chart of the new songs, then one per genre, of the songs the provider indexes
//   music/songlist.php?provider&id     the songs of that chart
//   music/search.php?provider&q        the songs whose name, artist or album holds q (any case)
//   music/songinfo.php?provider&id     the song's links as candidates, in order, with its genre
// music-files.example/song/<id>.wav is that song as a WAV tone of its length; a link to any other path (a stale index
// entry) answers 404.
package cn.quararen.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class MusicService {
	public static final String FILES = "http://music-files.example/";
	private static final int RATE = 8000;

	/** id|name|artist|album|genre|seconds|new|providers|links (paths on the file host). */
	private static final String[] CATALOGUE = {
		"101|Morning Rain|Lin Yue|Seasons|Pop|4|1|baidu,sogou,google|song/101.wav",
		"102|Blue River|Lin Yue|Seasons|Pop|3|0|baidu,google|song/102.wav",
		"103|Night Train|Stone Road|Tracks|Rock|5|1|baidu,sogou|lost/103.mp3,song/103.wav",
		"104|Paper Moon|Mei Hua|Lanterns|Folk|3|0|baidu,sogou|song/104.wav",
		"105|Old Bridge|Stone Road|Tracks|Rock|4|0|google,baidu|song/105.wav",
		"106|Silver Bell|Mei Hua|Lanterns|Folk|2|1|sogou,baidu|lost/106.mp3",
	};

	public static void register(StubServer server) {
		server.route("music-search.example/music/categories.php", ex -> xml(ex, categories(StubServer.query(ex).get("provider"))));
		server.route("music-search.example/music/songlist.php", ex -> {
			Map<String, String> q = StubServer.query(ex);
			String id = q.get("id");
			xml(ex, songs(q.get("provider"), s -> "new".equals(id) ? s[6].equals("1") : s[4].equalsIgnoreCase(id)));
		});
		server.route("music-search.example/music/search.php", ex -> {
			Map<String, String> q = StubServer.query(ex);
			String word = q.getOrDefault("q", "").toLowerCase(Locale.ROOT);
			xml(ex, songs(q.get("provider"), s -> !word.isEmpty() && (s[1] + "\n" + s[2] + "\n" + s[3]).toLowerCase(Locale.ROOT).contains(word)));
		});
		server.route("music-search.example/music/songinfo.php", ex -> {
			Map<String, String> q = StubServer.query(ex);
			StringBuilder b = new StringBuilder("<songinfo>");
			for (String[] s : indexed(q.get("provider"))) {
				if (!s[0].equals(q.get("id"))) continue;
				for (String link : s[8].split(",")) {
					b.append("<candidate><musicUrl>").append(FILES).append(link).append("</musicUrl><genre>").append(s[4]).append("</genre></candidate>");
				}
			}
			xml(ex, b.append("</songinfo>").toString());
		});
		server.route("music-files.example/*", MusicService::file);
	}

	/** The songs that the provider indexes, each split into its fields. */
	private static List<String[]> indexed(String provider) {
		List<String[]> ret = new ArrayList<String[]>();
		for (String row : CATALOGUE) {
			String[] s = row.split("\\|");
			if (("," + s[7] + ",").contains("," + provider + ",")) ret.add(s);
		}
		return ret;
	}

	private static String categories(String provider) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		LinkedHashSet<String> genres = new LinkedHashSet<String>();
		int fresh = 0;
		for (String[] s : indexed(provider)) {
			genres.add(s[4]);
			counts.merge(s[4], 1, Integer::sum);
			if (s[6].equals("1")) fresh++;
		}
		StringBuilder b = new StringBuilder("<categories>");
		if (fresh > 0) b.append("<data><id>new</id><name>New songs</name><tcount>").append(fresh).append("</tcount><isnew>1</isnew></data>");
		for (String g : genres) {
			b.append("<data><id>").append(g.toLowerCase(Locale.ROOT)).append("</id><name>").append(g).append("</name><tcount>")
					.append(counts.get(g)).append("</tcount><isnew>0</isnew></data>");
		}
		return b.append("</categories>").toString();
	}

	private static String songs(String provider, Predicate<String[]> match) {
		StringBuilder b = new StringBuilder("<songs>");
		for (String[] s : indexed(provider)) {
			if (!match.test(s)) continue;
			b.append("<song><id>").append(s[0]).append("</id><name>").append(s[1]).append("</name><artist>").append(s[2])
					.append("</artist><album>").append(s[3]).append("</album><duration>").append(s[5])
					.append("</duration><canBeDownloaded>true</canBeDownloaded><canBeStreamed>true</canBeStreamed></song>");
		}
		return b.append("</songs>").toString();
	}

	/** song/<id>.wav: 8-bit mono PCM at 8 kHz, a tone of the song's length and its own pitch. */
	private static void file(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		for (String row : CATALOGUE) {
			String[] s = row.split("\\|");
			if (!path.equals("song/" + s[0] + ".wav")) continue;
			int n = Integer.parseInt(s[5]) * RATE;
			ByteBuffer w = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
			w.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
					.putInt(RATE).putInt(RATE).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
			double pitch = 2 * Math.PI * (200 + Integer.parseInt(s[0]) % 100 * 40) / RATE;
			for (int i = 0; i < n; i++) w.put((byte) (128 + 100 * Math.sin(i * pitch)));
			StubServer.reply(ex, 200, "audio/x-wav", w.array());
			return;
		}
		StubServer.reply(ex, 404, "text/plain", "not found".getBytes("UTF-8"));
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		StubServer.reply(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + body).getBytes("UTF-8"));
	}
}
