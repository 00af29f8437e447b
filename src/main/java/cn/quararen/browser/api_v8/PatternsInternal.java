package cn.quararen.browser.api_v8;

import android.util.Patterns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL patterns of the browser; the first three are the platform's.
 */
public class PatternsInternal {

    public static final Pattern WEB_URL = Patterns.WEB_URL;
    public static final Pattern IP_ADDRESS = Patterns.IP_ADDRESS;
    public static final Pattern TOP_LEVEL_DOMAIN = Patterns.TOP_LEVEL_DOMAIN;

    /** group(1) is the scheme with its ":" or "://", group(2) the rest. */
    public static final Pattern ACCEPTED_URI_SCHEMA = Pattern.compile(
            "(?i)((?:http|https|file)://|(?:inline|data|about|content|javascript|quararen):)(.*)");

    private static final Pattern STRIP_URL = Pattern.compile("^http://(.*?)/?$");

    /** Drops a leading "http://" and a trailing "/"; anything else is returned as it is. */
    public static String stripUrl(String url) {
        Matcher m = STRIP_URL.matcher(url);
        return m.matches() ? m.group(1) : url;
    }
}
