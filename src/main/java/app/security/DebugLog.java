/*
 * Static logging entry points that take a tag and a message, plus a Throwable for errors; debug
 * and verbose first ask Android's Log.isLoggable whether their fixed tag is enabled at their
 * level.
 */
package app.security;

import android.util.Log;

public class DebugLog {

    public static void debug(String tag, String message) {
        if(Log.isLoggable("SymantecLogDebug", Log.DEBUG)) {
        }
    }

    public static void info(String tag, String message) {
    }

    public static void error(String tag, String message, Throwable throwable) {
    }

    public static void verbose(String tag, String message) {
        if(Log.isLoggable("SymantecLogVerbose", Log.VERBOSE)) {
        }
    }
}
