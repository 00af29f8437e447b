/*
 * Command-line check that fetches one feed, detects its charset, parses it and prints how many
 * items were found. The URL is read from args[1]; with fewer than two arguments, or an empty
 * second one, it prints usage and exits with status -1. Both ParserWrapper callbacks are built on
 * plain URLConnection. Detection turns on redirect following and opens the URL. Parsing creates a
 * BasicRssFeedHandler for the feed and, for the retry path, downloads the document again as a
 * UTF-8 string. Detection and parsing each open their own connection.
 */
package cn.quararen.rssparser.test;

import cn.quararen.rssparser.BasicRssFeed;
import cn.quararen.rssparser.BasicRssFeedHandler;
import cn.quararen.rssparser.ParserWrapper;
import cn.quararen.common.SaxXmlParserWrapper;
import cn.quararen.rssparser.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class TestParseRssFeed
{
	public static void main(String[] args) throws MalformedURLException,
	        IOException, SaxXmlParserWrapper.ConfigParserException
	{
		if (args.length < 2 || Strings.isNullOrEmpty(args[1]))
		{
			printUsageAndExit();
		}

		String rssLink = args[1];

		System.out.println("trying to load data from rss url: " + rssLink);

		BasicRssFeed feed = new BasicRssFeed();
		feed.setUrl(rssLink);

		String charset = ParserWrapper.tryDetectCharsetEncoding(
		        new URL(rssLink),
		        null,
		        new ParserWrapper.DetectCharsetEncodingCallback()
		        {
			        @Override
			        public URLConnection createUrlConnection(URL url, String userAgent)
			                throws IOException
			        {
				        // setFollowRedirects is a static switch for every HttpURLConnection
				        // created after it in this process, including the parse connection opened
				        // below.
				        HttpURLConnection.setFollowRedirects(true);

				        URLConnection conn = url.openConnection();
				        return conn;
			        }
		        });

		// A null result leaves the feed charset null, so parseRssFeed passes raw bytes and the
		// parser picks the encoding.
		feed.setCharset(charset);
		System.out.println("  detected charset encoding: " + charset);

		InputStream stream = null;
		try
		{
			stream = new URL(feed.getUrl()).openConnection().getInputStream();
			ParserWrapper.parseRssFeed(
			        feed,
			        stream,
			        new ParserWrapper.ParseRssFeedCallBack()
			        {
				        @Override
				        public BasicRssFeedHandler createRssFeedHandler(BasicRssFeed feed)
				        {
					        return new BasicRssFeedHandler(feed);
				        }

				        @Override
				        public String downloadXml(String url)
				                throws MalformedURLException, IOException
				        {
					        InputStream is = null;
					        try
					        {
						        is = new URL(url).openConnection().getInputStream();
						        // Always decodes as UTF-8, whatever charset was detected for the
						        // feed.
						        return Strings.convertStreamToString(is);
					        } finally
					        {
						        if (is != null)
						        {
							        is.close();
						        }
					        }
				        }

			        });

			// getItems may return null, so it is checked before size is read.
			if (feed.getItems() != null && feed.getItems().size() > 0)
			{
				System.out.println(String.format("Totally %d rss items detected", feed.getItems().size()));
			}
			else
			{
				System.out.println(String.format("No rss item found"));
			}
		} finally
		{
			// Closes the parse stream even when parsing throws.
			if (stream != null)
			{
				stream.close();
			}
		}
	}

	private static void printUsageAndExit()
	{
		System.out.println("=========================================");
		System.out.println("用于测试RSS FEEDS导入的工具");
		System.out.println("  @param rss source link");
		System.out.println("=========================================");

		System.exit(-1);
	}

}
