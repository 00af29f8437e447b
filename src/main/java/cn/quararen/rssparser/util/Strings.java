/*
 * Helpers for strings, arrays and streams. isNullOrEmpty is the null-or-empty test used across the
 * parser. join and contains work on string arrays, and hashCodeIgnoreCase hashes without regard to
 * case. The stream helpers drain an InputStream into memory through a 512-byte buffer and return
 * either UTF-8 text or raw bytes. extractParamValueMap turns key=value command-line arguments into
 * a map.
 */
package cn.quararen.rssparser.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Strings
{

	private static final String LOG_TAG = "util/Strings";

	public static final boolean isNullOrEmpty(String text)
	{
		return text == null || text.length() == 0;
	}

	/**
	 * A hash code that agrees with equalsIgnoreCase: strings that differ only in case hash alike.
	 */
	public static int hashCodeIgnoreCase(String s)
	{
		int h = 0;
		for (int i = 0; i < s.length(); i++)
		{
			// Folding each char through upper then lower case makes case variants hash alike, e.g.
			// "ABC" and "abc" both give 96354. A null argument throws NullPointerException.
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}

	public static String join(String[] s, String delimiter)
	{
		// Null or empty input gives "". The delimiter is added only once the builder is non-empty,
		// so join({"", "b"}, ",") gives "b". A null element is appended as "null".
		if (s == null || s.length == 0)
		{
			return "";
		}

		StringBuilder builder = new StringBuilder();
		for (String dat : s)
		{
			if (builder.length() != 0)
			{
				builder.append(delimiter);
			}
			builder.append(dat);
		}

		return builder.toString();
	}

	public static boolean contains(String[] s, String toFind, boolean ignoreCase)
	{
		if (s == null || s.length == 0)
		{
			return false;
		}

		// Each element is the receiver of the comparison, so a null element throws
		// NullPointerException. A null toFind simply never matches.
		for (String dat : s)
		{
			if (ignoreCase)
			{
				if (dat.equalsIgnoreCase(toFind))
				{
					return true;
				}
			}
			else
			{
				if (dat.equals(toFind))
				{
					return true;
				}
			}
		}

		return false;
	}

	public static String convertStreamToString(InputStream is) throws IOException
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The input stream is not closed here; callers close it, as downloadXml does.
		copyStream(is, baos);

		// Decodes as UTF-8, the platform default on Android.
		String ret = baos.toString("UTF-8");
		baos.close();

		return ret;
	}

	public static byte[] convertStreamToBytes(InputStream is)
	{
		return convertStreamToByteArrayOutputStream(is).toByteArray();
	}

	private static ByteArrayOutputStream convertStreamToByteArrayOutputStream(
	        InputStream is)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			// An IOException is logged and swallowed, so convertStreamToBytes returns the bytes
			// read before the failure.
			copyStream(is, baos);
		} catch (IOException e)
		{
			Logger.LogError(LOG_TAG, "error", e);
		}

		return baos;
	}

	private static void copyStream(InputStream is, ByteArrayOutputStream baos)
	        throws IOException
	{
		byte[] buffer = new byte[512];

		int length;
		// read returns -1 only at end of stream; a zero-length read just loops again.
		while ((length = is.read(buffer)) != -1)
		{
			baos.write(buffer, 0, length);
		}
	}

	public static Map<String, String> extractParamValueMap(String[] args)
	{
		Map<String, String> ret = new HashMap<String, String>();

		for (int i = 1; i < args.length; i++)
		{
			String arg = args[i];
			int sepIndex;
			if ((sepIndex = arg.indexOf("=")) > 0
			        && sepIndex < arg.length() - 1)
			{
				ret.put(arg.substring(0, sepIndex).toLowerCase(),
				        arg.substring(sepIndex + 1));
			}
		}

		return ret;
	}
}
