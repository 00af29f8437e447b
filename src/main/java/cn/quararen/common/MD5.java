/*
 * Hashes a string's UTF-8 bytes with MD5 and returns the digest as fixed-width hex.
 */
package cn.quararen.common;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * The MD5 of the UTF-8 text as 32 lower-case hex digits.
	 */
	public static String MD5_32(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			// Signum 1 reads the digest as positive, and %032x puts back the leading zeros that
			// BigInteger drops.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
