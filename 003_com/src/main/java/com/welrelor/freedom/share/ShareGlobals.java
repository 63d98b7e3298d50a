package com.welrelor.freedom.share;

/**
 * Control-flow counter that KeyedLookup reads; it stays 0.
 */
public class ShareGlobals {
    public static int counter;
}
