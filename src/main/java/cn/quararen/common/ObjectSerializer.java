/*
 * Turns a Serializable object into printable text and back: serialize writes it with Java
 * serialization into memory and Base64-encodes the bytes, and deserialize decodes the text and
 * reads the object again.
 */
package cn.quararen.common;

import cn.quararen.rssparser.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Java serialization to and from a Base64 string, e.g. for SharedPreferences.
 */
public class ObjectSerializer {

	public static String serialize(Serializable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		// Closing flushes the object stream's buffered data into the byte array, so reading the
		// array before this could miss the tail.
		out.close();
		return String.valueOf(Base64Coder.encode(bytes.toByteArray()));
	}

	/**
	 * Null or empty text gives null.
	 */
	public static Object deserialize(String str) throws IOException, ClassNotFoundException {
		if (Strings.isNullOrEmpty(str)) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64Coder.decode(str)));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
