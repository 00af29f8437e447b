/*
 * Encodes bytes or UTF-8 strings to Base64 and back through android.util.Base64. For example,
 * encodeString("hi") gives "aGk=". Decoding with DEFAULT also accepts input that holds line
 * breaks.
 */
package cn.quararen.common;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

/**
 * Base64 without line breaks; decode skips characters outside the alphabet and throws
 * IllegalArgumentException on bad padding.
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.encodeToString(in, Base64.NO_WRAP).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}

	public static String encodeString(String s) {
		try {
			return new String(encode(s.getBytes("UTF-8")));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
	}

	public static String decodeString(String s) {
		try {
			return new String(decode(s), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
