/*
 * Turns a download url into a parsed Uri, a MIME type guessed from the path's extension and a file
 * name from URLUtil. Parse failures surface as WebAddressParserException, an unchecked
 * IllegalArgumentException, so callers need no checked catch.
 */
package cn.quararen.common;

import android.net.ParseException;
import android.net.Uri;
import android.net.WebAddress;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

/**
 * File names, extensions and MIME types for download URLs.
 */
public class FileNameUtils {

	/**
	 * Result holder filled by guessFileName; Mimetype is null when the extension is unknown.
	 */
	public static class UriAndFileName {
		public Uri Uri;
		public String Mimetype;
		public String Filename;
	}

	/**
	 * Thrown for a URL that cannot be parsed.
	 */
	public static class WebAddressParserException extends IllegalArgumentException {
		private static final long serialVersionUID = 1L;

		public WebAddressParserException(String url, Throwable cause) {
			super("Cannot parse url: " + url, cause);
		}
	}

	/**
	 * Normalizes the url and guesses the MIME type and file name of what it points to.
	 */
	public static UriAndFileName guessFileName(String url) {
		WebAddress address;
		try {
			address = new WebAddress(url);
		} catch (ParseException e) {
			throw new WebAddressParserException(url, e);
		}
		UriAndFileName ret = new UriAndFileName();
		ret.Uri = Uri.parse(address.toString());
		// The extension is lower-cased because the MIME map's keys are lower-case, so "A.PDF"
		// still maps.
		ret.Mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				getFileExtension(ret.Uri.getPath()).toLowerCase());
		ret.Filename = URLUtil.guessFileName(url, null, ret.Mimetype);
		return ret;
	}

	/**
	 * The extension of the url's path, "" if none.
	 */
	public static String getFileExtensionFromUrl(String url) {
		return getFileExtension(guessFileName(url).Uri.getPath());
	}

	/**
	 * The text after the last dot of the last path segment, "" if none.
	 */
	public static String getFileExtension(String path) {
		int dot = path.lastIndexOf('.');
		// Example: "/dir/x.tar.gz" gives "gz"; "/a.b/file" gives "" because the dot falls before
		// the last slash.
		return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
	}
}
