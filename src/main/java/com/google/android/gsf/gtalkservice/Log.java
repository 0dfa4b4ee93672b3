/*
 * Wraps android.util.Log so that every message, at any level, is also kept in an in-memory list of
 * the most recent records, which dump prints with time, process id and thread id. All the level
 * helpers go through println, which decides what reaches the system log and then appends to the
 * shared list under its lock.
 */
package com.google.android.gsf.gtalkservice;

import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.LinkedList;

public class Log {

    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    /**
     * println drops one record per add once the size passes this, so the list never holds more
     * than 500 records.
     */
    private static final int MAX_LOG_COUNT = 500;

    /**
     * Shared by all threads; println and dump both synchronize on the list itself.
     */
    private static final LinkedList<LogRecord> sLogList = new LinkedList<LogRecord>();

    private static class LogRecord {

        final int tid;
        final int level;
        final long time;
        final String tag;
        final String message;
        final String levelString;

        LogRecord(int tid, int level, long time, String tag, String message) {
            this.tid = tid;
            this.level = level;
            this.time = time;
            this.tag = tag;
            this.message = message;
            // The level constants match android.util.Log's priorities, so ASSERT falls in line
            // after ERROR; any other value prints as "?".
            switch (level) {
                case Log.VERBOSE:
                    levelString = "V";
                    break;
                case Log.DEBUG:
                    levelString = "D";
                    break;
                case Log.INFO:
                    levelString = "I";
                    break;
                case Log.WARN:
                    levelString = "W";
                    break;
                case Log.ERROR:
                    levelString = "E";
                    break;
                case android.util.Log.ASSERT:
                    levelString = "A";
                    break;
                default:
                    levelString = "?";
                    break;
            }
        }
    }

    public static void d(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        println(Log.DEBUG, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
    }

    public static void dump(PrintWriter writer) {
        // The pattern has no year. Records print oldest first, since println appends at the end,
        // and the pid is the current process for every line.
        final SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        final int pid = android.os.Process.myPid();

        synchronized (Log.sLogList) {
            for (LogRecord record : Log.sLogList) {
                writer.println(String.format("%s %5d %5d %s %s: %s", format
                        .format(record.time), pid, record.tid, record.levelString, record.tag,
                        record.message));
            }
        }
    }

    public static void e(String tag, String msg) {
        println(Log.ERROR, tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        println(Log.ERROR, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
    }

    public static void i(String tag, String msg) {
        println(Log.INFO, tag, msg);
    }

    /**
     * At DEBUG or above, the runtime switch set by LogTag.enableDebugLogs alone makes this true;
     * otherwise, and always for VERBOSE, the system's per-tag setting decides.
     */
    public static boolean isLoggable(String tag, int level) {
        boolean result = false;
        if (level >= Log.DEBUG) {
            result = LogTag.getShowDebugLogs();
        }
        if (!result) {
            result = android.util.Log.isLoggable(tag, level);
        }
        return result;
    }

    public static void println(int level, String tag, String msg) {
        // INFO, WARN, ERROR and ASSERT always reach the system log; VERBOSE and DEBUG only when
        // the tag is loggable at that level. The in-memory record below is kept either way.
        if (level >= Log.INFO || android.util.Log.isLoggable(tag, level)) {
            android.util.Log.println(level, tag, msg);
        }
        LogRecord log = new LogRecord(android.os.Process.myTid(), level, System
                .currentTimeMillis(), tag, msg);
        synchronized (Log.sLogList) {
            Log.sLogList.add(log);
            int size = Log.sLogList.size();
            // With the cap at 500, the 501st add removes the oldest record, bringing the list back
            // to 500.
            if (size > Log.MAX_LOG_COUNT) {
                Log.sLogList.removeFirst();
            }
        }
    }

    /**
     * With DEBUG on for the service tag, id 42 and name "user" give "42/user"; otherwise only
     * "42".
     */
    public static String sanitizeUsername(long id, String username) {
        if (android.util.Log.isLoggable(LogTag.TAG, android.util.Log.DEBUG)) {
            return id + "/" + username;
        } else {
            return Long.toString(id);
        }
    }

    /**
     * Returns "--" in place of the name unless DEBUG is on for the service tag.
     */
    public static String sanitizeUsername(String username) {
        if (android.util.Log.isLoggable(LogTag.TAG, android.util.Log.DEBUG)) {
            return username;
        } else {
            return "--";
        }
    }

    public static void v(String tag, String msg) {
        println(Log.VERBOSE, tag, msg);
    }

    public static void w(String tag, String msg) {
        println(Log.WARN, tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        println(Log.WARN, tag, msg + '\n' + android.util.Log.getStackTraceString(tr));
    }

    /**
     * println stores the message in the in-memory list with a "wtf" line in front;
     * android.util.Log.wtf is then called with the plain message.
     */
    public static void wtf(String tag, String msg) {
        println(android.util.Log.ASSERT, tag, "wtf\n" + msg);
        android.util.Log.wtf(tag, msg);
    }
}
