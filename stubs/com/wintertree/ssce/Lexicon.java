/*
 * Stand-in for the Wintertree Sentry spelling-checker engine (com.wintertree.ssce), which no
 * package registry serves. Only the members that the spell-check servlet calls; it checks words
 * against the word lists it is given.
 */
package com.wintertree.ssce;

import java.util.Iterator;

/** A list of words that the spelling session checks against. */
public abstract class Lexicon {

    /** True if the list holds the word (case-insensitively). */
    public abstract boolean contains(String word);

    /** All the words of the list. */
    public abstract Iterator words();
}
