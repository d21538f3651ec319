/*
 * Filters calls to android.util.Log by one global threshold. Each method compares the shared level
 * with its own Log priority, and the Log constants rise from VERBOSE to ERROR.
 */
package obverix.imaging;

import android.util.Log;

/**
 * Level-gated logging over {@link Log}: a message is written when its level is at least
 * {@link #level}.
 */
public class Logger {
    /**
     * Any caller can change this, and it is read on every call. With the default WARN only warn
     * and error messages pass, and a value above Log.ERROR drops everything.
     */
    public static int level = Log.WARN;

    public static void verbose(String tag, String msg) {
        if (level <= Log.VERBOSE) Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        if (level <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable t) {
        if (level <= Log.DEBUG) Log.d(tag, msg, t);
    }

    public static void info(String tag, String msg) {
        if (level <= Log.INFO) Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable t) {
        if (level <= Log.INFO) Log.i(tag, msg, t);
    }

    public static void warn(String tag, String msg) {
        if (level <= Log.WARN) Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable t) {
        if (level <= Log.WARN) Log.w(tag, msg, t);
    }

    public static void error(String tag, String msg) {
        if (level <= Log.ERROR) Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        if (level <= Log.ERROR) Log.e(tag, msg, t);
    }
}
