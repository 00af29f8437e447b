/*
 * Static helpers that tidy up links taken from feed content. extractImageFromHtml finds an img src
 * in an item description, trying an entity-escaped form first and then raw markup. fixExtractedUrl
 * turns an absolute or relative link into a normalized URI string, resolving relative links
 * against a base URL. On any parse failure it logs and returns the input unchanged.
 * extractLinkFromRedirectUrl takes the target out of the url= parameter of one redirect page and
 * URL-decodes it.
 */
package cn.quararen.rssparser.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractorUtil
{

	private static final String LOG_TAG = "util/ExtractorUtil";

	/**
	 * Matches entity-escaped markup such as "&lt;img src='a.jpg'". The greedy leading .*
	 * backtracks from the end, so with several images it returns the last src.
	 */
	private static final Pattern DescriptionPattern_Image = Pattern.compile(
	        ".*&lt;img.*?src\\s*?=\\s*?['|\"]([^'\"]*)['|\"].*",
	        Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);

	/**
	 * For raw markup, for example inside CDATA. The lazy leading .*? picks the first <img, and the
	 * src must be non-empty.
	 */
	private static final Pattern DescriptionPattern_Image_CData = Pattern.compile(
	        ".*?<img.*?src\\s*?=\\s*?['\"]([^'\"]+)['\"].*",
	        Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);

	public static String extractImageFromHtml(String desc)
	{
		if (Strings.isNullOrEmpty(desc))
		{
			return null;
		}

		Pattern[] patterns = {
		        DescriptionPattern_Image,
		        DescriptionPattern_Image_CData
		};
		// The escaped pattern is tried first, and the first non-empty capture wins.
		for (Pattern pat : patterns)
		{
			Matcher matcher = pat.matcher(desc);
			if (matcher.matches() && matcher.groupCount() >= 1)
			{
				String firstImage = matcher.group(1);
				if (!Strings.isNullOrEmpty(firstImage))
				{
					return firstImage;
				}
			}
		}

		return null;
	}

	/*
	 * URL TO URI 的转换
	 * ------------------
	 * As usual, we use the main URI constructor, and then extract components from the URL using the standard methods. The main difference here is that we also take pains to ensure that the resulting URI is RFC 2396 compliant, so that methods toURL() and toString() produce the same results with the correct encoding.
	 */
	public static String fixExtractedUrl(String url, String baseUrl)
	{
		if (Strings.isNullOrEmpty(url))
		{
			return url;
		}

		try
		{
			URI uri;

			// Absolute http/https links, prefix checked in any case, and any link with no base go
			// this way. A relative link with no base makes new URL throw MalformedURLException, so
			// it is returned unchanged.
			if (url.regionMatches(true, 0, "http://", 0, "http://".length())
			        || url.regionMatches(true, 0, "https://", 0, "https://".length())
			        || Strings.isNullOrEmpty(baseUrl))
			{
				// Decoding first avoids double encoding: the multi-argument URI constructor always
				// quotes '%'. So "a%20b.html" becomes "a b.html" here and comes back as
				// "a%20b.html", not "a%2520b.html".
				String decoded = URLDecoder.decode(url, "UTF-8");
				URL badUrl = new URL(decoded); // e.g. http://www.yahoo.com/a&b.html

				uri = new URI(badUrl.getProtocol(), badUrl.getAuthority(),
				        badUrl.getPath(), badUrl.getQuery(), badUrl.getRef());

			}
			else
			{
				URI baseUri = new URI(baseUrl);
				uri = baseUri.resolve(url);
			}

			// normalize removes "." and ".." segments, e.g. "/a/../b" becomes "/b".
			return uri.normalize().toString();
		} catch (MalformedURLException e)
		{
			Logger.LogError(LOG_TAG, "ignored bad url: " + url, e);
		} catch (URISyntaxException e)
		{
			// multiple HTTP:// within the url
			Logger.LogError(LOG_TAG, "ignored bad url: " + url, e);
		} catch (UnsupportedEncodingException e)
		{
			Logger.LogError(LOG_TAG, "ignored bad url: " + url, e);
		} catch (IllegalArgumentException e)
		{
			Logger.LogError(LOG_TAG, "ignored bad url: " + url, e);
		}

		return url;
	}

	public static String extractLinkFromRedirectUrl(String link)
	{
		if (!Strings.isNullOrEmpty(link))
		{
			// 解析sina新闻重定向跳转中的真实链接
			if (link.toLowerCase().indexOf("rss.sina.com.cn/redirect.php") > 0)
			{
				String lowerLink = link.toLowerCase();
				// Searches for url= only after the redirect path. Offsets found in the lower-cased
				// copy are applied to the original link so the target keeps its case.
				int href = lowerLink.indexOf("url=",
				        lowerLink.indexOf("rss.sina.com.cn/redirect.php"));
				if (href > 0)
				{
					href = href + "url=".length();
					int endOfHref = lowerLink.indexOf("&", href);
					String realLink;
					if (endOfHref > 0)
					{
						realLink = link.substring(href, endOfHref);
					}
					else
					{
						realLink = link.substring(href);
					}
					try
					{
						return URLDecoder.decode(realLink, "UTF-8");
					} catch (UnsupportedEncodingException e)
					{
						// If decoding fails, execution falls through and the original link is
						// returned.
						e.printStackTrace();
					}
				}
			}
		}

		return link;
	}
}
