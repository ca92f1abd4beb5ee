package app.logging;

import android.util.Log;

import java.util.logging.Level;

/**
 * Logging of the vault library: each entry names the class and the method it comes from. Off
 * until setLoggingEnabled(true), except entries logged with force set.
 */
public class LoggingController {

    private static volatile boolean loggingEnabled = false;

    public static void setLoggingEnabled(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void log(Level level, String className, String method, String message) {
        if (loggingEnabled) {
            write(level, className, method + ": " + message);
        }
    }

    public static void logError(Level level, String className, String method, String message, boolean force) {
        if (loggingEnabled || force) {
            write(level, className, method + ": " + message);
        }
    }

    /**
     * Like logError, with the header "[class.method]" before the message.
     */
    public static void logWithHeader(Level level, String className, String method, String message, boolean force) {
        if (loggingEnabled || force) {
            write(level, className, "[" + className + "." + method + "] " + message);
        }
    }

    private static void write(Level level, String tag, String message) {
        if (level.intValue() >= Level.SEVERE.intValue()) {
            Log.e(tag, message);
        } else if (level.intValue() >= Level.WARNING.intValue()) {
            Log.w(tag, message);
        } else {
            Log.i(tag, message);
        }
    }
}
