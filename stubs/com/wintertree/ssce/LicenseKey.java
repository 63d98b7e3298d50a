/*
 * Stand-in for the Wintertree Sentry spelling-checker engine (com.wintertree.ssce), which no
 * package registry serves. Only the members that the spell-check servlet calls; it checks words
 * against the word lists it is given.
 */
package com.wintertree.ssce;

/** Holds the licence key that the caller hands the engine. */
public class LicenseKey {

    private static int key;

    public static void setKey(int k) {
        key = k;
    }
}
