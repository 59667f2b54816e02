/*
 * A static log front end. Each level method goes through log, which drops the line when no
 * appender is set or the level is above the threshold. Otherwise it adds any stack trace and
 * passes the text to the appender. initLog sets the appender and the threshold, and lockLogLevel
 * caps the threshold so that later initLog calls cannot raise it.
 */
package com.nornevik.lib.log;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The engine's log: levels 0 error, 1 info, 2 debug, 3 trace, written to the appender given to initLog. */
public class Log {
    public static final int ERROR = 0;
    public static final int INFO = 1;
    public static final int DEBUG = 2;
    public static final int TRACE = 3;

    /** Where log lines go. */
    public interface Appender {
        void write(int level, String tag, String message);
    }

    private static Appender sAppender;
    /**
     * This default has no effect until initLog runs, because with no appender nothing is written
     * at all.
     */
    private static int sLevel = ERROR;
    /**
     * TRACE is the highest level, so until lockLogLevel is called there is no cap.
     */
    private static int sLockedLevel = TRACE;

    public static synchronized void initLog(Appender appender, int level) {
        sAppender = appender;
        // Example: after lockLogLevel(INFO), initLog(appender, TRACE) stores 1, so debug and trace
        // lines are dropped.
        sLevel = Math.min(level, sLockedLevel);
    }

    /** No later level may go above this one. */
    public static synchronized void lockLogLevel(int level) {
        sLockedLevel = level;
        sLevel = Math.min(sLevel, level);
    }

    public static boolean isLoggable(int level) {
        return sAppender != null && level <= sLevel;
    }

    private static void log(int level, String tag, String message, Throwable t) {
        // The appender is read once into a local, so the null check and the write both use the
        // same appender even if initLog replaces it in between.
        Appender appender = sAppender;
        if (appender == null || level > sLevel) {
            return;
        }
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            message = message + "\n" + sw;
        }
        appender.write(level, tag, message);
    }

    public static void error(String message) {
        log(ERROR, null, message, null);
    }

    public static void error(String tag, String message) {
        log(ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable t) {
        log(ERROR, tag, message, t);
    }

    public static void info(String message) {
        log(INFO, null, message, null);
    }

    public static void info(String tag, String message) {
        log(INFO, tag, message, null);
    }

    public static void debug(String message) {
        log(DEBUG, null, message, null);
    }

    public static void debug(String tag, String message) {
        log(DEBUG, tag, message, null);
    }

    public static void trace(String tag, String message) {
        log(TRACE, tag, message, null);
    }

    /** Logs where it is called from. */
    public static void stackTrace(String tag) {
        // The Throwable is created here, so the printed trace starts at this method and then lists
        // its callers; it logs at DEBUG.
        log(DEBUG, tag, "stack trace", new Throwable());
    }
}
