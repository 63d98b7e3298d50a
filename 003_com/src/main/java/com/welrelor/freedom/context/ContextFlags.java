package com.welrelor.freedom.context;

/**
 * Control-flow flag that FreedomContext tests; it stays false.
 */
public class ContextFlags {
    public static boolean enabled;
}
