package com.welrelor.mail;

/**
 * A message or mail account that the mail code refuses: a server that turns the account away, a
 * message that cannot be fetched or delivered. The text says what went wrong.
 */
public class MailException extends Exception {

    public MailException(String message) {
        super(message);
    }
}
