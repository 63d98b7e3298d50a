/*
 * Checked exception for malformed server data; SmtpReplyException extends it.
 */
package com.welrelor.mail.smtp;

public class SmtpProtocolException extends Exception {
    public static int flag;

    public SmtpProtocolException(String message) {
        super(message);
    }
}
