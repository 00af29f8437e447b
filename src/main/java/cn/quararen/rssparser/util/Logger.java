/*
 * Minimal console logger. Each call prints one line of level label with thread id, epoch
 * milliseconds, tag and message. Error entries go to standard error and all other levels to
 * standard output, with no level filtering.
 */
package cn.quararen.rssparser.util;

import java.util.Date;

public final class Logger
{

	/**
	 * The fields are label plus thread id, time in milliseconds, tag and message. So LogInfo("t",
	 * "hi") prints "[INFO    TH<id> @ <millis> t]: hi" followed by a newline.
	 */
	private static final String MsgFormat = "[%s%s @ %d %s]: %s\n";

	public static void LogDebug(String tag, String msg)
	{
		System.out.printf(MsgFormat, "DEBUG   TH",
		        Thread.currentThread().getId(), new Date().getTime(), tag, msg);
	}

	public static void LogError(String tag, String msg)
	{
		System.err.printf(MsgFormat, "ERROR   TH",
		        Thread.currentThread().getId(), new Date().getTime(), tag, msg);
	}

	public static void LogError(String tag, String msg, Throwable e)
	{
		// Appends ":" and the throwable's toString, with no stack trace.
		System.err.printf(MsgFormat, "ERROR   TH",
		        Thread.currentThread().getId(), new Date().getTime(), tag, msg + ":"
		                + e.toString());
	}

	public static void LogInfo(String tag, String msg)
	{
		System.out.printf(MsgFormat, "INFO    TH",
		        Thread.currentThread().getId(), new Date().getTime(), tag, msg);
	}

	public static void LogVerbose(String tag, String msg)
	{
		System.out.printf(MsgFormat, "VERBOSE TH",
		        Thread.currentThread().getId(), new Date().getTime(), tag, msg);
	}

	public static void LogWarning(String tag, String msg)
	{
		System.out.printf(MsgFormat, "WARNING TH",
		        Thread.currentThread().getId(), new Date().getTime(), tag, msg);
	}
}
