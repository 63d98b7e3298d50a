package com.welrelor.freedom.mail;

/**
 * Flag that MailEntryBase tests before leaving a loop or branch; it stays false.
 */
public class MailFlags {
    public static boolean verbose;
}
