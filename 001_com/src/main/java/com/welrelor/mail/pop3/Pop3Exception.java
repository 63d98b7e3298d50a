package com.welrelor.mail.pop3;

/**
 * An exception thrown when POP3 client can't understand
 * the server's response or receives a negative response.
 */
public class Pop3Exception extends Exception {
    /**
     * The message is the server's error text or a description of the protocol breach.
     */
    public Pop3Exception(String message) {
        super(message);
    }
}
