/*
 * Each static method passes the tag and message unchanged to one android.util.Log level. log and
 * debug both write at debug level, and error with a throwable and exception make the same call.
 */
package logging;

import android.util.Log;

/**
 * Static tagged logging for the vendor SDK code (scheduler, oidc, rpc, cross-app sso), written to
 * android.util.Log.
 */
public class Logger {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }

    public static void exception(String tag, String message, Throwable t) {
        Log.e(tag, message, t);
    }
}
