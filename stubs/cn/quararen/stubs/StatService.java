// Stand-in for stat.example/stat.php, the usage-statistics server of QuaraRenMonitoringAgent: decodes the Base64 XML
// of each post (<root><item key timestamp>value</item>...</root>; an "Info/Url" item holds <item url network type
// mode timestamp/> elements), keeps one record per item or URL, and answers <root code="200"/>.
package cn.quararen.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

public final class StatService {
	/** Each record: the post's product, uuid, version and lang, then key, timestamp and value (or the URL's attributes). */
	public static final List<Map<String, String>> records = Collections.synchronizedList(new ArrayList<Map<String, String>>());

	public static void register(StubServer server) {
		server.route("stat.example/stat.php", StatService::post);
	}

	private static void post(HttpExchange ex) throws IOException {
		Map<String, String> form = StubServer.form(ex);
		List<Map<String, String>> got = new ArrayList<Map<String, String>>();
		try {
			Element root = parse(Base64.getDecoder().decode(form.get("data")));
			NodeList items = root.getElementsByTagName("item");
			for (int i = 0; i < items.getLength(); i++) {
				Element item = (Element) items.item(i);
				Map<String, String> rec = new LinkedHashMap<String, String>(form);
				rec.remove("data");
				rec.remove("data-auth");
				rec.put("key", item.getAttribute("key"));
				if (!"Info/Url".equals(item.getAttribute("key"))) {
					rec.put("timestamp", item.getAttribute("timestamp"));
					rec.put("value", item.getTextContent());
					got.add(rec);
					continue;
				}
				NodeList urls = parse(("<urls>" + item.getTextContent() + "</urls>").getBytes("UTF-8")).getElementsByTagName("item");
				for (int j = 0; j < urls.getLength(); j++) {
					Map<String, String> url = new LinkedHashMap<String, String>(rec);
					NamedNodeMap attrs = urls.item(j).getAttributes();
					for (int k = 0; k < attrs.getLength(); k++) {
						url.put(attrs.item(k).getNodeName(), attrs.item(k).getNodeValue());
					}
					got.add(url);
				}
			}
		} catch (Exception e) {
			StubServer.reply(ex, 200, "text/xml", ("<root code=\"400\" desc=\"" + e.getClass().getSimpleName() + "\"/>").getBytes("UTF-8"));
			return;
		}
		records.addAll(got);
		StubServer.reply(ex, 200, "text/xml", "<root code=\"200\"/>".getBytes("UTF-8"));
	}

	private static Element parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
	}
}
