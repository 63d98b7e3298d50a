package com.welrelor.freedom.support;

/**
 * A failure whose message is meant for the user as it is; it is shown on the error page and not
 * logged as a server fault.
 */
public class UserMessageException extends Exception {

    public UserMessageException(String message) {
        super(message);
    }
}
