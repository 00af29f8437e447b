// Stand-in for the platform's WebIconDatabase, which needs the WebView engine that Robolectric lacks: a
// Robolectric shadow whose getInstance() hands out one in-memory icon store (retained page URLs, no icons).
package cn.quararen.stubs;

import android.content.ContentResolver;
import android.webkit.WebIconDatabase;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebIconDatabase.class)
public class ShadowWebIconDatabase {
	public static final Map<String, Integer> RETAINED = new HashMap<String, Integer>();

	private static final WebIconDatabase INSTANCE = new WebIconDatabase() {
		public void open(String path) {
		}

		public void close() {
		}

		public void removeAllIcons() {
			RETAINED.clear();
		}

		public void requestIconForPageUrl(String url, IconListener listener) {
		}

		public void bulkRequestIconForPageUrl(ContentResolver cr, String where, IconListener listener) {
		}

		public void retainIconForPageUrl(String url) {
			Integer n = RETAINED.get(url);
			RETAINED.put(url, n == null ? 1 : n + 1);
		}

		public void releaseIconForPageUrl(String url) {
			Integer n = RETAINED.get(url);
			if (n != null && n > 1) RETAINED.put(url, n - 1);
			else RETAINED.remove(url);
		}
	};

	@Implementation
	protected static WebIconDatabase getInstance() {
		return INSTANCE;
	}
}
