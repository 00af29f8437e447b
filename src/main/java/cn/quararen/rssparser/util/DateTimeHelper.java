package cn.quararen.rssparser.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.SAXException;

public class DateTimeHelper
{
	/**
	 * 86400000 ms per day; these constants do not overflow int since 24 * 3600 * 1000 fits.
	 */
	public static final long sDayInMilliseconds = 24 * 3600 * 1000;
	public static final long sDayInMinutes = 24 * 60;
	public static final long sHourInMilliseconds = 3600 * 1000;
	public static final long sHourInMinutes = 60;
	public static final long sMinuteInMilliseconds = 60 * 1000;

	/**
	 * All date arithmetic below is done on raw epoch milliseconds and does not take this zone into
	 * account.
	 */
	public static final TimeZone sBeijingTimeZone = TimeZone.getTimeZone("Asia/Shanghai");

	private static final SimpleDateFormat[] RFC822_DATE_FORMAT = {
	        // 日期格式如类似 Wed, 03 Nov 2010 20:12:23 +0800
	        // E: day in week 星期
	        // d: day in month 第几天，不足两位补零
	        // m: minute in hour 分钟
	        // s: second in minute 秒
	        // S: millisecond 毫秒
	        // z: time zone text e.g., Pacific Standard Time; PST
	        // Z: time zone, time sign with two-digit hour time zone offset and four-digit time zone offset e.g., -0800; -08:00
	        // w: week in year 一年的第几周 number
	        // W: week in month
	        // D: day in year 一年的第几天 number
	        // F: day of week in month
	        // M: month in year number
	        // k: hour in day (1-24)
	        // K: hour in am/pm (0-11)
	        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US),
	        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.US),
	        new SimpleDateFormat("yyyy-MM-dd", Locale.US),
	        new SimpleDateFormat(", dd MMM yyyy HH:mm:ss Z", Locale.US),
	};

	private static final SimpleDateFormat[] ISO8601_DATE_FORMATS = {
	        // 2014-02-13T16:48:11+08:00
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz"),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ"),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"),
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ"),
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"),
	};

	/**
	 * @return utc time, in milliseconds
	 */
	public static final long getCurrentTimestamp()
	{
		// getTimeInMillis is zone-independent, so this equals System.currentTimeMillis.
		return Calendar.getInstance(sBeijingTimeZone).getTimeInMillis();
	}

	public static final long getTodayStartTimestamp()
	{
		long timestamp = getCurrentTimestamp();
		return getTodayStartTimestamp(timestamp);
	}

	public static final long getTodayStartTimestamp(long timestamp)
	{
		// Truncates to UTC midnight, not Beijing midnight: 2010-11-03 20:12:23 +0800 is 12:12:23
		// UTC and maps to 00:00 UTC, which is 08:00 Beijing.
		return timestamp - timestamp % sDayInMilliseconds;
	}

	public static final long getTomorrowStartTimestamp(long timestamp)
	{
		return timestamp - timestamp % sDayInMilliseconds + sDayInMilliseconds;
	}

	public static final long getElapsedMinutesFromToday()
	{
		long timestamp = getCurrentTimestamp();
		return getElapsedMinutesFromToday(timestamp);
	}

	public static final long getElapsedMinutesFromToday(long timestamp)
	{
		return (timestamp - getTodayStartTimestamp(timestamp)) / sMinuteInMilliseconds;
	}

	public static final long getElapsedMinutesFromHour()
	{
		long timestamp = getCurrentTimestamp();
		return getElapsedMinutesFromHour(timestamp);
	}

	public static final long getElapsedMinutesFromHour(long timestamp)
	{
		// Elapsed minutes since midnight modulo 60 is the minute of the hour; for 12:12 UTC this
		// gives 12.
		return getElapsedMinutesFromToday(timestamp) % 60;
	}

	/**
	 * Returns -1 for null or empty input; throws when no pattern matches.
	 */
	public static long parseRssDate(String date, boolean isAtomFeed) throws SAXException
	{
		if (!Strings.isNullOrEmpty(date))
		{
			GregorianCalendar gc = new GregorianCalendar();

			// RSS dates try RFC 822 first; Atom feeds go straight to ISO 8601, which RSS input
			// also falls back to.
			if (!isAtomFeed)
			{
				for (SimpleDateFormat format : RFC822_DATE_FORMAT)
				{
					try
					{
						// SimpleDateFormat is not thread-safe, so each shared instance is locked
						// during parse.
						synchronized (format)
						{
							gc.setTime(format.parse(date));
						}
						// Setting the zone after setTime does not change the stored instant, so
						// the returned value is the parsed instant.
						gc.setTimeZone(DateTimeHelper.sBeijingTimeZone);
						return gc.getTimeInMillis();
					} catch (ParseException e)
					{
					}
				}
			}

			for (SimpleDateFormat format : ISO8601_DATE_FORMATS)
			{
				try
				{
					synchronized (format)
					{
						gc.setTime(format.parse(date));
					}
					gc.setTimeZone(DateTimeHelper.sBeijingTimeZone);
					return gc.getTimeInMillis();
				} catch (ParseException e)
				{
				}
			}

			throw new SAXException("Invalid date format: " + date);
		}

		return -1;
	}

	/**
	 * Parses a yyyy-MM-dd date as Beijing midnight.
	 */
	public static long parseDate(String date) throws SAXException
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(sBeijingTimeZone);
		try
		{
			return format.parse(date).getTime();
		} catch (ParseException e)
		{
			throw new SAXException("Invalid date format: " + date);
		}
	}

	public static String toRssDate(long timestamp)
	{
		// Uses the zone-offset pattern in the JVM default zone.
		synchronized (RFC822_DATE_FORMAT[0])
		{
			return RFC822_DATE_FORMAT[0].format(new Date(timestamp)).toString();
		}
	}
}
