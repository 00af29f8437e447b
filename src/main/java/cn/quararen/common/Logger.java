/*
 * Gives the process one ILog: a registered external logger always wins, otherwise a default
 * AndroidLogger is created on first use and reused.
 */
package cn.quararen.common;

/**
 * The Logger is for the writing log to the log system of a specific platform.
 * The log levels ({@link Logger.LogLevel}) correspond to the Android SDK ones:
 * <ul>
 * <li>Log.DEBUG - {@link Logger.LogLevel#LOG_DEBUG}</li>
 * <li>Log.ERROR - {@link Logger.LogLevel#LOG_ERROR}</li>
 * <li>Log.INFO - {@link Logger.LogLevel#LOG_INFO}</li>
 * <li>Log.VERBOSE - {@link Logger.LogLevel#LOG_VERBOSE}</li>
 * <li>Log.WARN - {@link Logger.LogLevel#LOG_WARNING}</li>
 * </ul>
 * @see Logger.LogLevel
 */
public final class Logger
{
	/**
	 * Specify the log level of a log record.
	 *
	 */
	public enum LogLevel
	{
		LOG_DEBUG,
		LOG_ERROR,
		LOG_INFO,
		LOG_VERBOSE,
		LOG_WARNING
	}
	
	/**
	 * A logger interface. 
	 */
	public static interface ILog
	{
		int Log(LogLevel logLevel, String TAG, String message);
		int Log(LogLevel logLevel, String TAG, String message, Throwable tr);
		int Log(LogLevel logLevel, String TAG, Throwable tr);
	}
	
	// -- implements the lock for synchronization.
	private static Object mLock = "lock";
	
	// 外部日志实现器
	private static ILog mExternalLogger;
	
	// Android平台下的默认日志实现器
	private static ILog mAndroidLogger;
	
	// 获取日志记录器
	public static final ILog getLogger()
	{
		// Checked on every call, so registering a logger later takes over even after the default
		// one has been created.
		if ( mExternalLogger != null )
			return mExternalLogger;
		
		if ( mAndroidLogger == null )
		{
			synchronized (mLock)
			{
				// Assigned under the lock; the null test is made only outside it.
				mAndroidLogger = new AndroidLogger();
			}
		}
		return mAndroidLogger;
	}
	
	/**
	 * 设置自定义日志实现器.
	 * 
	 * @param logger
	 *            A {@link Logger.ILog} implementer.
	 */
	public static void registerLogger(ILog logger)
	{
		// Passing null makes getLogger fall back to the default Android logger.
		mExternalLogger = logger;
	}
}
