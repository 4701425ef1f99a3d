/*
 * Filters and prints SDK log lines. Each helper maps to an android.util.Log priority, and log
 * prints a line only while logging is enabled and the priority is at or above the level.
 */
package core;

import android.util.Log;

/**
 * The SDK's log: lines at or above the level (an android.util.Log priority) go to logcat while logging is on.
 */
public final class Logger {
    private static volatile boolean enabled = true;
    /**
     * Defaults to WARN. With DEBUG 3, INFO 4, WARN 5 and ERROR 6, debug and info lines are dropped
     * until setLogLevel lowers the level.
     */
    private static volatile int level = Log.WARN;

    private Logger() {
    }

    public static void enableLogging() {
        enabled = true;
    }

    public static void disableLogging() {
        enabled = false;
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void debug(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    public static void info(String tag, String msg) {
        log(Log.INFO, tag, msg);
    }

    public static void warn(String tag, String msg) {
        log(Log.WARN, tag, msg);
    }

    public static void error(String tag, String msg) {
        log(Log.ERROR, tag, msg);
    }

    private static void log(int priority, String tag, String msg) {
        if (enabled && priority >= level) {
            Log.println(priority, tag, msg);
        }
    }
}
