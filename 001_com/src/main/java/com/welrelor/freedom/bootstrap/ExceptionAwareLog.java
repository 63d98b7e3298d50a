package com.welrelor.freedom.bootstrap;

import com.welrelor.freedom.model.LocalizedException;
import com.welrelor.util.DelegatingLogger;
import com.welrelor.util.LeveledLogger;

import java.lang.reflect.InvocationTargetException;

/**
 * Decorates a log to spot localized exceptions.
 * <br/>
 * When a {@link LocalizedException} is logged, it will automatically print a
 * separate line to record the exception details.
 */
public class ExceptionAwareLog extends DelegatingLogger {
    @Override
    public void log(int cat, Throwable ex) {
        // Unwraps one level, so details of a failure inside a reflective call are still found. The
        // unwrapped exception is the one passed on.
        if (ex instanceof InvocationTargetException) {
            ex = ((InvocationTargetException)ex).getTargetException();
        }
        if (ex instanceof LocalizedException) {
            String details = ((LocalizedException)ex).getDetails();
            if (details!=null) {
                // Details are logged as a separate line at the same category, before the
                // exception.
                log (cat, details);
            }
        }
        super.log(cat, ex);
    }

    public ExceptionAwareLog (LeveledLogger delegate) {
        super (delegate);
    }
}
