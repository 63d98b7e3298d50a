package com.welrelor.util;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implementation of LeveledLogger that prints to a Writer.
 *
 * Each level is individually enabled/disabled and can be prepended
 * with a prefix when enabled.
 *
 * When an output is closed, it is flushed and closed with close().
 */
public class WriterLogger extends LeveledLogger {

    /**
     * Maximum number of levels.
     */
    protected int levelCount;

    /**
     * True if logging is enabled globally, overriding specific
     * individual level flags.
     */
    protected boolean enabled;

    /**
     * Indicates which log levels are enabled.
     * It is created in initLevels ().
     */
    protected boolean[] levelEnabled;

    /**
     * Text used to prefix log lines written for each level.
     */
    protected String[] levelPrefixes;

    /**
     * DateFormat used for timestamp.
     */
    protected SimpleDateFormat dateFormat;

    /**
     * If true, timestamps are enabled.
     */
    protected boolean timestamp;

    /**
     * Print writer for an underlying Writer supplied in setOutput ().
     */
    protected PrintWriter writer;

    /**
     * If true, levels are shown in output.
     */
    private boolean showLevel = true;

    /**
     * Separator used between log entries.
     */
    static private String SEPARATOR = "----------------------------------------------------------------------";

    /**
     * Close the underlying writer.
     */
    public void close() {
        if (writer != null) {
            writer.flush();
            writer.close();
        }
    }

    public void printSeparator(int l) {
        // ALL (-1) bypasses the per-level flags but not the global flag or a missing writer.
        if (!enabled || ((l != -1) && !isLevelEnabled(l)) || writer == null)
            return;
        writer.println(SEPARATOR);
        writer.flush();
    }

    /**
     * Print entry with exception stack trace.
     *
     * @param l     priority level.
     * @param s     string to print.
     * @param t     Exception to print.
     */
    public void log(int l, String s, Throwable t) {
        // The ALL test must come first, because isLevelEnabled(-1) would index the array at -1.
        if (!enabled || ((l != -1) && !isLevelEnabled(l)) || writer == null) {
            return;
        }
        printHeaderIfEnabled();
        printLevelPrefix(l);
        writer.println(s);
        // ERROR always gets a full stack trace, whatever stackTraces says. t must not be null.
        if (stackTraces || (l == ERROR)) {
            t.printStackTrace(writer);
        } else {
            writer.println(this.formatMessage(t));
        }
        writer.flush();
    }

    /**
     * Print exception stack trace.
     *
     * @param l     priority level.
     * @param t     Exception,Error to print.
     */
    public void log(int l, Throwable t) {
        if (!enabled || ((l != -1) && !isLevelEnabled(l)) || writer == null) {
            return;
        }
        printHeaderIfEnabled();
        printLevelPrefix(l);
        if (stackTraces || (l == ERROR)) {
            t.printStackTrace(writer);
            writer.println();
        } else {
            writer.println(this.formatMessage(t));
        }
        writer.flush();
    }

    /**
     * A null message falls back to the class name. Classes outside com.welrelor and com.valnorel are
     * named before the message, e.g. IOException("x") gives "java.io.IOException: x".
     */
    private String formatMessage(Throwable t) {
        String msg = t.getMessage();
        if (msg == null) {
            msg = t.getClass().getName();
        } else {
            String cn = t.getClass().getName();
            if(!cn.startsWith("com.welrelor") && !cn.startsWith("com.valnorel")) {
                msg = t.getClass().getName() + ": " + msg;
            }
        }
        return msg;
    }

    /**
     * Print text to the given level.
     *
     * @param l int
     * @param s String
     */
    public void log(int l, String s) {
        if (!enabled || ((l != -1) && !isLevelEnabled(l)) || writer == null) {
            return;
        }
        printHeaderIfEnabled();
        printLevelPrefix(l);
        writer.println(s);
        writer.flush();
    }

    /**
     * Print the level prefix.
     *
     * @param l int
     */
    protected void printLevelPrefix(int l) {
        if (showLevel) {
            // Levels enabled without a prefix have a null name and print no prefix.
            String p = levelName(l);
            if (p != null)
                writer.print(p);
        }
    }

    /**
     * Gets the name of the given level.
     *
     * @param l     level of name to be returned.
     */
    public String levelName(int l) {
        // l must be -1 or in 0..levelCount-1, or the array lookup throws.
        if (l == -1)
            return "ALL";
        else
            return levelPrefixes[l];
    }

    /**
     * Print log entry header for the given level.
     *
     * @param l     priority level.
     */
    public void printHeader(int l) {
        // The header has no line end, so the prefix and text follow on the same line.
        if (enabled && (writer != null) && ((l == -1) || isLevelEnabled(l))) {
            Date now = new Date();
            String ds = dateFormat.format(now);
            writer.print(ds);
            writer.print('[' + Thread.currentThread().getName() + ']');
        }
    }

    /**
     * Print log entry header.
     */
    protected void printHeaderIfEnabled() {
        if (timestamp) {
            // -1 skips the level test here, because every caller has already checked the level.
            printHeader(-1);
        }
    }

    /**
     * Enable or disable timestamps.
     *
     * @param ts true to enable timestamps.
     */
    public void setTimestamp(boolean ts) {
        timestamp = ts;
    }

    /**
     * Check whether the given level is enabled.
     *
     * @param l the priority to check.
     * @return true if it is enabled. Otherwise false.
     */
    public boolean isLevelEnabled(int l) {
        // There is no range check; ALL (-1) or any value of levelCount or more throws.
        return levelEnabled[l];
    }

    /**
     * Disable the given level.
     *
     * @param l the priority to disable.
     */
    public void disableLevel(int l) {
        levelEnabled[l] = false;
    }

    /**
     * Enable the given level.
     *
     * @param l     the priority to enable.
     */
    public void enableLevel(int l, String prefix) {
        levelEnabled[l] = true;
        // ": " is appended to the prefix. A null prefix clears it.
        if (prefix == null)
            levelPrefixes[l] = null;
        else
            levelPrefixes[l] = prefix + ": ";
    }

    /**
     * Reverts the level to its defaults.
     *
     * @param l     the priority to reset.
     */
    public void resetLevel(int l) {
        // Resetting means enabled with no prefix. -1 resets every level.
        if (l == -1)
            for (int i = 0; i < levelEnabled.length; ++i) {
                resetLevel(i);
            }
        else
            enableLevel(l, null);
    }

    /**
     * Enable/disable all levels.
     *
     * @param b true to enable all levels, false to disable all levels.
     */
    public void setEnabled(boolean b) {
        enabled = b;
    }

    /**
     * Get the underlying writer.
     *
     * @return the writer used by PrintWriter.
     */
    public Writer getWriter() {
        return writer;
    }

    /**
     * Set stream to which log is printed.
     *
     * @param os which the stream is enabled.
     */
    public void setOutput(OutputStream os) {
        // OutputStreamWriter uses the platform default charset.
        setOutput(new OutputStreamWriter(os));
    }

    /**
     * Set writer to which log is printed.
     *
     * @param w the writer to which is written.
     */
    public void setOutput(Writer w) {
        // The previous writer is flushed and closed first, so a stream passed earlier is closed
        // too.
        close();
        writer = new PrintWriter(w);
    }

    /**
     * Change the date format used for timestamps.
     *
     * @param format to use.
     */
    public void setDateFormat(String format) {
        dateFormat = new SimpleDateFormat(format);
    }

    /**
     * Initialize enabled levels.
     */
    private void initLevels(int max) {
        // boolean arrays start false, so every level begins disabled and only ALL entries print.
        // Timestamps are off.
        levelCount = max;
        levelEnabled = new boolean[levelCount];
        levelPrefixes = new String[levelCount];
        setDateFormat("[yyyy/MM/dd HH:mm:ss]");
        setEnabled(true);
    }

    void setShowLevel(boolean b) {
        this.showLevel = b;
    }

    /**
     * Create a new logger.
     */
    public WriterLogger(int lc) {
        initLevels(lc);
    }

    /**
     * Create a new logger with ALL levels.
     */
    public WriterLogger() {
        // 256 levels leave room for EXTREME (128).
        initLevels(256);
    }

}
