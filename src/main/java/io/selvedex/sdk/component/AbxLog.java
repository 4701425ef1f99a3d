package io.selvedex.sdk.component;

import android.util.Log;

/**
 * The SDK's log. The boolean of each call is passed by the callers to mark lines of the SDK's own
 * trace; every line goes to the Android log under one tag.
 */
public final class AbxLog {
    /**
     * Every line is logged under this one tag, whatever the caller.
     */
    public static final String TAG = "SelveDex";

    private AbxLog() {
    }

    public static void d(String msg, boolean trace) {
        // String.valueOf turns a null message into the text "null" before it reaches the Android
        // log.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg, boolean trace) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void v(String msg, boolean trace) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void w(String msg, boolean trace) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void w(Throwable t, boolean trace) {
        // The throwable's text is the message and its stack trace follows it.
        Log.w(TAG, String.valueOf(t), t);
    }

    public static void w(String msg, Throwable t, boolean trace) {
        Log.w(TAG, msg, t);
    }

    public static void e(String msg, boolean trace) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable t, boolean trace) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void e(String msg, Throwable t, boolean trace) {
        Log.e(TAG, msg, t);
    }
}
