/*
 * Sends each logging call and setting to two loggers, first and then second, so one stream of
 * calls reaches two outputs. isLoggable asks only the first logger. Inherited helpers such as
 * logDefault and logTwo go through logMessageAt and so reach both.
 */
package com.welrelor.util;

public class TeeLogger extends AbstractLogger {

    AbstractLogger first;
    AbstractLogger second;

    public TeeLogger(AbstractLogger l1, AbstractLogger l2) {
        first = l1;
        second = l2;
    }

    public void logMessage(String str) {
        // If the first logger throws, the second is not called; the same holds for every paired
        // call here.
        first.logMessage(str);
        second.logMessage(str);
    }

    public void setVerbose(boolean verbose) {
        first.setVerbose(verbose);
        second.setVerbose(verbose);
    }

    public void setLevel(int level) {
        first.setLevel(level);
        second.setLevel(level);
    }

    public void logAtLevel(int level, String str) {
        first.logAtLevel(level, str);
        second.logAtLevel(level, str);
    }

    public void setMask(int mask) {
        first.setMask(mask);
        second.setMask(mask);
    }

    public boolean isLoggable(int level) {
        // Example: a first logger rejecting level 3 while the second accepts it gives false.
        return first.isLoggable(level);
    }

    public void setQuiet(boolean quietFlag) {
        first.setQuiet(quietFlag);
        second.setQuiet(quietFlag);
    }

    public void setFormat(int format) {
        first.setFormat(format);
        second.setFormat(format);
    }

    public void logMessageAt(int level, String str) {
        first.logMessageAt(level, str);
        second.logMessageAt(level, str);
    }

    public void flush() {
        first.flush();
        second.flush();
    }

    public void logErrorAt(int level, Throwable th) {
        first.logErrorAt(level, th);
        second.logErrorAt(level, th);
    }

    public void logErrorMessageAt(int level, String str, Throwable th) {
        first.logErrorMessageAt(level, str, th);
        second.logErrorMessageAt(level, str, th);
    }

    public void setOutputLevel(int level) {
        first.setOutputLevel(level);
        second.setOutputLevel(level);
    }

}
