package com.welrelor.util;

/**
 * Interface for exceptions/errors composed of other objects which are
 * "held" in them, for example as subexceptions.
 */
public interface ThrowableHolder {
    /**
     * Returns the throwable this object holds, such as a wrapped subexception.
     */
    Throwable getThrowable();
}
