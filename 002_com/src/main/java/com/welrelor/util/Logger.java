package com.welrelor.util;

/**
 * Simple Logger class, using concepts such as
 * <code>Flags</code>. Each flag represents
 * a log entry type, and is used to specify which logs to print and which
 * to ignore. Calling <code>setFlag(-1)</code> turns logging on for
 * all flags.
 *
 */
public abstract class Logger implements LogConstants {
    private static String dashLine =
    "----------------------------------------------------------------------";

    /**
     * Shared by every caller of getDefaultLogger and created lazily there. setDefaultLogger
     * replaces it for everyone.
     */
    protected static Logger defaultLogger;

    public abstract void setDateFormat(String pattern);

    public abstract void setLogging(boolean logging);

    /**
     * Turn on logging for the given flag.
     *
     * @param flag the flag to set. Must be less than <code>maxFlags</code> (set during
     * construction, or 256 by default), or -1.
     */
    public abstract void setFlag(int flag);

    /**
     * @param flag the flag to set. Must be less than <code>maxFlags</code>
     * (set during construction, or 256 by default), or -1.
     * @param header The header to use for this flag. Will be formed as:
     * <code>header</code>: <code>message</code>.
     */
    public abstract void setFlag(int flag, String header);

    /**
     * Turn off logging for the given flag.
     *
     * @param flag the flag to reset.
     */
    public abstract void resetFlag(int flag);

    /**
     * Is the given flag set?
     *
     * @return true if the flag is set, false otherwise.
     */
    public abstract boolean isFlagSet(int flag);

    /**
     * Switch the use of timestamps on or off.
     */
    public abstract void setUseTimeStamp(boolean use);

    public abstract void printDate(int flag);

    /**
     * Logs a string under the <code>ALL</code> category.
     */
    public void log(String msg) {
        // LoggerImpl prints LOG_ALL whenever logging is on, whatever flags are set.
        log(LOG_ALL, msg);
    }

    /**
     * Logs the string under a given flag.
     */
    public abstract void log(int flag, String msg);

    /**
     * Logs a string under two flags.
     */
    public void log(int flag1, int flag2, String msg) {
        // Each flag is checked and written on its own, so a message whose two flags are both set
        // appears twice.
        log(flag1, msg);
        log(flag2, msg);
    }

    /**
     * Logs a string with an exception under two flags.
     */
    public void log(int flag1, int flag2, String msg, Throwable t) {
        log(flag1, msg, t);
        log(flag2, msg, t);
    }

    /**
     * Logs a string under three flags.
     */
    public void log(int flag1, int flag2, int flag3, String msg) {
        log(flag1, msg);
        log(flag2, msg);
        log(flag3, msg);
    }

    /**
     * Logs a string with an exception under three flags.
     */
    public void log(int flag1, int flag2, int flag3, String msg, Throwable t) {
        log(flag1, msg, t);
        log(flag2, msg, t);
        log(flag3, msg, t);
    }

    /**
     * Logs the given exception under the <code>ALL</code>
     * category.
     */
    public void log(Throwable t) {
        log(LOG_ALL, t);
    }

    /**
     * Logs the given exception under the specified flag.
     */
    public abstract void log(int flag, Throwable t);

    /**
     * Logs the given string and the given exception under the
     * specified flag.
     */
    public abstract void log(int flag, String msg, Throwable t);

    /**
     * Logs the given exception under two flags.
     */
    public void log(int flag1, int flag2, Throwable t) {
        log(flag1, t);
        log(flag2, t);
    }

    /**
     * Logs the given exception under three flags.
     */
    public void log(int flag1, int flag2, int flag3, Throwable t) {
        log(flag1, t);
        log(flag2, t);
        log(flag3, t);
    }

    /**
     * Releases the logger's output; does nothing by default.
     */
    public void close() {
    }

    public abstract void printSeparator(int flag);

    /**
     * Lazily creates a LoggerImpl that writes to System.out with every flag on.
     */
    public static Logger getDefaultLogger() {
        if (defaultLogger == null) {
            LoggerImpl dl = new LoggerImpl();
            dl.setLogging(true);
            dl.setWriter(System.out);
            // This sets each flag from 0 to 255 one by one, leaving every header null.
            dl.setFlag(LOG_ALL);
            defaultLogger = dl;
        }
	return defaultLogger;
    }

    public static void setDefaultLogger(Logger defLogger) {
	defaultLogger = defLogger;
    }

    /**
     * Read by LoggerImpl on every call. When false, only a one-line message is written, except
     * under LOG_INTERNAL_ERROR, which always gets the full trace.
     */
    public static boolean FLAG_LOG_STACK_TRACES = true;

    /**
     * Static, so one value is printed before every stack trace by all loggers.
     */
    protected static String stackTraceheader = "";

    /**
     * Flags below this value form the fixed range. With the default 256 flags this leaves 128
     * flags from here up.
     */
    public static final int LOG_USER_BASE = 128;

    public static void setStackTraceHeader(String s) {
	stackTraceheader = s;
    }

}
