/*
 * Default logger that forwards to LogFacade: info goes at level 31, and warnings, errors and debug
 * messages go at level 30. INSTANCE is static but not final, so it can be reassigned; DebugLog
 * overrides three of these methods.
 */
package com.welrelor.folders;

import com.welrelor.util.LogFacade;

// Log
public class Log {
    public static Log INSTANCE = new Log();

    public void info(String message) {
        LogFacade.log(31, message);
    }

    public void warn(String message) {
        LogFacade.log(30, message);
    }

    public void warnWithCause(String message, Throwable cause) {
        LogFacade.logAt(30, 0, message, cause);
    }

    public void error(String message, Throwable cause) {
        LogFacade.logError(30, message, cause);
    }

    public void debug(String message) {
        LogFacade.logAt(30, 0, message);
    }
}
