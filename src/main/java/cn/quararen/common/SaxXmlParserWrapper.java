/*
 * Runs a SAX parse of a stream or input source into the caller's DefaultHandler, building a new
 * namespace-aware parser for every call.
 */
package cn.quararen.common;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Namespace-aware SAX parsing; every failure comes as a ConfigParserException.
 */
public class SaxXmlParserWrapper {

	public static class ConfigParserException extends SAXException {
		private static final long serialVersionUID = 1L;

		public ConfigParserException(Exception e) {
			super(e);
		}
	}

	public static void parse(InputStream input, DefaultHandler handler) throws ConfigParserException {
		// The stream is wrapped without an encoding, so the parser detects the encoding from the
		// bytes.
		parse(new InputSource(input), handler);
	}

	public static void parse(InputSource input, DefaultHandler handler) throws ConfigParserException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// Like Android's parser, never fetch an external DTD.
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.newSAXParser().parse(input, handler);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Setup, parse and read failures all leave as this one type, including a SAXException
			// thrown by the handler itself; the first cause is available through getException.
			throw new ConfigParserException(e);
		}
	}
}
