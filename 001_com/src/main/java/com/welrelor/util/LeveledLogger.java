package com.welrelor.util;

/**
 * A type of logger that has priority levels.
 */
abstract public class LeveledLogger {

    /**
     * Extreme debugging level.
     */
    static public final int EXTREME = 128;

    /**
     * Debugging level.
     */
    static public final int FINEST = 6;

    /**
     * Log level.
     */
    static public final int VERBOSE = 5;

    /**
     * Trace.
     */
    static public final int TRACE = 4;

    /**
     * Debugging level detail.
     */
    static public final int DEBUG = 3;

    /**
     * Information level.
     */
    static public final int INFO = 2;

    /**
     * Critical but recoverable errors, or potential errors that may need
     * attension.
     */
    static public final int WARN = 1;

    /**
     * Fatal error level.
     */
    static public final int ERROR = 0;

    /**
     * Special level used to signal the logger to print to all levels.
     */
    static public final int ALL = -1;

    /**
     * Whether or not a stack trace and/or exception class name is shown when
     * logging exceptions to this logger. Defaults to true.
     */
    public static boolean stackTraces = true;

    /**
     * Singleton instance.
     */
    protected static LeveledLogger instance;

    /**
     * Separator string. Default is a dashed line.
     */
    private static String separatorLine =
        "----------------------------------------------------------------------";

    /**
     * The previous instance is not closed when replaced.
     */
    static public void setInstance(LeveledLogger i) {
        instance = i;
    }

    /**
     * Get the singleton instance. The instance is automatically created as
     * a WriterLogger connected to System.out if a previous instance has not
     * been already created.
     */
    static public LeveledLogger getInstance() {
        // The default logger has every level disabled, so only ALL entries reach System.out until
        // levels are enabled.
        if (instance == null) {
            WriterLogger i = new WriterLogger();
            i.setEnabled(true);
            i.setOutput(System.out);
            instance = i;
        }
        return instance;
    }

    /**
     * Print a separator to the specified level.
     *
     * @param level priority.
     */
    abstract public void printSeparator(int level);

    /**
     * Close the logger (flush the output stream and close it).
     */
    public void close() {}

    /**
     * Print a Throwable to priority levels.
     *
     * @param level1    first priority.
     * @param level2    second priority.
     * @param level3    third priority.
     * @param t         Throwable stack trace.
     */
    public void logToLevels(int level1, int level2, int level3,
                   Throwable t) {
        // Each level is checked on its own, so the same entry can print up to three times.
        log(level1, t);
        log(level2, t);
        log(level3, t);
    }

    /**
     * Print a Throwable to priority levels.
     *
     * @param level1    first priority.
     * @param level2    second priority.
     * @param t         Throwable stack trace.
     */
    public void logToLevels(int level1, int level2,
                   Throwable t) {
        log(level1, t);
        log(level2, t);
    }

    /**
     * Print diagnostic text, including Throwable stack trace.
     *
     * @param level     priority to print text to.
     * @param s         text to print.
     * @param t         Throwable stack trace.
     */
    abstract public void log(int level, String s, Throwable t);

    /**
     * Print Throwable stack trace.
     *
     * @param level     priority to print text to.
     * @param t         Throwable stack trace.
     */
    abstract public void log(int level, Throwable t);

    /**
     * Print to all enabled levels for a Throwable
     *
     * @param t         Throwable stack trace.
     */
    public void log(Throwable t) {
        // ALL (-1) passes the per-level test in WriterLogger; only the global flag can suppress
        // it.
        log(ALL, t);
    }

    /**
     * Print diagnostic text to priority levels.
     *
     * @param level1    first priority.
     * @param level2    second priority.
     * @param level3    third priority.
     * @param s         text to print.
     */
    public void logToLevels(int level1, int level2, int level3,
                   String s) {
        log(level1, s);
        log(level2, s);
        log(level3, s);
    }

    /**
     * Print diagnostic text to priority levels.
     *
     * @param level1    first priority.
     * @param level2    second priority.
     * @param s         text to print.
     */
    public void logToLevels(int level1, int level2,
                   String s) {
        log(level1, s);
        log(level2, s);
    }

    /**
     * Print diagnostic text to a level.
     *
     * @param level     priority to print text to.
     * @param s         text to print.
     */
    abstract public void log(int level, String s);

    /**
     * Print s to all enabled levels.
     *
     * @param s
     */
    public void log(String s) {
        log(ALL, s);
    }

    /**
     * Print report header.
     * @param l level for which header is printed.
     */
    abstract public void printHeader(int l);

    /**
     * Enable or disable timestamps.
     *
     * @param ts true to enable timestamps.
     */
    abstract public void setTimestamp(boolean ts);

    /**
     * Check whether the given level is enabled.
     *
     * @param l the priority to check.
     * @return true if it is enabled. Otherwise false.
     */
    abstract public boolean isLevelEnabled(int l);

    /**
     * Disable the given level.
     *
     * @param l the priority to disable.
     */
    abstract public void disableLevel(int l);

    /**
     * Enable the given level.
     *
     * @param l     the priority to enable.
     */
    abstract public void enableLevel(int l, String prefix);

    /**
     * Reverts the level to its defaults.
     *
     * @param l     the priority to reset.
     */
    abstract public void resetLevel(int l);

    /**
     * Enable/disable all levels.
     *
     * @param b true to enable all levels, false to disable all levels.
     */
    abstract public void setEnabled(boolean b);

    /**
     * Change the date format used by loggers using SimpleDataFormat.
     *
     * @param format as expected by SimpleDateFormat.
     */
    abstract public void setDateFormat(String format);
}
