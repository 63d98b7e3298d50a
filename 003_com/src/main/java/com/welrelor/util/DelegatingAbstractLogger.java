/*
 * Passes each logger operation on to the AbstractLogger given at construction. logMessage,
 * logAtLevel and the setters forward directly, while logMessageAt, logErrorAt, logDefault and
 * logError all end in one logErrorMessageAt call with null for the missing message or exception.
 */
package com.welrelor.util;

/**
 * Logger that forwards to another logger (an AbstractLogger; com.welrelor.util.DelegatingLogger is
 * the older server's delegate of a LeveledLogger, another class).
 */
public class DelegatingAbstractLogger extends AbstractLogger {

    /**
     * Every method dereferences this, so it must be non-null.
     */
    private AbstractLogger logger;

    public DelegatingAbstractLogger(AbstractLogger l) {
        logger = l;
    }

    public void logMessage(String str) {
        logger.logMessage(str);
    }

    public void setVerbose(boolean verbose) {
        logger.setVerbose(verbose);
    }

    public void setLevel(int level) {
        logger.setLevel(level);
    }

    public void logAtLevel(int level, String str) {
        logger.logAtLevel(level, str);
    }

    public void setMask(int mask) {
        logger.setMask(mask);
    }

    public boolean isLoggable(int level) {
        return logger.isLoggable(level);
    }

    public void setQuiet(boolean quietFlag) {
        logger.setQuiet(quietFlag);
    }

    public void setFormat(int format) {
        logger.setFormat(format);
    }

    /**
     * Example: logDefault("x") becomes logErrorMessageAt(-1, "x", null) on the wrapped logger.
     */
    public void logDefault(String str) {
        logMessageAt(-1, str);
    }

    /**
     * The wrapped logger's own logMessageAt is not used; its logErrorMessageAt must accept a null
     * Throwable.
     */
    public void logMessageAt(int level, String str) {
        logErrorMessageAt(level, str, null);
    }
    
    public void logError(Throwable th) {
        logErrorAt(-1, th);
    }
    
    /**
     * Mirrors logMessageAt, with a null message and the exception passed through.
     */
    public void logErrorAt(int level, Throwable th) {
        logErrorMessageAt(level, null, th);
    }
    
    public void logErrorMessageAt(int level, String str, Throwable th) {
        logger.logErrorMessageAt(level, str, th);
    }
    
    public void setOutputLevel(int level) {
        logger.setOutputLevel(level);
    }
    
}
