package cn.quararen.browser.modes;

import static org.junit.Assert.*;

import cn.quararen.browser.controller.BrowserSettings;
import cn.quararen.browser.util.WMLParserSax;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WML decks turned into the HTML that js/wml.js runs. */
@RunWith(RobolectricTestRunner.class)
public class WmlToHtmlTest {
	static String html(byte[] wml, String charset) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new WMLParserSax().parseWML(new ByteArrayInputStream(wml), out, null, charset);
		return out.toString("UTF-8");
	}

	static String html(String wml) throws Exception {
		return html(("<?xml version=\"1.0\"?><!DOCTYPE wml PUBLIC \"-//WAPFORUM//DTD WML 1.1//EN\" "
				+ "\"http://www.wapforum.org/DTD/wml_1.1.xml\"><wml>" + wml + "</wml>").getBytes("UTF-8"), null);
	}

	@Test
	public void cardsLinksAndForms() throws Exception {
		String h = html("<card id=\"main\" title=\"News &amp; more\"><p>Hi<br/><a href=\"more.wml\">More</a><input name=\"q\"/>"
				+ "<anchor>Find<go href=\"find.wml\" method=\"post\"><postfield name=\"q\" value=\"$(q)\"/></go></anchor></p></card>"
				+ "<card id=\"two\"><p>Second</p></card>");
		assertTrue(h, h.startsWith("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n<title>\nNews &amp; more\n</title>\n"));
		assertTrue(h.contains("<script type=\"text/javascript\" src=\"file:///android_asset/js/wml.js\">"));
		assertTrue(h.contains("<link href=\"file:///android_asset/css/wml.css\""));
		assertTrue(h.contains("<body onload=\"nsWMLOnLoad()\">"));
		assertTrue(h.contains("<div id=\"main\" class=card>\n<h1>News &amp; more</h1>\n<div class=\"innercard\">"));
		assertTrue(h.contains("<a onclick=\"return nsWMLcheckLink(this);\" href=\"more.wml\">\nMore</a>"));
		assertTrue(h.contains("<input id=\"__wmlbrowser_q\" name=\"q\"/>"));
		assertTrue(h.contains("<form action=\"find.wml\" origaction=\"find.wml\" onsubmit=\"return nsWMLcheckForm(this);\" method=\"post\">\n"
				+ "<input type=\"hidden\" name=\"q\" value=\"$(q)\" origvalue=\"$(q)\" />\n<button type=\"submit\">\nFind</button>\n</form>"));
		assertTrue(h.contains("<div id=\"two\" class=card>\n<div class=\"innercard\">"));

		BrowserSettings.getInstance().setIsInNightMode(true);
		h = html("<card><p>Night</p></card>");
		BrowserSettings.getInstance().setIsInNightMode(false);
		assertTrue(h, h.startsWith("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n<title>\n\n</title>"));
		assertTrue(h.contains("<link href=\"file:///android_asset/css/wml_night.css\""));
	}

	/** A card's timer goes to its ontimer target, or sends its ontimer event's go; onenterforward goes on at once. */
	@Test
	public void timersAndForwards() throws Exception {
		String h = html("<card ontimer=\"later.wml\"><timer value=\"25\"/><p>Soon</p></card>");
		assertTrue(h, h.contains("<meta http-equiv=\"Refresh\" content=\"2;URL=javascript:nsOnRefresh('later\\u002ewml')\"/>"));
		assertTrue(h.contains("<script type=\"text/javascript\">nsWMLStartTimer(25);</script>"));

		h = html("<card><onevent type=\"ontimer\"><go href=\"next.wml\"/></onevent><timer value=\"30\"/><p>Wait</p></card>");
		assertTrue(h, h.contains("<form action=\"next.wml\" origaction=\"next.wml\" id=\"timer_0\" onsubmit=\"return nsWMLcheckForm(this);\">"));
		assertTrue(h.contains("nsWMLRegisterTimer('go' ,'timer_0');"));
		assertTrue(h.contains("nsWMLStartTimer(30);"));

		h = html("<card onenterforward=\"#b\"><p>A</p></card><card id=\"b\"><onevent type=\"onenterforward\"><go href=\"http://x.example/\"/></onevent><p>B</p></card>");
		assertTrue(h, h.contains("<meta http-equiv=\"Refresh\" content=\"0;URL=javascript:nsOnRefresh('http\\u003a\\u002f\\u002fx\\u002eexample\\u002f')\"/>"));
		assertEquals(1, h.split("http-equiv").length - 1);
	}

	/** A deck in another encoding than UTF-8 keeps its text. */
	@Test
	public void gb2312Deck() throws Exception {
		String deck = "<?xml version=\"1.0\" encoding=\"gb2312\"?><wml><card title=\"新闻\"><p>你好</p></card></wml>";
		String h = html(deck.getBytes("GB2312"), null);
		assertTrue(h, h.contains("<h1>新闻</h1>") && h.contains("你好</div>"));
		assertTrue(html(deck.replace(" encoding=\"gb2312\"", "").getBytes("GB2312"), "GB2312").contains("你好</div>"));
	}

	/** A go inside a do is sent as the card's form; ivalue counts options from one; an anchor that goes back keeps its text. */
	@Test
	public void doFormsSelectsAndPrev() throws Exception {
		String h = html("<card><p><select name=\"s\" ivalue=\"1\"><option value=\"a\">A</option><option value=\"b\">B</option></select>"
				+ "<do type=\"accept\" label=\"Send\"><go href=\"find.wml\" method=\"post\"><postfield name=\"s\" value=\"$(s)\"/></go></do>"
				+ "<anchor>Back<prev/></anchor> After</p></card>");
		assertTrue(h, h.contains("<option value=\"a\" selected=\"selected\">\nA</option>\n<option value=\"b\">"));
		assertTrue(h.contains("<form action=\"find.wml\" origaction=\"find.wml\" onsubmit=\"return nsWMLcheckForm(this);\" method=\"post\">\n"
				+ "<input type=\"hidden\" name=\"s\" value=\"$(s)\" origvalue=\"$(s)\" />\n</form>"));
		assertTrue(h.contains("Back After</div>"));
	}
}
