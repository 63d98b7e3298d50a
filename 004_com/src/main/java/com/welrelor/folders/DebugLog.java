/*
 * Sends info, warn and debug messages through the AbstractLogger singleton, all at level 3; error
 * and warnWithCause are inherited from Log.
 */
package com.welrelor.folders;

import com.welrelor.util.AbstractLogger;

// DebugLog
public class DebugLog extends Log {
    public void info(String message) {
        AbstractLogger.getInstance().logMessage(3, message);
    }
    public void warn(String message) {
        AbstractLogger.getInstance().logMessage(3, message);
    }
    public void debug(String message) {
        AbstractLogger.getInstance().logMessage(3, message);
    }
}
