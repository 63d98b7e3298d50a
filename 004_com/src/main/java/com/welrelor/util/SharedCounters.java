package com.welrelor.util;

/**
 * The logger base class under the name that the newer code gives it: AbstractLogger, whose
 * static members (getInstance, the level and counter flags) it shares. The newer loggers that
 * extend it implement the operations under the newer names; here the built AbstractLogger's
 * operations, which stand at the same places of the class, are passed on to them.
 */
public abstract class SharedCounters extends AbstractLogger {

    public abstract void setTag(String tag);

    public abstract void enableLevel(int level);

    public abstract void setSilent(boolean silent);

    public abstract void disableLevel(int level);

    public abstract void clearLevel(int level);

    public abstract void logMessage(int level, String message);

    public abstract void logException(int level, Throwable throwable);

    public abstract void logMessageException(int level, String message, Throwable throwable);

    public void logMessage(String tag) {
        setTag(tag);
    }

    public void logAtLevel(int level, String tag) {
        logMessageAt(level, tag);
    }

    public void setMask(int level) {
        enableLevel(level);
    }

    public void setQuiet(boolean silent) {
        setSilent(silent);
    }

    public void setFormat(int level) {
        disableLevel(level);
    }

    public void logErrorAt(int level, Throwable throwable) {
        logException(level, throwable);
    }

    public void logErrorMessageAt(int level, String message, Throwable throwable) {
        logMessageException(level, message, throwable);
    }

    public void setOutputLevel(int level) {
        clearLevel(level);
    }
}
