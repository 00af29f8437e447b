// Stand-in for updates.example, the version and upgrade server of QuaraRenVersionChecker and
// VersionableYellowPageInfo (stable channel). It answers from the release folder that it is given:
//   <N>/browser-1-android.apk, <N>/update.txt, <N>/update-english.txt  a release of version code N
//   data/<key>_v<V>.json                                                 version V of a data set (yellowpage_en ...)
//   mustupgrade.txt                                                      optional "<version code> <yyyy-MM-dd>"
// getversion.php answers <version appVer="newest N" [mustUpgradeVer mustUpgradeDeadline] dat_<key>="newest V".../>;
// the files are served under /clientaccess/v1/up/.
package cn.quararen.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateService {
	private static final String FILES = "/clientaccess/v1/up/";
	private static final Pattern DATA = Pattern.compile("(\\w+)_v(\\d+)\\.json");
	/** The release folder; no folder, no answers. */
	public static volatile File releases;

	public static void register(StubServer server) {
		server.route("updates.example/clientaccess/v1/apis/update/getversion.php", UpdateService::version);
		server.route("updates.example/*", UpdateService::file);
	}

	private static void version(HttpExchange ex) throws IOException {
		File dir = releases;
		if (dir == null) {
			StubServer.reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		int app = 0;
		for (String name : dir.list()) {
			if (name.matches("\\d+") && new File(dir, name + "/browser-1-android.apk").isFile()) {
				app = Math.max(app, Integer.parseInt(name));
			}
		}
		StringBuilder xml = new StringBuilder("<version appVer=\"" + app + "\"");
		File must = new File(dir, "mustupgrade.txt");
		if (must.isFile()) {
			String[] v = Files.readString(must.toPath()).trim().split("\\s+");
			xml.append(" mustUpgradeVer=\"" + v[0] + "\" mustUpgradeDeadline=\"" + v[1] + "\"");
		}
		Map<String, Integer> data = new TreeMap<String, Integer>();
		String[] files = new File(dir, "data").list();
		for (String name : files == null ? new String[0] : files) {
			Matcher m = DATA.matcher(name);
			if (m.matches()) {
				data.merge(m.group(1), Integer.valueOf(m.group(2)), Math::max);
			}
		}
		for (Map.Entry<String, Integer> e : data.entrySet()) {
			xml.append(" dat_" + e.getKey() + "=\"" + e.getValue() + "\"");
		}
		StubServer.reply(ex, 200, "text/xml; charset=utf-8", xml.append("/>").toString().getBytes("UTF-8"));
	}

	private static void file(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		File dir = releases;
		File f = dir == null || !path.startsWith(FILES) || path.contains("..") ? null : new File(dir, path.substring(FILES.length()));
		if (f == null || !f.isFile()) {
			StubServer.reply(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String type = path.endsWith(".apk") ? "application/vnd.android.package-archive"
				: path.endsWith(".json") ? "application/json" : "text/plain; charset=utf-8";
		StubServer.reply(ex, 200, type, Files.readAllBytes(f.toPath()));
	}
}
