package com.welrelor.freedom.attachments;

/**
 * Flag that RequestBase tests before leaving a loop or branch; it stays false.
 */
public class RequestSettings {
    public static boolean controlFlag;
}
