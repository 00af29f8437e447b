/*
 * Converts a WML deck into an HTML page as a SAX handler: each element callback dispatches on the
 * local name to a start or end method that writes an HTML fragment, and character data is
 * HTML-escaped and written as it arrives. Every write goes to the buffer on top of writeStack, or
 * straight to the output stream when the stack is empty, so pushing an entry defers output and
 * popping one flushes its buffer into whatever lies below. The wml, card, onevent, select, anchor
 * and go elements use this to reorder output, for example to put the first card's title inside the
 * head tags or to turn an anchor holding a go into a form with a submit button. The generated
 * markup calls script functions from a bundled wml.js asset, and progress is reported as elements
 * start, ending at 100 when the wml element closes.
 */
package cn.quararen.browser.util;

import android.text.TextUtils;
import android.util.Log;

import cn.quararen.browser.controller.BrowserSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Only redirect is reset by startDocument, and only firstCard and mProgress by the wml element, so
 * timer ids and any stack entries left over carry into a later parse if an instance is reused.
 */
public class WMLParserHandler extends DefaultHandler {

	private static String LOGTAG = "cn.quararen.browser.util.WMLParserSax";

	/**
	 * Final destination, used only when writeStack is empty.
	 */
	private OutputStream output;

	/**
	 * May be null; updateProgress then reports nothing.
	 */
	private WMLParserSax.ProgressListener progressListener;

	/**
	 * Must be non-null, because startElement calls it without a check before every element.
	 */
	private ICancelable cancelable;
	/**
	 * Starts at 0, is set to 20 by the wml element, climbs by one per element and is set to 100
	 * when wml ends.
	 */
	private int mProgress;

	public WMLParserHandler(ByteArrayOutputStream outputStream,
			WMLParserSax.ProgressListener listener, ICancelable canceler) {
		output = outputStream;
		progressListener = listener;
		cancelable = canceler;
	}

	/**
	 * True from the wml element until the first card consumes the buffered head.
	 */
	private boolean firstCard;

	/**
	 * Once set by an immediate or timed refresh, later onevent elements are ignored and later
	 * cards push no ontimer buffer.
	 */
	private boolean redirect;

	/**
	 * Copies the attributes into a map keyed by local name, because a SAX parser may reuse the
	 * Attributes object after the callback returns, while select and go entries read their
	 * attributes later.
	 */
	private class EleAttributes {
		private HashMap<String, String> attrs = new HashMap<String, String>();

		public EleAttributes(Attributes attr) {
			if (attrs != null) {
				for (int i = 0; i < attr.getLength(); i++) {
					attrs.put(attr.getLocalName(i), attr.getValue(i));
				}
			}
		}

		public String getValue(String s) {
			return attrs.get(s);
		}
	}

	/**
	 * Deferred output buffers. write() appends to the top one, so the order of pushes and pops
	 * decides where each fragment lands in the page.
	 */
	private Stack<StackStreamElement> writeStack = new Stack<StackStreamElement>();

	/**
	 * name is the element that pushed the entry; para1 counts a select's options so far, and para2
	 * holds an onevent's lower-cased type.
	 */
	private class StackStreamElement {
		public ByteArrayOutputStream stream;
		public String name;
		public EleAttributes attributes;
		public int para1;
		public String para2;

		protected StackStreamElement(String n, Attributes a,
				ByteArrayOutputStream s) {
			stream = s;
			name = n;
			attributes = new EleAttributes(a);
		}

		protected StackStreamElement(String n, EleAttributes a,
				ByteArrayOutputStream s) {
			stream = s;
			name = n;
			attributes = a;
		}

	}

	@Override
	public void startDocument() {
		redirect = false;
	}

	@Override
	public void endDocument() {
		writeLine("</body>");
		writeLine("</html>");

		// Leftover entries are popped and logged by name only; their buffered content never
		// reaches the output.
		if (!writeStack.isEmpty()) {
			Log.e("WMLParserSax > endDocument(", "stream stack not empty:");
			while (!writeStack.isEmpty()) {
				Log.e("WMLParserSax >         ", writeStack.pop().name);
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may split one text run across several calls; escaping each piece separately gives
		// the same result, because escaping works character by character.
		write(htmlEscape(new String(ch, start, length)));
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Throwing aborts the whole parse, so cancellation is noticed between elements, not inside
		// long text.
		if (cancelable.isCanceled())
			throw new SAXException("canceled");

		// Progress stops at 96: at 95 it becomes 96, and the check then fails until the wml
		// element ends and sets it to 100.
		if (mProgress <= 95) {
			mProgress++;
			updateProgress(mProgress);
		}

		// Names are matched ignoring case; unknown elements write no tags, but their text still
		// reaches the page through characters().
		if (localName.equalsIgnoreCase("wml")) {
			startWmlElement(attributes);
		} else if (localName.equalsIgnoreCase("head")) {
			startHeadElement(attributes);
		} else if (localName.equalsIgnoreCase("card")) {
			startCardElement(attributes);
		} else if (localName.equalsIgnoreCase("meta")) {
			startMetaElement(attributes);
		} else if (localName.equalsIgnoreCase("a")) {
			startAElement(attributes);
		} else if (localName.equalsIgnoreCase("p")) {
			startPElement(attributes);
		} else if (localName.equalsIgnoreCase("br")) {
			startCopyElement(localName, attributes);
		} else if (localName.equalsIgnoreCase("table")
				|| localName.equalsIgnoreCase("tr")
				|| localName.equalsIgnoreCase("td")
				|| localName.equalsIgnoreCase("em")
				|| localName.equalsIgnoreCase("strong")
				|| localName.equalsIgnoreCase("big")
				|| localName.equalsIgnoreCase("small")
				|| localName.equalsIgnoreCase("pre")
				|| localName.equalsIgnoreCase("style")) {

			startContainerElement(localName, attributes);

		} else if (localName.equalsIgnoreCase("b")
				|| localName.equalsIgnoreCase("i")
				|| localName.equalsIgnoreCase("u")) {

			startSpanElement(attributes);

		} else if (localName.equalsIgnoreCase("input")) {
			startInputElement(attributes);
		} else if (localName.equalsIgnoreCase("timer")) {
			startTimerElement(attributes);
		} else if (localName.equalsIgnoreCase("img")) {
			startImgElement(attributes);
		} else if (localName.equalsIgnoreCase("fieldset")) {
			startFieldSetElement(attributes);
		} else if (localName.equalsIgnoreCase("anchor")) {
			startAnchorElement(attributes);
		} else if (localName.equalsIgnoreCase("go")) {
			startGoElement(attributes);
		} else if (localName.equalsIgnoreCase("setvar")) {
			startSetVarElement(attributes);
		} else if (localName.equalsIgnoreCase("postfield")) {
			startPostFieldElement(attributes);
		} else if (localName.equalsIgnoreCase("select")) {
			startSelectElement(attributes);
		} else if (localName.equalsIgnoreCase("option")) {
			startSelectOptionElement(attributes);
		} else if (localName.equalsIgnoreCase("onevent")) {
			startOnEventElement(attributes);
		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) {

		// Mirrors the dispatch in startElement, so each converter's end method sees the stack as
		// its start method left it, unless nested elements changed it.
		if (localName.equalsIgnoreCase("wml")) {
			endWmlElement();
		} else if (localName.equalsIgnoreCase("head")) {
			endHeadElement();
		} else if (localName.equalsIgnoreCase("card")) {
			endCardElement();
		} else if (localName.equalsIgnoreCase("meta")) {
			endMetaElement();
		} else if (localName.equalsIgnoreCase("a")) {
			endAElement();
		} else if (localName.equalsIgnoreCase("p")) {
			endPElement();
		} else if (localName.equalsIgnoreCase("br")) {
			// <br/> is written self-closed, nothing to end
		} else if (localName.equalsIgnoreCase("table")
				|| localName.equalsIgnoreCase("tr")
				|| localName.equalsIgnoreCase("td")
				|| localName.equalsIgnoreCase("em")
				|| localName.equalsIgnoreCase("strong")
				|| localName.equalsIgnoreCase("big")
				|| localName.equalsIgnoreCase("small")
				|| localName.equalsIgnoreCase("pre")
				|| localName.equalsIgnoreCase("style")) {

			endContainerElement(localName);

		} else if (localName.equalsIgnoreCase("b")
				|| localName.equalsIgnoreCase("i")
				|| localName.equalsIgnoreCase("u")) {

			endSpanElement();

		} else if (localName.equalsIgnoreCase("input")) {
			endInputElement();
		} else if (localName.equalsIgnoreCase("timer")) {
			endTimerElement();
		} else if (localName.equalsIgnoreCase("img")) {
			endImgElement();
		} else if (localName.equalsIgnoreCase("fieldset")) {
			endFieldSetElement();
		} else if (localName.equalsIgnoreCase("anchor")) {
			endAnchorElement();
		} else if (localName.equalsIgnoreCase("go")) {
			endGoElement();
		} else if (localName.equalsIgnoreCase("setvar")) {
			endSetVarElement();
		} else if (localName.equalsIgnoreCase("postfield")) {
			endPostFieldElement();
		} else if (localName.equalsIgnoreCase("select")) {
			endSelectElement();
		} else if (localName.equalsIgnoreCase("option")) {
			endSelectOptionElement();
		} else if (localName.equalsIgnoreCase("onevent")) {
			endOnEventElement();
		}
	}

	private void startOnEventElement(Attributes atts) {
		if (redirect) {
			return;
		}
		String type = atts.getValue("type");
		// Only these two event types get a buffer; any other onevent pushes nothing, so its
		// content is written to the enclosing target.
		if (type.equalsIgnoreCase("onenterforward")
				|| type.equalsIgnoreCase("ontimer")) {
			pushWriteStream("onevent", atts);
			peekWriteStream().para2 = type.toLowerCase();
		}
	}

	private void endOnEventElement() {
		// startGoElement normally pops the onevent entry itself, so this only flushes it when no
		// go consumed it, for example an onenterforward go without href. The check keeps an
		// unrelated entry from being popped.
		StackStreamElement evt = peekWriteStream();
		if (checkStackElement(evt, "onevent")) {
			write(popWriteStream().stream.toString());
		}
	}

	private void startSelectOptionElement(Attributes atts) {
		// The select entry must be on top of the stack, because options are written into the
		// select's buffer.
		StackStreamElement select = peekWriteStream();
		if (select == null || !select.name.equals("select")) {
			Log.e("WMLParserSax > startSelectOptionElement(", "parent is not select");
			return;
		}

		StringBuilder attBuilder = new StringBuilder();
		attBuilder.append("<option");

		String[] strArray = { "value", "title" };
		for (String s : strArray) {
			String att = atts.getValue(s);
			if (!TextUtils.isEmpty(att)) {
				attBuilder.append(" ").append(s).append("=\"").append(htmlEscape(att))
						.append("\"");
			}
		}

		String onpick = atts.getValue("onpick");
		if (!TextUtils.isEmpty(onpick)) {
			// onpick becomes a click handler that navigates to the target after nsWMLreplaceValues
			// substitutes variables.
			attBuilder.append(" onclick=\"location.href=")
					.append("nsWMLreplaceValues ('").append(jsString(onpick))
					.append("', 'href')\"");
		}
		// An option is marked selected when its one-based index, quoted, appears in the quoted
		// ivalue. For example, with ivalue "2" the second option matches "'2'". A multi-value ivalue such as
		// "1;2" becomes "'1;2'", which matches neither index.
		String ivalue = select.attributes.getValue("ivalue");
		if (!TextUtils.isEmpty(ivalue)) {
			ivalue = "'" + ivalue.trim() + "'";
			String interval = "'" + (select.para1 + 1) + "'";
			if (!TextUtils.isEmpty(ivalue) && ivalue.contains(interval)) {
				attBuilder.append(" selected=\"selected\"");

			}
		}

		attBuilder.append(">");
		writeLine(attBuilder.toString());
		// The counter advances after the comparison, so the first option is compared as index 1
		// (para1 0 plus 1).
		select.para1++;
	}

	private void endSelectOptionElement() {
		writeLine("</option>");
	}

	private void startSelectElement(Attributes atts) {
		// The select gets its own buffer so that endSelectElement can append the hidden iname
		// input after the closing tag before flushing both together.
		pushWriteStream("select", atts);
		peekWriteStream().para1 = 0;
		StringBuilder attBuilder = new StringBuilder();
		attBuilder.append("<select onchange=\"nsWMLcheckSelect(this);\"");

		String name = atts.getValue("name");
		// Uses the same __wmlbrowser_ id prefix as startInputElement, so selects and text inputs
		// are named the same way.
		attBuilder.append(" id=\"").append("__wmlbrowser_").append(htmlEscape(name))
				.append("\"");
		String[] strArray = { "tabindex", "title", "accesskey" };
		for (String s : strArray) {
			String att = atts.getValue(s);
			if (!TextUtils.isEmpty(att)) {
				attBuilder.append(" ").append(s).append("=\"").append(htmlEscape(att))
						.append("\"");
			}
		}

		String multiple = atts.getValue("multiple");
		// Only the exact value "true" makes the list multi-select.
		if (multiple != null && multiple.equals("true")) {
			attBuilder.append(" multiple=multiple");
		}

		attBuilder.append(">");
		writeLine(attBuilder.toString());
	}

	private void endSelectElement() {
		// The closing tag is written while the select buffer is still on top, so it lands in that
		// buffer. If the top is not a select, the tag goes to whatever is on top and nothing is
		// flushed.
		writeLine("</select>");
		StackStreamElement ele = peekWriteStream();
		if (!checkStackElement(ele, "select")) {
			Log.e(LOGTAG, "Stream stack not match");
			return;
		}
		// With an iname, a hidden input with that id carries the raw ivalue, after the select in
		// the same buffer.
		String iname = ele.attributes.getValue("iname");
		if (!TextUtils.isEmpty(iname)) {
			StringBuilder attBuilder = new StringBuilder();
			attBuilder.append("<input type=\"hidden\" class=\"ivalue\" id=\"")
					.append(htmlEscape(iname)).append("\" value=\"")
					.append(htmlEscape(ele.attributes.getValue("ivalue")))
					.append("\" />");
			writeLine(attBuilder.toString());
		}

		write(popWriteStream().stream.toString());
		safeClose(ele.stream);
	}

	/**
	 * Logs an IOException instead of throwing, so a close failure does not abort the parse.
	 */
	private void safeClose(OutputStream s) {
		try {
			s.close();
		} catch (IOException ex) {
			Log.e(LOGTAG, ex.toString());
		}
	}

	private void startPostFieldElement(Attributes atts) {
		StringBuilder attBuilder = new StringBuilder();
		// The value is written twice, once as value and once as origvalue.
		attBuilder.append("<input type=\"hidden\" name=\"");
		attBuilder.append(htmlEscape(atts.getValue("name"))).append("\" value=\"");
		attBuilder.append(htmlEscape(atts.getValue("value"))).append("\" ");
		attBuilder.append("origvalue=\"");
		attBuilder.append(htmlEscape(atts.getValue("value")));
		attBuilder.append("\" />");
		writeLine(attBuilder.toString());
	}

	private void endPostFieldElement() {

	}

	private void startSetVarElement(Attributes atts) {
		StringBuilder eleBuilder = new StringBuilder();
		// setvar becomes a hidden input whose id is the variable name and whose value is the
		// assigned value.
		eleBuilder.append("<input type=\"hidden\" id=\"").append(
				htmlEscape(atts.getValue("name"))).append("\" ");
		eleBuilder.append("value=\"").append(htmlEscape(atts.getValue("value"))).append(
				"\"/>");
		writeLine(eleBuilder.toString());
	}

	private void endSetVarElement() {

	}

	/**
	 * Three paths: inside an onenterforward onevent the go becomes an immediate refresh, inside an
	 * ontimer onevent it becomes an empty form registered with the timer script, and otherwise it
	 * opens a form in its own buffer. Neither onevent path pushes a go entry, so postfields are
	 * written to the target below and endGoElement finds no go on top.
	 */
	private void startGoElement(Attributes atts) {
		StackStreamElement evt = peekWriteStream();
		if (checkStackElement(evt, "onevent")) {
			if (evt.para2.equals("onenterforward")) {
				String href = atts.getValue("href");
				if (!TextUtils.isEmpty(href)) {
					// The refresh is written into the onevent buffer, which is then flushed to the
					// enclosing target, and redirect is set so that later events and card timers
					// are skipped.
					writeLine("<meta http-equiv=\"Refresh\" content=\"0;URL=javascript:nsOnRefresh('"
							+ jsString(href) + "')\"/>");

					write(popWriteStream().stream.toString());
					safeClose(evt.stream);
					redirect = true;
				}
				// Without an href nothing is written and the onevent entry stays for
				// endOnEventElement to flush.
				return;
			} else if (evt.para2.equals("ontimer")) {
				StringBuilder attBuilder = new StringBuilder();
				attBuilder.append("<form action=\"");

				// Ids count up per handler instance, for example timer_0 and then timer_1.
				String timerID = "timer_" + (timerIdBase++);
				attBuilder.append(htmlEscape(atts.getValue("href")));
				attBuilder.append("\" origaction=\"");
				attBuilder.append(htmlEscape(atts.getValue("href"))).append("\" id=\"")
						.append(timerID).append("\"");
				attBuilder.append(" onsubmit=\"return nsWMLcheckForm(this);\"");

				String[] strArrays = { "method", "accept-charset" };
				for (String s : strArrays) {
					String att = atts.getValue(s);
					if (!TextUtils.isEmpty(att)) {
						attBuilder.append(" ").append(s).append("=\"")
								.append(htmlEscape(att)).append("\"");
					}
				}
				attBuilder.append(">");
				writeLine(attBuilder.toString());
				// The form is closed at once with no fields; the script that follows passes its id
				// to nsWMLRegisterTimer.
				writeLine("</form>");

				writeLine("<script type=\"text/javascript\">");
				writeLine("nsWMLRegisterTimer('go' ,'" + timerID + "');");
				writeLine("</script>");

				write(popWriteStream().stream.toString());
				safeClose(evt.stream);
				return;
			}
			return;
		}

		// A plain go collects its form opening and postfields in its own buffer until endGoElement
		// decides whether an enclosing anchor turns it into a button.
		pushWriteStream("go", atts);

		StringBuilder attBuilder = new StringBuilder();
		attBuilder.append("<form action=\"");
		attBuilder.append(htmlEscape(atts.getValue("href")));
		attBuilder.append("\" origaction=\"");
		attBuilder.append(htmlEscape(atts.getValue("href"))).append("\"");
		attBuilder.append(" onsubmit=\"return nsWMLcheckForm(this);\"");
		String method = atts.getValue("method");
		if ((method != null) && !TextUtils.isEmpty(method)) {
			attBuilder.append(" method=\"").append(htmlEscape(method)).append("\"");
		}
		String value = atts.getValue("accept-charset");
		if (!TextUtils.isEmpty(value)) {
			attBuilder.append(" accept-charset=\"").append(htmlEscape(value)).append("\"");
		}
		attBuilder.append(">");
		writeLine(attBuilder.toString());
	}

	/**
	 * This expects the stack to hold go on top of anchor. It writes the form, then a button whose
	 * label is the anchor's buffered text, and then pushes go again so that endAnchorElement sees
	 * it and closes the button and the form. If go is not on top nothing is popped; a go without
	 * an enclosing anchor has its form flushed and closed.
	 */
	private void endGoElement() {
		StackStreamElement go = peekWriteStream();
		if (!checkStackElement(go, "go")) {
			Log.e(LOGTAG, "Invalid WML format.");
			return;
		}
		popWriteStream();

		// Looked up after popping go, so this is the entry directly below it.
		StackStreamElement anchor = peekWriteStream();
		if (!checkStackElement(anchor, "anchor")) {
			write(go.stream.toString());
			writeLine("</form>");
			safeClose(go.stream);
			return;
		}
		popWriteStream();

		// Written to the target below both entries: first the form with its fields, then the
		// button, then the anchor text buffered before the go.
		write(go.stream.toString());
		safeClose(go.stream);

		StringBuilder attBuilder = new StringBuilder();

		attBuilder.append("<button type=\"submit\"");

		String value = go.attributes.getValue("accesskey");
		if (!TextUtils.isEmpty(value)) {
			attBuilder.append(" accesskey=\"").append(htmlEscape(value)).append("\"");
		}

		attBuilder.append(">");
		writeLine(attBuilder.toString());
		write(anchor.stream.toString());
		safeClose(anchor.stream);
		// Re-pushed with the copied EleAttributes, because the parser's Attributes object is no
		// longer valid here.
		pushWriteStream("go", go.attributes);
	}

	private void startAnchorElement(Attributes atts) {
		pushWriteStream("anchor", atts);
	}

	/**
	 * When endGoElement has left a go entry on top, popping that entry flushes anything written
	 * after the go element into the button before it is closed. An anchor without a go has its
	 * own buffer flushed.
	 */
	private void endAnchorElement() {
		StackStreamElement go = peekWriteStream();
		if (checkStackElement(go, "go")) {

			StackStreamElement anchor = popWriteStream();
			write(anchor.stream.toString());
			writeLine("</button>");
			writeLine("</form>");
			safeClose(anchor.stream);
		} else if (checkStackElement(go, "anchor")) {
			StackStreamElement anchor = popWriteStream();
			write(anchor.stream.toString());
			safeClose(anchor.stream);
		}
	}

	private void startFieldSetElement(Attributes atts) {
		StringBuilder attBuilder = new StringBuilder();
		attBuilder.append("<fieldset");

		String value = atts.getValue("id");
		if (!TextUtils.isEmpty(value)) {
			attBuilder.append(" id=\"").append(htmlEscape(value)).append("\"");
		}
		attBuilder.append(">");
		writeLine(attBuilder.toString());

		// A non-empty title becomes the fieldset's legend.
		value = atts.getValue("title");
		if (!TextUtils.isEmpty(value)) {
			writeLine("<legend>" + htmlEscape(value) + "</legend>");
		}
	}

	private void endFieldSetElement() {
		writeLine("</fieldset>");
	}

	private void startImgElement(Attributes atts) {
		StringBuilder attBuilder = new StringBuilder();
		attBuilder.append("<img");

		String value = atts.getValue("alt");
		// alt is also copied into title. Here only null is skipped, so an empty alt still writes
		// an empty attribute, unlike the isEmpty checks elsewhere.
		if (value != null) {
			attBuilder.append(" title=\"").append(htmlEscape(value)).append("\"");
		}

		// Attributes are written in this fixed order, whatever their order in the source.
		String[] strArray = { "src", "alt", "vspace", "hspace", "align",
				"width", "height" };
		for (String s : strArray) {
			String att = atts.getValue(s);
			if (att != null) {
				attBuilder.append(" ").append(s).append("=\"").append(htmlEscape(att))
						.append("\"");
			}
		}
		attBuilder.append("/>");
		writeLine(attBuilder.toString());
	}

	private void endImgElement() {

	}

	/**
	 * A card that pushed its own buffer for its ontimer target gets a refresh to it. The WML
	 * timer value is in tenths of a second, so dividing by 10 gives whole seconds for the refresh,
	 * for example 25 becomes 2. A missing or non-numeric value gives no refresh. Every
	 * timer is started, so that an ontimer onevent's go is sent too.
	 */
	private void startTimerElement(Attributes atts) {
		StackStreamElement ele = peekWriteStream();
		if (checkStackElement(ele, "card")) {
			// Popping before writing puts the refresh meta ahead of the card's buffered markup in
			// the target below.
			ele = popWriteStream();

			String ontimer = ele.attributes.getValue("ontimer");

			try {
				// A value such as 7 gives 0, so the refresh happens at once.
				int tick = Integer.parseInt(atts.getValue("value")) / 10;
				writeLine("<meta http-equiv=\"Refresh\" content=\"" + tick
						+ ";URL=javascript:nsOnRefresh('" + jsString(ontimer) + "')\"/>");
				redirect = true;
			} catch (NumberFormatException e) {
				Log.w(LOGTAG, "Invalid timer value", e);
			}

			// The card buffer is flushed even when the value is invalid, so the card's markup is
			// not lost.
			write(ele.stream.toString());
			safeClose(ele.stream);
		}
		// jsString output is written without quotes, so 25 gives nsWMLStartTimer(25), and a
		// missing value gives nsWMLStartTimer(null).
		String value = atts.getValue("value");
		writeLine("<script type=\"text/javascript\">"
				+ "nsWMLStartTimer(" + jsString(value) + ");" + "</script>");
	}

	private void endTimerElement() {

	}

	private void startInputElement(Attributes atts) {
		StringBuilder attBuilder = new StringBuilder();
		// The id is always written, even for a missing name, which yields the bare prefix. The
		// name itself is also repeated as a name attribute when non-empty.
		attBuilder.append("<input id=\"__wmlbrowser_").append(
				htmlEscape(atts.getValue("name"))).append("\"");

		String[] strArray = { "name", "type", "value", "size", "maxlength",
				"tabindex", "title", "accesskey" };
		for (String s : strArray) {
			String value = atts.getValue(s);
			if (!TextUtils.isEmpty(value)) {
				attBuilder.append(" ").append(s).append("=\"").append(htmlEscape(value))
						.append("\"");
			}
		}

		attBuilder.append("/>");
		writeLine(attBuilder.toString());
	}

	private void endInputElement() {

	}

	/**
	 * Bold, italic and underline all become the same span class, so the kind of formatting is not
	 * kept.
	 */
	private void startSpanElement(Attributes atts) {
		writeLine("<span class=\"span\">");
	}

	private void endSpanElement() {
		writeLine("</span>");
	}

	private void startCopyElement(String name, Attributes atts) {
		// Written self-closed, which is why endElement does nothing for br.
		writeLine("<" + name + "/>");
	}

	private void startContainerElement(String name, Attributes atts) {
		writeLine("<" + name + "/>");
	}

	private void endContainerElement(String name) {
		writeLine("</" + name + ">");
	}

	private void startPElement(Attributes atts) {
		StringBuilder attBuilder = new StringBuilder();
		attBuilder.append("<div class=\"");
		String mode = atts.getValue("mode");
		// Only the exact mode "nowrap" selects the p_nowrap class; any other or missing mode gets
		// p.
		if (TextUtils.isEmpty(mode) || !mode.equals("nowrap")) {
			attBuilder.append("p\"");
		} else {
			attBuilder.append("p_nowrap\"");
		}
		String align = atts.getValue("align");
		if (!TextUtils.isEmpty(align)) {
			attBuilder.append(" align=\"" + htmlEscape(align) + "\"");
		}

		attBuilder.append(">");
		writeLine(attBuilder.toString());
	}

	private void endPElement() {
		writeLine("</div>");
	}

	private void startAElement(Attributes atts) {
		StringBuilder attBuilder = new StringBuilder();
		// Every link routes clicks through nsWMLcheckLink, whose return value decides whether the
		// browser follows href.
		attBuilder.append("<a onclick=\"return nsWMLcheckLink(this);\"");

		String value = atts.getValue("href");
		if (!TextUtils.isEmpty(value)) {
			attBuilder.append(" href=\"").append(htmlEscape(value)).append("\"");
		}
		value = atts.getValue("title");
		if (!TextUtils.isEmpty(value)) {
			attBuilder.append(" title=\"").append(htmlEscape(value)).append("\"");
		}
		value = atts.getValue("accesskey");
		if (!TextUtils.isEmpty(value)) {
			attBuilder.append(" accesskey=\"").append(htmlEscape(value)).append("\"");
		}
		attBuilder.append(">");
		writeLine(attBuilder.toString());
	}

	private void endAElement() {
		writeLine("</a>");
	}

	private void startMetaElement(Attributes atts) {
		StringBuilder attBuilder = new StringBuilder();
		attBuilder.append("<meta");

		String[] strArray = { "name", "http-equiv", "content" };
		for (String s : strArray) {
			// The lookup with an empty namespace URI matches only attributes that have no
			// namespace.
			String att = atts.getValue("", s);
			if (att != null) {
				attBuilder.append(" ").append(s).append("=\"").append(htmlEscape(att))
						.append("\"");
			}
		}

		attBuilder.append("/>");
		writeLine(attBuilder.toString());
	}

	private void endMetaElement() {

	}

	private void startHeadElement(Attributes atts) {

	}

	private void endHeadElement() {

	}

	public void startWmlElement(Attributes atts) {
		firstCard = true;
		// These lines go straight to the output when the stack is empty, so the page starts with
		// the head and an open title tag.
		writeLine("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
		writeLine("<head>");
		writeLine("<title>");
		// the title is filled in by the first card
		pushWriteStream("wml", atts);
		writeLine("</title>");

		writeLine("<meta name=\"viewport\" content=\"width=device-width; initial-scale=0.99; minimum-scale=0.99;\"/>");
		writeLine("<script type=\"text/javascript\" src=\"file:///android_asset/js/wml.js\">// hack</script>");
		// The stylesheet is chosen once, while parsing, from the night-mode setting at that
		// moment.
		if (BrowserSettings.getInstance().getIsInNightMode()) {
			writeLine("<link href=\"file:///android_asset/css/wml_night.css\" rel=\"stylesheet\" type=\"text/css\" />");
		} else {
			writeLine("<link href=\"file:///android_asset/css/wml.css\" rel=\"stylesheet\" type=\"text/css\" />");
		}

		writeLine("</head>");
		writeLine("<body onload=\"nsWMLOnLoad()\">");
		writeLine("<noscript>");
		writeLine("<div class=\"critical\">");
		writeLine("Please enable Javascript to allow the full functionality of wmlbrowser to work.");
		writeLine("</div>");
		writeLine("</noscript>");

		mProgress = 20;
		updateProgress(mProgress);
	}

	public void endWmlElement() {
		// Written to the current target, which is the output only if every buffer has been flushed
		// by now.
		writeLine("</body>");
		writeLine("</html>");

		mProgress = 100;
		updateProgress(mProgress);
	}

	public void startCardElement(Attributes atts) {
		if (firstCard) {
			firstCard = false;

			// The first card's title is written before the buffered head is flushed, so it lands
			// inside the title tags written by startWmlElement.
			String title = atts.getValue("title");
			// A deck with no card never pops this buffer, so its head and body markup is only
			// logged by endDocument.
			StackStreamElement wml = popWriteStream();
			if (!checkStackElement(wml, "wml")) {
				Log.e(LOGTAG, "Stream stack not match");
				return;
			}
			writeLine(htmlEscape(title));
			write(wml.stream.toString());
			safeClose(wml.stream);
		}

		String onEnterForwardHref = atts.getValue("onenterforward");
		// A target starting with # points into the same deck and causes no refresh; any other
		// target reloads at once through nsOnRefresh.
		if (!TextUtils.isEmpty(onEnterForwardHref)
				&& !onEnterForwardHref.startsWith("#")) {
			writeLine("<meta http-equiv=\"Refresh\" content=\"0;URL=javascript:nsOnRefresh('"
					+ jsString(onEnterForwardHref) + "')\"/>");

			redirect = true;
		}

		if (!redirect) {
			String onTimerHref = atts.getValue("ontimer");
			// Buffering the card lets startTimerElement place its refresh before the card markup;
			// the entry is popped only by a timer element.
			if (!TextUtils.isEmpty(onTimerHref) && !onTimerHref.startsWith("#")) {
				pushWriteStream("card", atts);
			}
		}

		StringBuilder attBuilder = new StringBuilder();
		attBuilder.append("<div");

		String value = atts.getValue("id");
		if (!TextUtils.isEmpty(value)) {
			attBuilder.append(" id=\"").append(htmlEscape(value)).append("\"");
		}
		// The card div is followed by an optional h1 title and an inner div, both closed by
		// endCardElement.
		attBuilder.append(" class=card>");
		writeLine(attBuilder.toString());

		value = atts.getValue("title");
		if (!TextUtils.isEmpty(value)) {
			writeLine("<h1>" + htmlEscape(value) + "</h1>");
		}

		writeLine("<div class=\"innercard\">");
	}

	private boolean checkStackElement(StackStreamElement ele, String expect) {
		// True only when an entry exists and its name matches ignoring case, so callers can pass
		// the possibly null result of peek or pop.
		return !(null == ele || !ele.name.equalsIgnoreCase(expect));
	}

	private void endCardElement() {
		// Closes the inner div first, then the card div.
		writeLine("</div>");
		writeLine("</div>");
	}

	private void pushWriteStream(String eleName, Attributes a) {
		// Copies the SAX attributes now, while they are still valid.
		writeStack.push(new StackStreamElement(eleName, a,
				new ByteArrayOutputStream()));
	}

	private void pushWriteStream(String eleName, EleAttributes a) {
		// Reuses an existing attribute map, so a re-pushed go keeps its original attributes.
		writeStack.push(new StackStreamElement(eleName, a,
				new ByteArrayOutputStream()));
	}

	private StackStreamElement popWriteStream() {
		// Returns null on an empty stack instead of throwing, and callers test the result with
		// checkStackElement.
		return writeStack.isEmpty() ? null : writeStack.pop();
	}

	private StackStreamElement peekWriteStream() {
		return writeStack.isEmpty() ? null : writeStack.peek();
	}

	private void writeLine(String string) {
		write(string + "\n");
	}

	private void write(String string) {
		// getBytes() uses the platform default charset. An IOException is logged and that fragment
		// is dropped.
		try {
			if (peekWriteStream() != null) {
				peekWriteStream().stream.write(string.getBytes());
			} else {
				output.write(string.getBytes());
			}
		} catch (IOException ex) {
			Log.e(LOGTAG, ex.toString());
		}
	}

	private void updateProgress(int progress) {
		if (progressListener != null) {
			progressListener.onProgress(progress);
		}
	}

	/**
	 * A missing value (null) is written as nothing.
	 */
	private static String htmlEscape(String s) {
		return s == null ? "" : TextUtils.htmlEncode(s);
	}

	private static String jsString(String s) {
		String v = String.valueOf(s);
		StringBuilder b = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
					|| (c >= '0' && c <= '9')) {
				b.append(c);
			} else {
				b.append("\\u").append(
						Integer.toHexString(0x10000 | c).substring(1));
			}
		}
		return b.toString();
	}

	/**
	 * Never reset, so ids stay unique across decks parsed by the same instance.
	 */
	private int timerIdBase = 0;
}
