package com.welrelor.mail.delivery.io;

/**
 * Control-flow flag that CachedHeaders reads in its header loop; it stays false.
 */
public class SpoolFlags {
    public static boolean stopAfterFirst;
}
