/*
 * Wraps another LeveledLogger and forwards each logging and configuration call to it unchanged.
 * The two one-argument log overloads go through this class's own log(ALL, ...) instead of calling
 * the delegate directly, so a subclass that overrides the two-argument methods also catches them.
 */
package com.welrelor.util;

/**
 * Implementation of LeveledLogger that delegates all calls to another
 * LeveledLogger.
 */
public class DelegatingLogger extends LeveledLogger {

    /**
     * Set only by the constructor and never checked, so a null delegate makes every forwarded call
     * throw NullPointerException.
     */
    private LeveledLogger delegate;

    public void printSeparator(int i) {
        delegate.printSeparator(i);
    }

    public void log(int l, String s, Throwable t) {
        delegate.log(l, s, t);
    }

    public void log(int l, Throwable t) {
        delegate.log(l, t);
    }

    public void log(Throwable t) {
        log(ALL, t);
    }

    public void log(int l, String s) {
        delegate.log(l, s);
    }

    public void log(String s) {
        log(ALL, s);
    }

    public void printHeader(int l) {
        delegate.printHeader(l);
    }

    public void setTimestamp(boolean b) {
        delegate.setTimestamp(b);
    }

    public boolean isLevelEnabled(int l) {
        return delegate.isLevelEnabled(l);
    }

    public void disableLevel(int l) {
        delegate.disableLevel(l);
    }

    public void enableLevel(int l, String prefix) {
        delegate.enableLevel(l, prefix);
    }

    public void resetLevel(int l) {
        delegate.resetLevel(l);
    }

    public void setEnabled(boolean b) {
        delegate.setEnabled(b);
    }

    public void setDateFormat(String s) {
        delegate.setDateFormat(s);
    }

    /**
     * Create an instance with a delegate.
     *
     * @param d
     */
    public DelegatingLogger(LeveledLogger d) {
        delegate = d;
    }
}
