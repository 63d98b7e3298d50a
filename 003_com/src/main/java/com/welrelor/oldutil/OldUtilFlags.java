package com.welrelor.oldutil;

/**
 * Flags that the copy loops of this package read.
 */
public class OldUtilFlags {

    /** true: a copy loop leaves after one pass */
    public static boolean singlePass;
}
