/*
 * Holds compile-time debug switches and logging helpers. One helper logs a message prefixed with
 * the current epoch-millisecond time. The others pass an exception to ExceptionHandler
 * asynchronously unless the channel is Debug.
 */
package cn.quararen.browser;

import android.util.Log;

import cn.quararen.browser.util.QuaraRenVersionChecker;
import cn.quararen.common.ExceptionHandler;

import java.util.Date;

public final class LogSettings {
	public static final boolean NetworkDebuggingLogOn = false;
 
	public static final boolean ReportStatForDebugChannelUser = false;
	
	public static final void LogDebugInfoWithDate(String tag, String info) {
		Date now = new Date();
		// For example, info "x" at epoch millis 1000 is logged as "[1000] x".
		Log.d(tag, String.format("[%s] %s", now.getTime(), info));
	}
	
	public static final void reportExceptionAsync(Exception e) {
		// Debug-channel builds never send anything; both overloads pass the same constant 1, and
		// this one passes no message.
		if (QuaraRenVersionChecker.ChannelType.Debug != QuaraRenVersionChecker.getChannelType() ) {
			ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, null);
		}
	}
	
	public static final void reportExceptionAsync(Exception e, String msg) {
		if (QuaraRenVersionChecker.ChannelType.Debug != QuaraRenVersionChecker.getChannelType() ) {
			ExceptionHandler.sendMessageAsync(Thread.currentThread(), e, 1, msg);
		}
	}
}
