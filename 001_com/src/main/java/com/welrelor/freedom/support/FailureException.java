package com.welrelor.freedom.support;

/**
 * Ends an operation with a failure code (VCardConverter.fail).
 */
public class FailureException extends RuntimeException {
    private final int code;

    public FailureException(int code) {
        super("Failure " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
