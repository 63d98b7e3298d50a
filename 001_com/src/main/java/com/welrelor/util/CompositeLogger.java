package com.welrelor.util;

/**
 * Sends every entry to two loggers (e.g. a file and the console).
 */
public class CompositeLogger extends LeveledLogger {
    private final LeveledLogger first;
    private final LeveledLogger second;

    public CompositeLogger(LeveledLogger first, LeveledLogger second) {
        this.first = first;
        this.second = second;
    }

    public void printSeparator(int level) {
        first.printSeparator(level);
        second.printSeparator(level);
    }

    public void log(int level, String s, Throwable t) {
        first.log(level, s, t);
        second.log(level, s, t);
    }

    public void log(int level, Throwable t) {
        first.log(level, t);
        second.log(level, t);
    }

    public void log(int level, String s) {
        first.log(level, s);
        second.log(level, s);
    }

    public void printHeader(int level) {
        first.printHeader(level);
        second.printHeader(level);
    }

    public void setTimestamp(boolean ts) {
        first.setTimestamp(ts);
        second.setTimestamp(ts);
    }

    public boolean isLevelEnabled(int level) {
        return first.isLevelEnabled(level) || second.isLevelEnabled(level);
    }

    public void disableLevel(int level) {
        first.disableLevel(level);
        second.disableLevel(level);
    }

    public void enableLevel(int level, String prefix) {
        first.enableLevel(level, prefix);
        second.enableLevel(level, prefix);
    }

    public void resetLevel(int level) {
        first.resetLevel(level);
        second.resetLevel(level);
    }

    public void setEnabled(boolean b) {
        first.setEnabled(b);
        second.setEnabled(b);
    }

    public void setDateFormat(String format) {
        first.setDateFormat(format);
        second.setDateFormat(format);
    }
}
