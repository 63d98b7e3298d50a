package com.welrelor.freedom.mail;

/**
 * Flag that SpoolFileName and SpoolFileTask test before leaving a loop or branch; it stays false.
 */
public class Settings {
    public static boolean verbose;
}
