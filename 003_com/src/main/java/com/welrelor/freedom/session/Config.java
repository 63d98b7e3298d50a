package com.welrelor.freedom.session;

/**
 * Control-flow flag that the session package's buffers and hasher read.
 */
public class Config {
    public static boolean flag;
}
