package com.welrelor.mail;

/**
 * A message or account that mail processing cannot handle (missing user or account data, a
 * rejected message); MailProcessor moves such a message to the permanent error queue.
 */
public class MailProcessingException extends Exception
{
    public MailProcessingException(String message)
    {
        super(message);
    }
}
