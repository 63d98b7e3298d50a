package com.welrelor.util;

/**
 * Carries a checked exception out of a method that may throw none (a Map or Iterator method).
 */
public class UncheckedWrapperException extends RuntimeException {

    public UncheckedWrapperException(Throwable cause) {
        super(cause);
    }
}
