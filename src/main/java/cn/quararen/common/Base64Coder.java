package cn.quararen.common;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 without line breaks; decode throws IllegalArgumentException on bad input.
 */
public class Base64Coder {

	public static char[] encode(byte[] in) {
		return Base64.getEncoder().encodeToString(in).toCharArray();
	}

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}

	public static String encodeString(String s) {
		return new String(encode(s.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decodeString(String s) {
		return new String(decode(s), StandardCharsets.UTF_8);
	}
}
