/*
 * Two static helpers for loading feeds. parseRssFeed runs a SAX parse of a feed stream into a
 * handler from the callback. If that fails with "content is not allowed in prolog", it downloads
 * the feed again as text, cuts everything before the XML declaration and parses the text.
 * tryDetectCharsetEncoding opens a connection through its callback, checks the HTTP status and
 * takes the Content-Type header. For text or XML types it also reads the first non-blank body line
 * for an encoding declaration, which wins over the header charset. The test driver stores that
 * result with setCharset before calling parseRssFeed, which reads it back with getCharset.
 */
package cn.quararen.rssparser;

import cn.quararen.rssparser.util.Logger;
import cn.quararen.common.SaxXmlParserWrapper;
import cn.quararen.rssparser.util.Strings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;

public abstract class ParserWrapper
{

	/**
	 * createRssFeedHandler is called once per parse attempt, so twice when the retry runs.
	 * downloadXml is used only by the retry and must return the whole document as decoded text.
	 */
	public static abstract interface ParseRssFeedCallBack
	{
		BasicRssFeedHandler createRssFeedHandler(BasicRssFeed feed);

		String downloadXml(String url) throws MalformedURLException, IOException;
	}

	private static final String LOG_TAG = "QuararenRssParser";

	public static void parseRssFeed(BasicRssFeed feed, InputStream stream,
	        ParseRssFeedCallBack callback) throws SaxXmlParserWrapper.ConfigParserException,
	        MalformedURLException, IOException
	{
		// When the feed charset is known the reader decodes with it; setEncoding only records it, since a
		// character stream takes precedence over a declared encoding.
		InputSource response = feed.getCharset() != null ? new InputSource(new InputStreamReader(stream,
		        feed.getCharset())) : new InputSource(stream);
		response.setEncoding(feed.getCharset());

		try
		{
			// Only a ConfigParserException is caught here, and only the prolog case is retried.
			// Every other one is rethrown unchanged.
			SaxXmlParserWrapper.parse(response, callback.createRssFeedHandler(feed));
		} catch (SaxXmlParserWrapper.ConfigParserException e)
		{
			// Android 系统中已知的xml文件解析错误：
			// --- Caused by: org.apache.harmony.xml.ParserException: Content is not allowed in prolog.
			// 解决办法：重新下载内容，先剔除掉 prolog 之前的字符内容（以"<?xml version="开头），
			// 再改用 ByteArrayInputStream 进行解析

			String keyWord = "content is not allowed in prolog";

			// e.toString() holds the class name and the message, and lower-casing it makes the
			// keyword match case-insensitive.
			if (e.toString().toLowerCase().contains(keyWord))
			{
				Logger.LogWarning(LOG_TAG,
				        "Ignored '" + keyWord + "' error in refreshing feed: "
				                + feed.getUrl());

				// The original stream is not reused; the feed is fetched a second time by its URL.
				String xml = callback.downloadXml(feed.getUrl());
				// Example: "\n\n<?xml version=\"1.0\"?><rss>" has the declaration at index 2, so
				// substring(2) drops the two newlines. With no declaration, indexOf gives -1 and
				// the text is parsed unchanged. Any failure of that second parse propagates, since
				// it sits outside the try.
				if (!xml.startsWith("<?xml version="))
				{
					int pos;
					if ((pos = xml.indexOf("<?xml version=")) > 0)
					{
						xml = xml.substring(pos);
					}
				}

				// The text is already decoded, so it is parsed as characters and the
				// declaration inside the XML is not applied again.
				SaxXmlParserWrapper.parse(new InputSource(new StringReader(xml)),
				        callback.createRssFeedHandler(feed));
			} else
			{
				throw e;
			}
		}

	}

	/**
	 * Group 1 is the media type up to the first whitespace or semicolon, e.g. "text/xml;
	 * charset=utf-8" gives "text/xml".
	 */
	public static final Pattern ContentTypePattern_MimeType = Pattern.compile("([^\\s;]+)(.*)");

	/**
	 * The lazy first group stops at the first "charset=" and skips non-alphanumerics such as
	 * quotes. Group 2 is the name, e.g. "text/html; charset=\"GB2312\"" gives GB2312.
	 */
	public static final Pattern ContentTypePattern_Charset = Pattern.compile(
	        "(.*?charset\\s*=[^a-zA-Z0-9]*)([-a-zA-Z0-9]+)(.*)",
	        Pattern.CASE_INSENSITIVE);

	/*
	 * <?xml version="1.0" encoding="UTF-8"?>
	 */
	public static final Pattern ContentTypePattern_XmlEncoding = Pattern.compile(
	        "(\\<\\?xml\\s+.*?encoding\\s*=[^a-zA-Z0-9]*)([-a-zA-Z0-9]+)(.*)",
	        Pattern.CASE_INSENSITIVE);

	/**
	 * Lets the caller build the connection, with its own redirect, timeout and user-agent
	 * settings; tryDetectCharsetEncoding calls connect on it. For http and https URLs it must
	 * return an HttpURLConnection, because the result is cast.
	 */
	public static abstract interface DetectCharsetEncodingCallback
	{
		public URLConnection createUrlConnection(URL url, String userAgent)
		        throws IOException;
	}

	/**
	 * Thrown only when the connection returns a null response stream. It extends IOException, so
	 * callers that catch IOException also catch it.
	 */
	public static class DetectCharsetException extends IOException
	{
		private static final long serialVersionUID = 7963287984299523876L;

		public DetectCharsetException(String message)
		{
			super(message);
		}

		public DetectCharsetException(String message, Exception innerException)
		{
			super(message, innerException);
		}
	}

	public static String tryDetectCharsetEncoding(URL url, String userAgent,
	        DetectCharsetEncodingCallback callback) throws IOException
	{
		if (url == null)
		{
			throw new IllegalArgumentException("url");
		}

		URLConnection conn = callback.createUrlConnection(url, userAgent);
		conn.connect();

		// Stays null unless a charset is found below; null is the "nothing detected" result.
		String ret = null;
		// Used as is for non-HTTP URLs such as file:, which skip the header scan.
		String contentType = conn.getContentType();
		if (url.getProtocol().equals("http") || url.getProtocol().equals("https"))
		{
			// Any status outside 200–399 raises IOException. 3xx passes this check, so following
			// redirects is left to the connection the callback built.
			int responseCode = ((HttpURLConnection) conn).getResponseCode();
			if (responseCode < 200 || responseCode >= 400)
			{
				throw new IOException(
				        String.format(
				                "Invalid response code '%d %s' from the server: %s", responseCode,
				                ((HttpURLConnection) conn).getResponseMessage(),
				                url));
			}

			// Walks the raw header fields by index. Entry 0 of an HTTP connection commonly has a
			// null key and the status line as its value, so the loop stops only when both key and
			// value are null. The first header named Content-Type, in any case, replaces the value
			// taken from getContentType.
			int index = 0;
			Match: while (true)
			{
				String name, value;

				name = conn.getHeaderFieldKey(index);
				value = conn.getHeaderField(index);

				if (name == null && value == null)
				{
					break;
				}

				// name: Content-Type
				// value: text/xml; charset=utf-8
				if (!Strings.isNullOrEmpty(name) && !Strings.isNullOrEmpty(value)
				        && name.equalsIgnoreCase("content-type"))
				{
					contentType = value;
					break Match;
				}
				index++;
			}

		} // http

		// 先进行 xml 编码的查找
		if (!Strings.isNullOrEmpty(contentType))
		{
			String xmlCharset = null;
			if (Strings.isNullOrEmpty(ret))
			{
				// Content-Type: text/xml; charset=utf-8
				// 查看是否是 xml/application-xml
				//
				//	<?xml version="1.0" encoding="GBK" ?>
				//	<?xml version="1.0" encoding="UTF-8"?>
				//
				Matcher matcher_mimetype = ContentTypePattern_MimeType.matcher(contentType);
				if (matcher_mimetype.matches() && matcher_mimetype.groupCount() >= 2)
				{
					String mimetype = matcher_mimetype.group(1);

					if (!Strings.isNullOrEmpty(mimetype))
					{
						mimetype = mimetype.toLowerCase();
						if (mimetype.startsWith("text/")
						        || (mimetype.startsWith("application/") && (mimetype.startsWith("application/xml") || mimetype.endsWith("+xml"))))
						{
							InputStream responseStream = null;
							try
							{
								// The body is read and then closed in the finally block. Parsing
								// therefore needs a fresh stream, which the test driver opens on a
								// new connection.
								responseStream = conn.getInputStream();
								if (responseStream == null)
								{
									throw new DetectCharsetException(
									        "Couldn't get the response stream, url: " + url);
								}

								// Decodes with the platform default charset, which is enough to
								// read an ASCII declaration line.
								BufferedReader reader = new BufferedReader(
								        new InputStreamReader(responseStream));
								String aLine;
								// only the first non-empty line is inspected
								while ((aLine = reader.readLine()) != null)
								{
									if ((aLine = aLine.trim()).length() == 0)
									{
										continue;
									}

									// Example: `<?xml version="1.0" encoding="GBK"?>` gives GBK in
									// group 2. Because the pattern ends in .*, a line that goes on
									// with <rss> still matches.
									Matcher matcher_xml = ContentTypePattern_XmlEncoding.matcher(aLine);
									if (matcher_xml.matches()
									        && matcher_xml.groupCount() >= 3)
									{
										xmlCharset = matcher_xml.group(2);
										if (!Strings.isNullOrEmpty(xmlCharset))
										{
											Logger.LogVerbose(LOG_TAG, "XML charset detected is: "
											        + xmlCharset);
										}
									}
									// Only the first non-empty line is examined, matched or not. A
									// declaration on a later line is not seen.
									break;
								}
							} finally
							{
								if (responseStream != null)
								{
									responseStream.close();
								}
							}

						} // mimetype
					}

				} // match_mimetype

			} // string.isnullorempty

			// The header charset is used only when the body gave nothing. So a body declaring GBK
			// under "charset=utf-8" yields GBK.
			if (Strings.isNullOrEmpty(xmlCharset))
			{
				// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
				// HTTP charste/encoding detection
				// +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
				Matcher matcher_charset = ContentTypePattern_Charset.matcher(contentType);
				if (matcher_charset.matches() && matcher_charset.groupCount() >= 3)
				{
					ret = matcher_charset.group(2);

					if (!Strings.isNullOrEmpty(ret))
					{
						Logger.LogVerbose(LOG_TAG, "HTTP charset detected is: " + ret);
						return ret;
					}
				}
			}

			// Reached when the header has no usable charset: returns the XML charset, or null when
			// neither source had one.
			ret = xmlCharset;

		} // string.isnullorempty

		return ret;
	}
}
