package com.welrelor.util;

/**
 * Implemented by exceptions that simply wrap another exception.
 */
public interface WrapperException {
    /**
     * Returns the exception this one wraps.
     */
    public Throwable getInternalException();
}
