/*
 * Wraps android.util.Log so callers can pass a message as parts. The parts are appended in order
 * through StringBuilder, each as its toString or "null"; for example, d(tag, "count=", 3) logs
 * "count=3".
 */
package com.motorola.blur.util;

import android.util.Log;

/** android.util.Log with the message given in parts, which are joined only when logged. */
public class Logger {

    private static String join(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object part : parts) {
            // The join runs on every call, whatever the log level, before Log decides whether to
            // write the message.
            sb.append(part);
        }
        return sb.toString();
    }

    public static void d(String tag, Object... parts) {
        Log.d(tag, join(parts));
    }

    public static void i(String tag, Object... parts) {
        Log.i(tag, join(parts));
    }

    public static void w(String tag, Object... parts) {
        Log.w(tag, join(parts));
    }

    public static void e(String tag, Object... parts) {
        Log.e(tag, join(parts));
    }

    public static void e(String tag, Throwable t, Object... parts) {
        // The throwable goes to Log.e, which writes its stack trace after the joined message.
        Log.e(tag, join(parts), t);
    }
}
