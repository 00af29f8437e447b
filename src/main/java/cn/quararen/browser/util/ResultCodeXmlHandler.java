/*
 * Collects a result code and description from an XML reply whose outer element is root for success
 * or error for failure. The code and desc can come as attributes on that element, read when it
 * opens, or as child code and desc elements, read when they close, so a child element overrides an
 * attribute. mElementValue buffers the text of the current element and is cleared at each start
 * tag and each end tag. Callers should check isSupportedFormat after parsing before trusting
 * getCode or getDesc.
 */
package cn.quararen.browser.util;

import android.text.TextUtils;
import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResultCodeXmlHandler extends DefaultHandler {

	private static String LOG_TAG = "util/ResultCodeXmlHandler";
	
	private String mCode;
	private int mIntCode;
	private String mDesc;
	private boolean mIsSuccess = false;
	private boolean mIsError = false;

	private String mElementValue;

	public boolean isSupportedFormat() {
		return (mIsError || mIsSuccess) && !TextUtils.isEmpty(mCode);
	}
	
	public boolean isSuccessResult() {
		return mIsSuccess;
	}

	public boolean isErrorResult() {
		return mIsError;
	}

	/**
	 * Stays 0 when no code was parsed.
	 */
	public int getCode() {
		return mIntCode;
	}
	
	public String getDesc() {
		return mDesc;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may split one element's text over several calls, so the chunks are joined.
		String chunk = new String(ch, start, length);
		mElementValue = (mElementValue == null) ? chunk : mElementValue + chunk;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		mElementValue = null;

		// fall back to the qualified name when no local name is reported
		if (TextUtils.isEmpty(localName)) {
			localName = qName;
		}

		// Elements without attributes are skipped here; their text is still buffered for
		// endElement.
		if (!TextUtils.isEmpty(localName) && attributes != null && attributes.getLength() != 0) {

			if (localName.equalsIgnoreCase("root") || localName.equalsIgnoreCase("error")) {
				parseCode(attributes.getValue("code"));
				mDesc = attributes.getValue("desc");
			}
			
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// fall back to the qualified name when no local name is reported
		if (TextUtils.isEmpty(localName)) {
			localName = qName;
		}

		if (!TextUtils.isEmpty(localName)) {
			if (localName.equalsIgnoreCase("error")) {
				mIsError = true;
				
			} else if (localName.equalsIgnoreCase("root")) {
				// Set on closing, so a flag only becomes true once its whole element has been
				// read; both flags end up true if both elements appear.
				mIsSuccess = true;
				
			} else if (localName.equalsIgnoreCase("code")) {
				parseCode(mElementValue);
				
			} else if (localName.equalsIgnoreCase("desc")) {
				mDesc = mElementValue;
				
			}
			
			mElementValue = null;
		}
	}
	
	/**
	 * A code that is not a valid integer, such as "12a", is logged and leaves mCode and mIntCode
	 * at their previous values, so isSupportedFormat stays false unless another code parsed.
	 */
	private void parseCode(String code) {
		if (!TextUtils.isEmpty(code)) {
			try {
				mIntCode = Integer.valueOf(code);
				mCode = code;
				
			} catch (NumberFormatException e) {
				Log.e(LOG_TAG, "ignored 'code' error", e);
			}
		}
	}
}
