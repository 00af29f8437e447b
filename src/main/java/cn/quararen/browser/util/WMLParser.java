/*
 * Converts a WML document read from a stream into an HTML page written to a byte buffer; the page
 * relies on a bundled wml.js script and a stylesheet. parseWML builds a DOM tree and hands its
 * root to applyWMLTemplate, which writes the page head and body and renders the first card. From
 * there applyAllTemplates walks child nodes and sends each element, by tag number, to an
 * apply*Template method; each one writes opening markup, recurses into the children and writes
 * closing markup. Every write goes through writeLine or write into mBos. Each visited node raises
 * mProgress and reports it through publishProgress, which is also where a cancelParsing request
 * takes effect by throwing IOException. The listener, buffer, progress counter and stop flag
 * belong to one instance; the timer id counter and the tag lookup map are static.
 */
package cn.quararen.browser.util;

import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.controller.BrowserSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WMLParser {
	private static final String LOG_TAG = "cn.quararen.browser.util.WMLParser";

	/**
	 * Progress listener
	 */
	public interface ProgressListener {
		/**
		 * Receives values that rise from 20 through the fixed milestones of applyWMLTemplate to
		 * 100; between milestones they step by one per visited node.
		 */
		void onProgress(int progress);
	}

	/**
	 * Each TAG_ value is the index of its name in sTagNames, so getTagByName depends on the two
	 * staying in the same order.
	 */
	private static final int TAG_P = 0;
	private static final int TAG_CARD = 1;
	private static final int TAG_ANCHOR = 2;
	private static final int TAG_EXTBUTTON = 3;
	private static final int TAG_A = 4;
	private static final int TAG_META = 5;
	private static final int TAG_BR = 6;
	private static final int TAG_TABLE = 7;
	private static final int TAG_TR = 8;
	private static final int TAG_TD = 9;
	private static final int TAG_EM = 10;
	private static final int TAG_STRONG = 11;
	private static final int TAG_BIG = 12;
	private static final int TAG_SMALL = 13;
	private static final int TAG_PRE = 14;
	private static final int TAG_B = 15;
	private static final int TAG_I = 16;
	private static final int TAG_U = 17;
	private static final int TAG_INPUT = 18;
	private static final int TAG_TIMER = 19;
	private static final int TAG_IMG = 20;
	private static final int TAG_FIELDSET = 21;
	private static final int TAG_SELECT = 22;
	private static final int TAG_ONEVENT = 23;
	private static final int TAG_GO = 24;

	/**
	 * Invalid tag value
	 */
	private static final int TAG_INVALID = -1;

	/**
	 * Id of go
	 */
	private static int sId = 0;

	/**
	 * Array of tag string names
	 */
	private static final String[] sTagNames = { "p", // TAG_P = 0;
			"card", // TAG_CARD = 1;
			"anchor", // TAG_ANCHOR = 2;
			"extbutton", // TAG_EXTBUTTON = 3;
			"a", // TAG_A = 4;
			"meta", // TAG_META = 5;
			"br", // TAG_BR = 6;
			"table", // TAG_TABLE = 7;
			"tr", // TAG_TR = 8;
			"td", // TAG_TD = 9;
			"em", // TAG_EM = 10;
			"strong", // TAG_STRONG = 11;
			"big", // TAG_BIG = 12;
			"small", // TAG_SMALL = 13;
			"pre", // TAG_PRE = 14;
			"b", // TAG_B = 15;
			"i", // TAG_I = 16;
			"u", // TAG_U = 17;
			"input", // TAG_INPUT = 18;
			"timer", // TAG_TIMER = 19;
			"img", // TAG_IMG = 20;
			"fieldset", // TAG_FIELDSET = 21;
			"select", // TAG_SELECT = 22;
			"onevent", // TAG_ONEVENT = 23;
			"go", // TAG_GO = 24;
	};

	/**
	 * Built on first use by getTagByName, mapping each name to its array index.
	 */
	private static HashMap<String, Integer> sNameTagMap = null;
	private static String LOGTAG = "cn.quararen.browser.util.WMLParser";

	private ProgressListener mListener = null;
	/**
	 * Shared progress counter: set to 20 after parsing, reset to 52 at each card, then raised by
	 * one per child node up to 96.
	 */
	private int mProgress;
	/**
	 * Destination of all output; parseWML assigns it before any template runs.
	 */
	private ByteArrayOutputStream mBos = null;
	/**
	 * Set by cancelParsing and never cleared here, so once cancelled this instance fails at every
	 * later progress report.
	 */
	private boolean stop;

	/**
	 * 发送解析进度消息
	 * 
	 * @param progress
	 * @throws IOException
	 */
	private void publishProgress(int progress) throws IOException {
		// stop signal
		if (stop) {
			// Cancellation works by unwinding: the exception leaves every template call and
			// parseWML itself, so output in the buffer stops partway.
			throw new IOException("WML parsing canceled");
		}
		if (mListener != null) {
			mListener.onProgress(progress);
		}

	}

	/**
	 * 解析WML文档
	 * 
	 * @param is
	 * Inputstream
	 * @param os
	 * OutputStream
	 * @param listener
	 * Listener
	 * @param charset
	 * Declared charset of document
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 * @throws IOException
	 */
	public void parseWML(InputStream is, ByteArrayOutputStream os, ProgressListener listener, String charset) throws ParserConfigurationException, SAXException, IOException {
		// Init listener
		if (listener != null) {
			// A null listener keeps whatever listener an earlier call installed, rather than
			// clearing it.
			mListener = listener;
		}
		mBos = os;
		// The decoded stream comes from WMLParserSax and replaces the raw one for the DOM parser;
		// it is the one closed at the end.
		InputStream newIs = WMLParserSax.processEncoding(is, charset);
		Document wmlDoc = null;
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		if (docBuilder != null) {
			try {
				wmlDoc = docBuilder.parse(newIs);
				// The first milestone is reported after the whole DOM is built, so a large
				// document shows no progress while it parses.
				mProgress = 20;
				publishProgress(mProgress);
				if (wmlDoc != null)
					applyWMLTemplate(wmlDoc.getDocumentElement());
			} catch (DOMException e) {
				// Only DOM errors are swallowed here; SAX, configuration and IO errors, including
				// cancellation, propagate to the caller.
				Log.v(LOG_TAG, "Error while parsing document", e);
			}
		}
		newIs.close();
	}
	
	/**
	 * 终止解析
	 */
	public void cancelParsing() {
		// Takes effect only at the next publishProgress call, which throws; nothing else checks
		// the flag.
		stop = true;
	}
	

	/**
	 * Apply all child nodes. This method iterate through all child nodes and
	 * call aplly**Template() method if there is one.
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyAllTemplates(Element e) throws IOException {
		applyAllTemplates(e, null);
	}

	/**
	 * Apply all child nodes, except specified elements.
	 * 
	 * @param e
	 * @param exceptions
	 * @throws IOException
	 */
	private void applyAllTemplates(Element e, int[] exceptions) throws IOException {
		// Text children are HTML-encoded and written without a newline; element children are sent
		// to a template by tag. Other node types, such as comments, produce nothing.
		for (Node node = e.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Progress is capped so it never passes 96; the final 100 comes only from
			// applyWMLTemplate. For example, a card with 50 children reports 53 up to 96 and then
			// stays at 96.
			if (mProgress <= 95) {
				mProgress++;
				publishProgress(mProgress);
			}
			boolean skip = false;
			if (node.getNodeType() == Node.TEXT_NODE) {
				write(TextUtils.htmlEncode(node.getNodeValue()));
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element ele = (Element) node;
				int tag = getTagByName(ele.getTagName());

				// Verify if we shall skip
				if (exceptions != null) {
					for (int skiptag : exceptions) {
						if (skiptag == tag) {
							skip = true;
							break;
						}
					}
				}

				if (skip == false) {
					switch (tag) {
					case TAG_CARD:
						applyCardTemplate(ele);
						break;
					case TAG_P:
						applyPTemplate(ele);
						break;
					case TAG_ANCHOR:
						applyAnchorTemplate(ele);
						break;
					case TAG_A:
						applyATemplate(ele);
						break;
					case TAG_META:
						applyMetaTemplate(ele);
						break;
					case TAG_FIELDSET:
						applyFieldSetTemplate(ele);
						break;
					case TAG_TIMER:
						applyTimerTemplate(ele);
						break;
					case TAG_BR:
						applyCopyTemplates(ele);
						break;
					case TAG_TABLE:
					case TAG_TR:
					case TAG_TD:
					case TAG_EM:
					case TAG_STRONG:
					case TAG_BIG:
					case TAG_SMALL:
					case TAG_PRE:
						applyContainerTemplates(ele);
						break;
					case TAG_B:
					case TAG_I:
					case TAG_U:
						applySpanTemplates(ele);
						break;
					case TAG_IMG:
						applyImgTemplate(ele);
						break;
					case TAG_INPUT:
						applyInputTemplate(ele);
						break;
					case TAG_SELECT:
						applySelectTemplate(ele);
						break;
					case TAG_ONEVENT:
						applyOnEventTemplate(ele);
						break;
					// Unknown names (TAG_INVALID) and tags with no case here, such as go and
					// extbutton, are logged and their subtrees dropped.
					default:
						Log.e(LOGTAG, "Tag \"" + ele.getTagName() + "\" is not expected");
						break;
					}
				}
			}
			// Break at the last node
			if (node == e.getLastChild()) {
				break;
			}
		}
	}

	/**
	 * Apply html template to wml
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyWMLTemplate(Element e) throws IOException {
		// getElementsByTagName searches descendants of e, not e itself. Nothing is written unless
		// both a wml and a card element are found that way.
		if (e != null && e.getElementsByTagName("wml") != null && e.getElementsByTagName("wml").getLength() != 0) {
			final Element wmlEle = (Element) e.getElementsByTagName("wml").item(0);
			writeLine("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
			writeLine("<head>");
			writeLine("<title>");
			// Set Title
			if (e.getElementsByTagName("card").getLength() != 0) {
				final Element cardEle = (Element) e.getElementsByTagName("card").item(0);
				if (cardEle != null) {
					// The title comes from the first card in the document, and only that card is
					// rendered below; later cards are not output.
					writeLine(cardEle.getAttribute("title"));
					writeLine("</title>");
					writeLine("<meta name=\"viewport\" content=\"width=device-width; initial-scale=0.99; minimum-scale=0.99;\"/>");
					publishProgress(35);
					// <head>
					final Element headEle = (Element) wmlEle.getElementsByTagName("head").item(0);
					if (headEle != null) {
						applyHeadTemplate(headEle);
					}
					publishProgress(40);
					// Any refresh meta must go inside the HTML head, so redirects are resolved
					// before the head is closed.
					applyRedirectTemplates(cardEle);
					publishProgress(45);
					/**
					 * Add wml.js
					 */
					writeLine("<script type=\"text/javascript\" src=\"file:///android_asset/js/wml.js\">// hack</script>");
					// Add wml.css
					final String css = BrowserSettings.getInstance().getIsInNightMode() ? "css/wml_night.css" : "css/wml.css";
					writeLine("<link href=\"file:///android_asset/" + css + "\" rel=\"stylesheet\" type=\"text/css\" />");
					writeLine("</head>");
					// The body onload handler and the scripts written later call functions
					// expected in wml.js, which is included just above.
					writeLine("<body onload=\"nsWMLOnLoad()\">");
					writeLine("<noscript>");
					writeLine("<div class=\"critical\">");
					writeLine("Please enable Javascript to allow the full functionality of wmlbrowser to work.");
					writeLine("</div>");
					writeLine("</noscript>");
					publishProgress(50);
					// Apply Card template
					applyCardTemplate(cardEle);
					writeLine("</body>");
					writeLine("</html>");
					publishProgress(100);
				}
			} // Ensure that <card> is existed
		} // Ensure that <wml> is existed
	}

	/**
	 * applyHeadTemplate(Element e)
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyHeadTemplate(Element e) throws IOException {
		if (e.getTagName().equals("head")) {
			applyAllTemplates(e);
		}
	}

	/**
	 * applyPTemplate(Element e)
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyPTemplate(Element e) throws IOException {
		// Each tag check guards against being called with the wrong element. A mismatch writes
		// nothing.
		if (e.getTagName().equals("p")) {
			StringBuilder attBuilder = new StringBuilder();
			attBuilder.append("<div class=\"");
			final String mode = e.getAttribute("mode");
			// Only mode="nowrap" selects the p_nowrap class; any other or missing mode gives class
			// p. The align value is copied unchanged.
			if (!TextUtils.isEmpty(mode) && mode.equals("nowrap")) {
				attBuilder.append("p_nowrap\"");
			} else {
				attBuilder.append("p\"");
			}
			final String align = e.getAttribute("align");
			if (!TextUtils.isEmpty(align)) {
				attBuilder.append(" align=\"" + align + "\"");
			}
			attBuilder.append(">");
			writeLine(attBuilder.toString());
			applyAllTemplates(e);
			writeLine("</div>");
		}
	}

	/**
	 * applyCardTemplate(Element e)
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyCardTemplate(Element e) throws IOException {
		if (e.getTagName().equals("card")) {
			StringBuilder attBuilder = new StringBuilder();
			attBuilder.append("<div");
			final String id = e.getAttribute("id");
			if (!TextUtils.isEmpty(id)) {
				attBuilder.append(" id=\"").append(id).append("\"");
			}
			// The class value is written without quotes, unlike the other templates.
			attBuilder.append(" class=card>");
			writeLine(attBuilder.toString());
			final String title = e.getAttribute("title");
			if (!TextUtils.isEmpty(title)) {
				writeLine("<h1>" + title + "</h1>");
			}

			/**
			 * Inner container for the card content
			 */
			writeLine("<div class=\"innercard\">");
			// Resetting mProgress to 52 means each card's children count up from 52 again, so
			// progress can move backwards when several cards are nested or processed.
			publishProgress(52);
			mProgress = 52;
			applyAllTemplates(e);
			writeLine("</div>");
			writeLine("</div>");
		}
	}

	/**
	 * applyATemplate(Element e)
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyATemplate(Element e) throws IOException {
		if (e.getTagName().equals("a")) {
			// Every link gets an onclick that passes through nsWMLcheckLink, whose return value
			// decides whether the browser follows href.
			StringBuilder attBuilder = new StringBuilder("<a onclick=\"return nsWMLcheckLink(this);\"");
			String value = e.getAttribute("href");
			if (!TextUtils.isEmpty(value)) {
				attBuilder.append(" href=\"").append(value).append("\"");
			}
			value = e.getAttribute("title");
			if (!TextUtils.isEmpty(value)) {
				attBuilder.append(" title=\"").append(value).append("\"");
			}
			value = e.getAttribute("accesskey");
			if (!TextUtils.isEmpty(value)) {
				attBuilder.append(" accesskey=\"").append(value).append("\"");
			}
			attBuilder.append(">");
			writeLine(attBuilder.toString());
			applyAllTemplates(e);
			writeLine("</a>");
		}
	}

	/**
	 * applyMetaTemplate(Element e)
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyMetaTemplate(Element e) throws IOException {
		if (e.getTagName().equals("meta")) {
			StringBuilder attrBuilder = new StringBuilder("<meta");
			final String[] attributes = { "name", "http-equiv", "content" };
			String value;
			for (String attr : attributes) {
				value = e.getAttribute(attr);
				// DOM getAttribute returns an empty string for a missing attribute, so this check
				// passes and all three attributes are written, empty when absent.
				if (value != null) {
					attrBuilder.append(" ").append(attr).append("=\"").append(value).append("\"");
				}
			}
			attrBuilder.append("/>");
			writeLine(attrBuilder.toString());
		}
	}

	/**
	 * applyTimerTemplate(Element e)
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyTimerTemplate(Element e) throws IOException {
		if (e.getTagName().equals("timer")) {
			String value = e.getAttribute("value");
			// A missing or non-numeric value becomes an empty argument, so the script reads
			// nsWMLStartTimer(); "30" gives nsWMLStartTimer(30).
			if (TextUtils.isEmpty(value) || !TextUtils.isDigitsOnly(value)) {
				value = "";
			}
			writeLine("<script type=\"text/javascript\">nsWMLStartTimer(" + value + ");</script>");
		}
	}

	/**
	 * applyFieldSetTemplate(Element e)
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyFieldSetTemplate(Element e) throws IOException {
		if (e.getTagName().equals("fieldset")) {
			StringBuilder attBuilder = new StringBuilder();
			attBuilder.append("<fieldset");
			String value = e.getAttribute("id");
			if (!TextUtils.isEmpty(value)) {
				attBuilder.append(" id=\"").append(value).append("\"");
			}
			attBuilder.append(">");
			writeLine(attBuilder.toString());
			value = e.getAttribute("title");
			if (!TextUtils.isEmpty(value)) {
				// The fieldset title becomes an HTML legend before the children.
				writeLine("<legend>" + value + "</legend>");
			}
			applyAllTemplates(e);
			writeLine("</fieldset>");
		}
	}

	/**
	 * applyCopyTemplates(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyCopyTemplates(Element e) throws IOException {
		String tagName = e.getTagName();
		// Used only for br, which becomes "<br />"; any children or attributes are dropped.
		writeLine("<" + tagName + " />");
	}

	/**
	 * applyContainerTemplates(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyContainerTemplates(Element e) throws IOException {
		String tagName = e.getTagName();
		// The WML tag name is reused as the HTML tag, so table, tr, td, em, strong, big, small and
		// pre keep their names but lose all attributes.
		writeLine("<" + tagName + ">");
		applyAllTemplates(e);
		writeLine("</" + tagName + ">");
	}

	/**
	 * applySpanTemplates(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applySpanTemplates(Element e) throws IOException {
		String tagName = e.getTagName();
		// b, i and u become spans whose class is the tag name, so styling comes from the
		// stylesheet rather than the element.
		writeLine("<span class=\"" + tagName + "\">");
		applyAllTemplates(e);
		writeLine("</span>");
	}

	/**
	 * applyImgTemplate(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyImgTemplate(Element e) throws IOException {
		if (e.getTagName().equals("img")) {
			String value;

			StringBuilder attBuilder = new StringBuilder();
			attBuilder.append("<img");

			// The alt text is also copied into title so it shows as a tooltip. As in the meta
			// template, the null checks pass for absent attributes, which are written empty.
			value = e.getAttribute("alt");
			if (value != null) {
				attBuilder.append(" title=\"").append(value).append("\"");
			}
			final String[] attrs = { "src", "alt", "vspace", "hspace", "align", "width", "height", };
			for (String attr : attrs) {
				value = e.getAttribute(attr);
				if (value != null) {
					attBuilder.append(" ").append(attr).append("=\"").append(value).append("\"");
				}
			}
			attBuilder.append("/>");
			writeLine(attBuilder.toString());
		}
	}

	/**
	 * applyAnchorTemplate(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyAnchorTemplate(Element e) throws IOException {
		if (e.getTagName().equals("anchor")) {
			// Searches all descendants, so a go nested deeper in the anchor is found too; only the
			// first one is used.
			NodeList goEles = e.getElementsByTagName("go");
			// If there is not a <go> tag in current <anchor> tag, only its children are output
			if (goEles.getLength() == 0) {
				applyAllTemplates(e);
			} else {
				Element goEle = (Element) goEles.item(0);

				// Process <setvar> tag, if it existed
				if (goEle.getElementsByTagName("setvar").getLength() != 0) {
					// The hidden input for the first setvar of the go is written before the form
					// opens, so it lies outside the form and is not submitted with it.
					applySetVarTemplate((Element) goEle.getElementsByTagName("setvar").item(0));
				}

				// Process <go> element.
				StringBuilder attrBuilder = new StringBuilder();
				// The href is stored twice; origaction keeps the unmodified target next to action.
				attrBuilder.append("<form action=\"").append(goEle.getAttribute("href")).append("\" origaction=\"").append(goEle.getAttribute("href")).append("\" onsubmit=\"return nsWMLcheckForm(this);\"");
				String value = goEle.getAttribute("method");
				// Apply method attribute
				if (TextUtils.isEmpty(value)) {
					if (goEle.getElementsByTagName("postfield").getLength() != 0) {
						value = "post";
					} else {
						value = "get";
					}
				}
				attrBuilder.append(" method=").append(value);
				// Apply accept-charset, if having one
				value = goEle.getAttribute("accept-charset");
				if (!TextUtils.isEmpty(value)) {
					attrBuilder.append(" accept-charset=\"").append(value).append("\"");
				}

				attrBuilder.append(">");

				writeLine(attrBuilder.toString());

				// Writes the postfields as hidden inputs inside the form, before the submit
				// button.
				applyGoTemplate(goEle);

				// Process <anchor> tag
				StringBuilder attrBuilder1 = new StringBuilder();
				attrBuilder1.append("<button type=\"submit\"");
				value = e.getAttribute("accesskey");
				if (!TextUtils.isEmpty(value)) {
					attrBuilder1.append(" accesskey=\"").append(value).append("\"");
				}
				attrBuilder1.append(">");

				writeLine(attrBuilder1.toString());

				// Apply child nodes except <go>
				int[] exceptions = { TAG_GO };
				applyAllTemplates(e, exceptions);

				writeLine("</button>");
				writeLine("</form>");
			}
		}
	}

	/**
	 * applyGoTemplate(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyGoTemplate(Element e) throws IOException {
		if (e.getTagName().equals("go")) {
			// Collects postfields at any depth under the go, in document order, each turned into a
			// hidden input.
			final NodeList list = e.getElementsByTagName("postfield");
			for (int i = 0; i < list.getLength(); i++) {
				final Element postFieldEle = (Element) list.item(i);
				applyPostfieldTemplate(postFieldEle);
			}
		}
	}

	/**
	 * applyPostfieldTemplate(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyPostfieldTemplate(Element e) throws IOException {
		if (e.getTagName().equals("postfield")) {
			StringBuilder attrBuilder = new StringBuilder("<input type=\"hidden\" name=\"");
			// The value is written both as value and as origvalue, keeping the original text
			// beside the value that page scripts may change.
			attrBuilder.append(e.getAttribute("name")).append("\" value=\"").append(e.getAttribute("value")).append("\" origvalue=\"").append(e.getAttribute("value")).append("\" />");
			writeLine(attrBuilder.toString());
		}
	}

	/**
	 * applyInputTemplate(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyInputTemplate(Element e) throws IOException {
		if (e.getTagName().equals("input")) {
			StringBuilder attrBuilder = new StringBuilder();
			// The id prefix __wmlbrowser_ plus the name lets page scripts find the field by WML
			// variable name. The id value is not quoted.
			attrBuilder.append("<input id=__wmlbrowser_").append(e.getAttribute("name"));
			final String[] attributes = { "name", "type", "value", "size", "maxlength", "tabindex", "title", "accesskey", };
			String value;
			for (String attr : attributes) {
				value = e.getAttribute(attr);
				if (!TextUtils.isEmpty(value)) {
					attrBuilder.append(" ").append(attr).append("=\"").append(value).append("\"");
				}
			}
			attrBuilder.append("/>");
			writeLine(attrBuilder.toString());
		}
	}

	/**
	 * applySelectTemplate(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applySelectTemplate(Element e) throws IOException {
		if (e.getTagName().equals("select")) {
			StringBuilder attrBuilder = new StringBuilder();
			attrBuilder.append("<select onchange=\"nsWMLcheckSelect(this);\"");
			String value = e.getAttribute("name");
			// The select gets the same __wmlbrowser_ id scheme as inputs, even when name is empty.
			attrBuilder.append(" id=\"__wmlbrowser_").append(value).append("\"");

			final String[] attributes = { "tabindex", "title", "accesskey", };
			for (String attr : attributes) {
				value = e.getAttribute(attr);
				if (!TextUtils.isEmpty(value)) {
					attrBuilder.append(" ").append(attr).append("=\"").append(value).append("\"");
				}
			}

			value = e.getAttribute("multiple");
			String ivalue = e.getAttribute("ivalue");
			
			// selected positions, quoted so each index can be matched as '<index>'
			String selectedPos = "'" + (TextUtils.isEmpty(ivalue) ? "" : ivalue.trim().replace(";", "'")) + "'";

			if (value != null && value.equals("true")) {
				attrBuilder.append(" multiple=multiple");
			}
			attrBuilder.append(">");

			writeLine(attrBuilder.toString());

			// Process <option> tags
			final NodeList options = e.getElementsByTagName("option");
			// Options are found at any depth, including inside optgroup. Only their value and
			// title attributes are copied, not their text content.
			for (int i = 0; i < options.getLength(); i++) {
				Element optEle = (Element) options.item(i);
				StringBuilder attrBuilder1 = new StringBuilder("<option");
				final String[] optAttrs = { "value", "title", };
				for (String attr : optAttrs) {
					value = optEle.getAttribute(attr);
					if (!TextUtils.isEmpty(value)) {
						attrBuilder1.append(" ").append(attr).append("=\"").append(value).append("\"");
					}
				}
				
				// check if target option should be selected
				String currentPos = "'" + (i + 1) + "'";
				if (!TextUtils.isEmpty(selectedPos) && selectedPos.contains(currentPos)) {
					attrBuilder1.append(" selected=\"selected\"");
				}
				
				value = optEle.getAttribute("onpick");
				if (!TextUtils.isEmpty(value)) {
					// Backslashes and single quotes are escaped for the JavaScript string literal
					// first, then the result is HTML-encoded for the double-quoted attribute. The
					// order matters, because encoding first would leave the script quotes
					// unescaped.
					attrBuilder1.append(" onclick=\"location.href=nsWMLreplaceValues ('").append(TextUtils.htmlEncode(value.replace("\\", "\\\\").replace("'", "\\'"))).append("', 'href')\"");
				}
				attrBuilder1.append(">");

				writeLine(attrBuilder1.toString());
				writeLine("</option>");
			}

			writeLine("</select>");

			// Process iname
			value = e.getAttribute("iname");
			if (!TextUtils.isEmpty(value)) {
				StringBuilder attrBuilder1 = new StringBuilder();
				// The hidden input keeps the raw ivalue under the iname id, where page scripts can
				// read it; it sits after the select.
				attrBuilder1.append("<input type=\"hidden\" class=\"ivalue\" id=\"").append(value).append("\" value=\"").append(ivalue).append("\" />");
				writeLine(attrBuilder1.toString());
			}
		}
	}

	/**
	 * applySetVarTemplate(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applySetVarTemplate(Element e) throws IOException {
		if (e.getTagName().equals("setvar")) {
			StringBuilder eleBuilder = new StringBuilder();
			// setvar becomes a hidden input whose id is the variable name; unlike postfield it
			// carries no name attribute.
			eleBuilder.append("<input type=\"hidden\" id=\"").append(e.getAttribute("name")).append("\" ").append("value=\"").append(e.getAttribute("value")).append("\"/>");
			writeLine(eleBuilder.toString());
		}
	}

	/**
	 * applyRedirectTemplates(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyRedirectTemplates(Element e) throws IOException {
		if (e.getTagName().equals("card")) {
			String redirectMeta = null;
			// Redirect sources are tried in a fixed order and the first match wins: the card's
			// onenterforward attribute, the card's ontimer attribute, an onevent of type
			// onenterforward, then a timer's own ontimer attribute. At most one refresh meta is
			// written.
			boolean redirect = false;
			// Process "onenterforward"
			String enterForward = e.getAttribute("onenterforward");
			if (!TextUtils.isEmpty(enterForward)) {
				/**
				 * Links made of only a fragment identifier like href="#foo"
				 * are ignored here.
				 */
				if (!enterForward.startsWith("#")) {
					redirectMeta = "<meta http-equiv=\"Refresh\" content=\"0;URL=javascript:nsOnRefresh('" + enterForward + "')\"/>";
					redirect = true;
				}
			}
			// Process ontimer
			if (!redirect) {
				String onTimerHref = e.getAttribute("ontimer");
				if (!TextUtils.isEmpty(onTimerHref)) {
					if (!onTimerHref.startsWith("#")) {
						final NodeList timers = e.getElementsByTagName("timer");
						if (timers.getLength() > 0) {
							final Element timer = (Element) timers.item(0);
							try {
								// WML timer values are in tenths of a second, and the refresh
								// delay is in whole seconds, so integer division applies. For
								// example, 50 gives 5 seconds and 15 gives 1.
								int interval = Integer.parseInt(timer.getAttribute("value")) / 10;
								redirectMeta = "<meta http-equiv=\"Refresh\" content=\"" + interval + ";URL=javascript:nsOnRefresh('" + onTimerHref + "')\"/>";
								redirect = true;
							} catch (NumberFormatException ex) {
								Log.w(LOG_TAG, "Invalid timer value", ex);
							}
						}
					}
				}
			}
			// Process onEnterForward
			// sometimes there could be multiple onevent tags in a single card
			// element
			if (!redirect) {
				int i;
				// Only the first go inside each matching onevent is checked; an onevent whose go
				// has an empty href is passed over for the next one.
				for (i = 0; i < e.getElementsByTagName("onevent").getLength(); i++) {
					Element onEventEle = (Element) e.getElementsByTagName("onevent").item(i);
					if (onEventEle.getAttribute("type").equals("onenterforward")) {
						Element ele = (Element) onEventEle.getElementsByTagName("go").item(0);
						if (ele != null) {
							String onEnterForwardHref = ele.getAttribute("href");
							if (!TextUtils.isEmpty(onEnterForwardHref)) {
								redirectMeta = "<meta http-equiv=\"Refresh\" content=\"0;URL=javascript:nsOnRefresh('" + onEnterForwardHref + "')\"/>";
								redirect = true;
								break;
							}
						}
					}
				}
				// Process ontimer attribute of <timer> elements
				if (!redirect) {

					// This last step stops at the first timer with a usable ontimer link and a
					// numeric value; it does not set redirect because nothing follows it.
					for (i = 0; i < e.getElementsByTagName("timer").getLength(); i++) {
						Element timerEle = (Element) e.getElementsByTagName("timer").item(i);
						String onTimerHref = timerEle.getAttribute("ontimer");
						if (!TextUtils.isEmpty(onTimerHref)) {
							if (!onTimerHref.startsWith("#")) {
								try {
									int interval = Integer.parseInt(timerEle.getAttribute("value")) / 10;
									redirectMeta = "<meta http-equiv=\"Refresh\" content=\"" + interval + ";URL=javascript:nsOnRefresh('" + onTimerHref + "')\"/>";
									break;
								} catch (NumberFormatException ex) {
									Log.w(LOG_TAG, "Invalid timer value", ex);
								}
							}
						}
					}
				}
			}
			if (redirectMeta != null) {
				writeLine(redirectMeta);
			}
		}
	}

	/**
	 * applyOnEventTemplate(Element e);
	 * 
	 * @param e
	 * @throws IOException
	 */
	private void applyOnEventTemplate(Element e) throws IOException {
		if (e.getTagName().equals("onevent")) {
			String type = e.getAttribute("type");
			// Only ontimer events are rendered; other onevent types write nothing, including their
			// children.
			if (!TextUtils.isEmpty(type) && type.equals("ontimer")) {
				// Children go through the normal dispatch first, so the go child is logged as
				// unexpected there before it is rendered as the form below.
				applyAllTemplates(e);
				final NodeList goNodes = e.getElementsByTagName("go");
				if (goNodes.getLength() > 0) {
					final Element goEle = (Element) goNodes.item(0);
					// Process <go> element
					StringBuilder attrBuilder = new StringBuilder("<form action=\"");
					// A unique id ties the form to the script registered after it, so the timer
					// can later submit this specific form.
					final String timerID = "timer_" + (sId++);
					attrBuilder.append(goEle.getAttribute("href")).append("\" origaction=\"").append(goEle.getAttribute("href")).append("\" id=\"").append(timerID).append("\"").append(" onsubmit=\"return nsWMLcheckForm(this);\"");
					final String[] optAttrs = { "method", "accept-charset", };
					for (String attr : optAttrs) {
						String value = goEle.getAttribute(attr);
						if (!TextUtils.isEmpty(value)) {
							attrBuilder.append(" ").append(attr).append("=\"").append(value).append("\"");
						}
					}

					attrBuilder.append(">");

					writeLine(attrBuilder.toString());

					applyGoTemplate(goEle);
					writeLine("</form>");
					writeLine("<script type=\"text/javascript\">");
					// Registration must follow the form markup so the id it names already exists
					// in the page.
					writeLine("nsWMLRegisterTimer('go' ," + "'" + timerID + "');");
					writeLine("</script>");
				}
			}
		}
	}

	/**
	 * writeLine(String out); Outputs a string and a '\n' character after it
	 * 
	 * @param out
	 * @throws IOException
	 */
	private void writeLine(String out) throws IOException {
		// getBytes uses the platform default charset, so the bytes in mBos follow that charset
		// whatever the source document used.
		mBos.write((out + "\n").getBytes());
	}

	/**
	 * write(String out); Outputs a string without newline character
	 * 
	 * @param out
	 * @throws IOException
	 */
	private void write(String out) throws IOException {
		mBos.write(out.getBytes());
	}

	/**
	 * get TAG_X value from the node
	 * 
	 * @param name
	 * @return
	 */
	private static int getTagByName(String name) {
		int tag = TAG_INVALID;
		// Lazy and unsynchronized; each name maps to its array position, so "p" gives 0 and "go"
		// gives 24.
		if (sNameTagMap == null) {
			sNameTagMap = new HashMap<String, Integer>();
			int count = 0;

			for (String s : sTagNames) {
				sNameTagMap.put(s, count++);
			}
		}
		// Matching is case-sensitive; "P" or any unlisted name gives TAG_INVALID, which the
		// dispatcher logs and skips.
		if (sNameTagMap.containsKey(name)) {
			tag = sNameTagMap.get(name).intValue();
		}
		return tag;
	}

}
