/*
 * One test runs an RSS 2.0 document and an Atom document through ParserWrapper.parseRssFeed with
 * BasicRssFeedHandler and checks the items each one yields. The callback returns the given text
 * for any url, so the parse never reaches the network.
 */
package cn.quararen.rssparser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

public class ParserWrapperTest {
	private static List<BasicRssItem> parse(String xml) throws Exception {
		// The feed's url is only carried along, since downloadXml ignores whatever url it is
		// given.
		BasicRssFeed feed = new BasicRssFeed().setUrl("http://feeds.example/f").setCharset("UTF-8");
		ParserWrapper.parseRssFeed(feed, new ByteArrayInputStream(xml.getBytes("UTF-8")),
				new ParserWrapper.ParseRssFeedCallBack() {
					public BasicRssFeedHandler createRssFeedHandler(BasicRssFeed f) {
						return new BasicRssFeedHandler(f);
					}

					public String downloadXml(String url) {
						return xml;
					}
				});
		return feed.getItems();
	}

	@Test
	public void parsesRssAndAtomItems() throws Exception {
		List<BasicRssItem> rss = parse("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>R</title>"
				+ "<item><title>One</title><link>http://a.example/1</link><description>d1</description></item>"
				+ "<item><title>Two</title><link>http://a.example/2</link></item></channel></rss>");
		assertEquals(2, rss.size());
		assertEquals("One", rss.get(0).getTitle());
		assertEquals("http://a.example/2", rss.get(1).getLink());
		// In Atom the link comes from the href attribute of an empty link element, not from
		// element text as in RSS.
		List<BasicRssItem> atom = parse("<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\"><title>A</title>"
				+ "<entry><title>Entry</title><link href=\"http://b.example/e\"/><summary>s</summary></entry></feed>");
		assertEquals(1, atom.size());
		assertEquals("Entry", atom.get(0).getTitle());
		assertEquals("http://b.example/e", atom.get(0).getLink());
	}
}
