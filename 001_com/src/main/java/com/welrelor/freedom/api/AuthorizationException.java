/*
 * Checked exception whose message comes from a fixed table indexed by the error code. The four
 * public constants 0 to 3 are those indices. Any other code makes the constructor throw
 * ArrayIndexOutOfBoundsException before the exception exists.
 */
package com.welrelor.freedom.api;

/**
 * Thrown when an action is not permitted. The error code selects the message.
 */
public class AuthorizationException extends Exception {

    private int errorCode;
    private static final String[] messages = {
                "User not authorized",
                "Invalid password",
                "Operation not authorized",
                "Object not found",
                };
    public static final int OBJECT_NOT_FOUND = 3;
    public static final int OPERATION_NOT_AUTHORIZED = 2;
    public static final int INVALID_PASSWORD = 1;
    public static final int USER_NOT_AUTHORIZED = 0;

    public int getErrorCode() {
        return errorCode;
    }

    public AuthorizationException(int errorCode) {
        super(messages[errorCode]);
        this.errorCode = errorCode;
    }
}
