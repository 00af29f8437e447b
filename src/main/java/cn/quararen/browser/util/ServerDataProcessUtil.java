/*
 * Turns server text holding one XPath and tag pair per line into a list of pairs, in line order.
 */
package cn.quararen.browser.util;

import android.util.Pair;

import java.util.ArrayList;

public class ServerDataProcessUtil {
	
	public static ArrayList<Pair<String, String>> getXPathTagPairsFromString(String data) {
		
		ArrayList<Pair<String, String>> xPathTagPairs = new ArrayList<Pair<String, String>>();
		
		String[] lines = data.split("\n");
		for(int i = 0; i < lines.length; i++) {
			String[] pair = lines[i].split(";");
			// Each line must contain a ';' or pair[1] throws; for "XPath:/html/body;tag:title" the
			// start is 0 + 5 + 1 = 6, giving "/html/body", and the tag is likewise "title".
			String xPath = pair[0].substring(pair[0].indexOf("XPath:") + "XPath".length() + 1);
			String tag = pair[1].substring(pair[1].indexOf("tag:") + "tag".length() + 1);
			Pair<String, String> xPathTagPair = new Pair<String, String>(xPath, tag);
			xPathTagPairs.add(xPathTagPair);
		}
		
		return xPathTagPairs;
	}
	

}
