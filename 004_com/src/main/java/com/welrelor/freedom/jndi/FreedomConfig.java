package com.welrelor.freedom.jndi;

/**
 * Flag that FreedomNamingContext tests before leaving a loop or branch; it stays false.
 */
public class FreedomConfig {
    public static boolean singlePass;
}
