/*
 * Adapts the Logger.ILog interface to android.util.Log, mapping each of the five LogLevel cases to
 * the matching Log method and returning its result. Each overload throws IllegalArgumentException
 * for any level outside those cases.
 */
package cn.quararen.common;

import android.util.Log;

/**
 * General logger provided by Android.
 *
 */
public class AndroidLogger implements Logger.ILog {

    /**
     * Passes tr through, so the stack trace is logged along with the message. A null level throws
     * NullPointerException from the switch.
     */
    @Override
    public int Log(Logger.LogLevel level, String tag, String msg, Throwable tr) {
        switch (level) {
        case LOG_DEBUG:
            return Log.d(tag, msg, tr);
        case LOG_VERBOSE:
            return Log.v(tag, msg, tr);
        case LOG_INFO:
            return Log.i(tag, msg, tr);
        case LOG_WARNING:
            return Log.w(tag, msg, tr);
        case LOG_ERROR:
            return Log.e(tag, msg, tr);
        }
        
        // Reached only when the level matches none of the five cases above.
        throw new IllegalArgumentException("level");
    }

    /**
     * Without a message, most levels log only tr.toString(), so the stack trace
     * is lost; only warnings pass the Throwable itself.
     */
    @Override
    public int Log(Logger.LogLevel level, String tag, Throwable tr) {
        switch (level) {
        case LOG_DEBUG:
            // Calling toString requires tr to be non-null in these branches.
            return Log.d(tag, tr.toString());
        case LOG_VERBOSE:
            return Log.v(tag, tr.toString());
        case LOG_INFO:
            return Log.i(tag, tr.toString());
        case LOG_WARNING:
            return Log.w(tag, tr);
        case LOG_ERROR:
            return Log.e(tag, tr.toString());
        }
        
        throw new IllegalArgumentException("level");
    }

    /**
     * Plain message form with the same level mapping and no throwable.
     */
    @Override
    public int Log(Logger.LogLevel level, String tag, String msg) {
        switch (level) {
        case LOG_DEBUG:
            return Log.d(tag, msg);
        case LOG_VERBOSE:
            return Log.v(tag, msg);
        case LOG_INFO:
            return Log.i(tag, msg);
        case LOG_WARNING:
            return Log.w(tag, msg);
        case LOG_ERROR:
            return Log.e(tag, msg);
        }
        
        throw new IllegalArgumentException("level");
    }
}
