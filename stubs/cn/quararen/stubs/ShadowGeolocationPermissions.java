// Stand-in for the platform's GeolocationPermissions, which needs the WebView engine that Robolectric lacks: a
// Robolectric shadow whose getInstance() hands out one in-memory store of the allowed origins.
package cn.quararen.stubs;

import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GeolocationPermissions.class)
public class ShadowGeolocationPermissions {
	private static final Set<String> ALLOWED = new HashSet<String>();

	private static final GeolocationPermissions INSTANCE = new GeolocationPermissions() {
		public void getOrigins(ValueCallback<Set<String>> callback) {
			callback.onReceiveValue(new HashSet<String>(ALLOWED));
		}

		public void getAllowed(String origin, ValueCallback<Boolean> callback) {
			callback.onReceiveValue(ALLOWED.contains(origin));
		}

		public void clear(String origin) {
			ALLOWED.remove(origin);
		}

		public void allow(String origin) {
			ALLOWED.add(origin);
		}

		public void clearAll() {
			ALLOWED.clear();
		}
	};

	@Implementation
	protected static GeolocationPermissions getInstance() {
		return INSTANCE;
	}
}
