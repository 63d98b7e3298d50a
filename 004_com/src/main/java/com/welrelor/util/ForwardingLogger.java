/*
 * Passes logging calls on to the AbstractLogger given at construction, although the class extends
 * SharedCounters rather than a logger type. logInfo, logMessage, logUnleveledException and
 * logException all funnel into logMessageException. They use level -1 where no level is given and
 * null for the missing message or throwable.
 */
package com.welrelor.util;

public class ForwardingLogger extends SharedCounters {

public ForwardingLogger(AbstractLogger _delegate) {
delegate=_delegate;
}

public void setTag(String tag) {
delegate.setTag(tag);
}

public void setVerbose(boolean verbose) {
delegate.setVerbose(verbose);
}

public void setLevel(int level) {
delegate.setLevel(level);
}

public void logMessageAt(int level, String message) {
delegate.logMessageAt(level,message);
}

public void enableLevel(int level) {
delegate.enableLevel(level);
}
public boolean isLoggable(int level) {
return delegate.isLoggable(level);
}

public void setSilent(boolean silent) {
delegate.setSilent(silent);
}

public void disableLevel(int level) {
delegate.disableLevel(level);
}

public void logInfo(String message) {
logMessage(-1,message);
}

public void logMessage(int level, String message) {
logMessageException(level,message,null);
}

public void logUnleveledException(Throwable t) {
logException(-1,t);
}
public void logException(int level, Throwable t) {
logMessageException(level,null,t);
}
public void logMessageException(int level, String message, Throwable t) {
delegate.logMessageException(level,message,t);
}
public void clearLevel(int level) {
delegate.clearLevel(level);
}
/**
 * Set only in the constructor and used by every forwarding call.
 */
private AbstractLogger delegate;
}
