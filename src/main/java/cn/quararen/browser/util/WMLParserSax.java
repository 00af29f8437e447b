package cn.quararen.browser.util;

import android.text.TextUtils;
import android.util.Log;

import cn.quararen.common.Network;
import cn.quararen.common.SaxXmlParserWrapper;
import cn.quararen.rssparser.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class WMLParserSax implements ICancelable {
	private static String LOGTAG = "cn.quararen.browser.util.WMLParserSax";
	
	private boolean canceled;

	/**
	 * Each parse resets the cancel flag; the handler checks this object through ICancelable to
	 * stop early.
	 */
	public void parseWML(InputStream input, ByteArrayOutputStream output,
			ProgressListener progressListener, String contentEncoding)
			throws ParserConfigurationException, SAXException, IOException {
		canceled = false;

		InputStream newInput = processEncoding(input, contentEncoding);

		WMLParserHandler handler = new WMLParserHandler(output, progressListener, this);
		SaxXmlParserWrapper.parse(newInput, handler);
	}
	
	/**
	 * Decode the content with the charset declared in the XML, falling back to
	 * the given charset and then to UTF-8, and return the trimmed content as a
	 * new input stream in the default charset.
	 * 
	 * @param input
	 *            -- the original input stream
	 * @param contentEncodingFromHttpHeader
	 *            -- the fallback character encoding
	 * @return -- the re-encoded input stream, or the original stream if reading fails
	 */
	public static InputStream processEncoding(InputStream input, String contentEncodingFromHttpHeader) {
		InputStream newinput;
		try {
			// The whole stream is buffered in memory so the charset can be read first and the
			// bytes decoded afterwards.
			byte[] data = Strings.convertStreamToBytes(input);
	
			String encoding = Network.getCharsetFromXmlStream(new ByteArrayInputStream(data));
			if (TextUtils.isEmpty(encoding)) {
				// use the given charset if we can not find the charset in the content.
				encoding = TextUtils.isEmpty(contentEncodingFromHttpHeader) ? "UTF-8" : contentEncodingFromHttpHeader;
			}
	
			// The declared encoding is dropped, as the text is no longer in it.
			String contentWithNoEncoding = new String(data, encoding).replaceFirst(
					"^\\s*(<\\?xml[^>]*?)\\s+encoding\\s*=\\s*[\"'][^\"']*[\"']", "$1");
			// getBytes() uses the platform default charset, and trim removes leading whitespace
			// that would come before the XML declaration.
			newinput = new ByteArrayInputStream(contentWithNoEncoding.trim().getBytes());
		} catch (IOException e) {
			Log.e(LOGTAG, e.toString());
			
			// Falls back to the original stream, which may already be partly consumed.
			newinput = input;
		}
		
		return newinput;
	}

	public interface ProgressListener {
		public void onProgress(int percentage);
	}

	public void cancelParsing() {
		this.canceled = true;
	}

	@Override
	public boolean isCanceled() {
		return this.canceled;
	}
}
