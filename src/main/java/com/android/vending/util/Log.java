/*
 * Sends messages to android.util.Log under one fixed tag, with each message prefixed by
 * buildMessage with the thread id and the calling class and method. The d, v and event methods log
 * only when the LOGD or LOGV flags allow it, while e, i and w always log.
 */
package com.android.vending.util;

import android.os.SystemClock;

/**
 * Log utility.  Always makes the tag "vending"
 *
 */
public class Log {
    protected static final String TAG = "vending";
    /**
     * Read once when the class loads, so later changes to the tag's log level are not seen.
     */
    protected static final boolean LOGV = android.util.Log.isLoggable(TAG, android.util.Log.VERBOSE);
    /**
     * Verbose implies debug, so LOGV true makes LOGD true.
     */
    protected static final boolean LOGD = LOGV || android.util.Log.isLoggable(TAG, android.util.Log.DEBUG);

    protected static String buildMessage(String msg) {
        // Frame 0 is buildMessage and frame 1 the Log method, so frame 2 is whoever called that
        // Log method directly.
        StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[2];
        String callerClassName = caller.getClassName();
        // "com.example.Foo" becomes "Foo"; with no dot, lastIndexOf gives -1 and the whole name is
        // kept.
        String simpleCallerClassName =
            callerClassName.substring(callerClassName.lastIndexOf('.') + 1);
        String tid = "[" + Thread.currentThread().getId() + "]";

        // For example "[12] Foo.bar(): message".
        return tid + " " + simpleCallerClassName + "." + caller.getMethodName() + "(): " + msg;
    }

    public static void d(String string, Object... args) {
        if (LOGD) {
            // The text is always passed through String.format, so a literal "%" in it is read as a
            // format specifier.
            android.util.Log.d(TAG, buildMessage(String.format(string, args)));
        }
    }

    public static void d(Throwable tr, String string, Object... args) {
        if (LOGD) {
            android.util.Log.d(TAG, buildMessage(String.format(string, args)), tr);
        }
    }

    public static void e(String error) {
        android.util.Log.e(TAG, buildMessage(error));
    }

    public static void e(String error, Throwable tr) {
        android.util.Log.e(TAG, buildMessage(error), tr);
    }

    public static void event(String eventName, Object... args){
        if (LOGV) {
            final String formattedMessage = String.format(eventName, args);
            // Adds the milliseconds since boot, giving for example "EVENT x: [5000ms]"; the
            // message goes through d, which LOGV already allows.
            d("EVENT %s: [%dms]", formattedMessage, SystemClock.elapsedRealtime());
        }
    }

    public static void i(String info) {
        android.util.Log.i(TAG, buildMessage(info));
    }

    public static void i(String info, Throwable tr) {
        android.util.Log.i(TAG, buildMessage(info), tr);
    }

    public static void v(String string, Object... args) {
        if (LOGV) {
            android.util.Log.v(TAG, buildMessage(String.format(string, args)));
        }
    }

    public static void w(String warning) {
        android.util.Log.w(TAG, buildMessage(warning));
    }

    public static void w(String warning, Throwable tr) {
        android.util.Log.w(TAG, buildMessage(warning), tr);
    }

    public static void w(Throwable tr) {
        // Only the thread and caller prefix is logged, followed by the throwable.
        android.util.Log.w(TAG, buildMessage(""), tr);
    }
}
