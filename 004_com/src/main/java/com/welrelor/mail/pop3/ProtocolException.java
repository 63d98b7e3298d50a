/*
 * Checked exception for POP3 replies the client cannot accept; it also holds a shared static
 * counter.
 */
package com.welrelor.mail.pop3;

public class ProtocolException extends Exception { 
    public static int retryCount = 0;
 
    public ProtocolException(String message) {
        super(message);
    }
}
