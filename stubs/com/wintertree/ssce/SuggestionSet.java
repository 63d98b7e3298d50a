/*
 * Stand-in for the Wintertree Sentry spelling-checker engine (com.wintertree.ssce), which no
 * package registry serves. Only the members that the spell-check servlet calls; it checks words
 * against the word lists it is given.
 */
package com.wintertree.ssce;

import java.util.ArrayList;

/** The best suggestions for a word, at most a given number, best first. */
public class SuggestionSet {

    private int capacity;
    private ArrayList words = new ArrayList();
    private ArrayList scores = new ArrayList();

    public SuggestionSet(int capacity) {
        this.capacity = capacity;
    }

    /** Adds a word with its distance (lower is better), keeping the set ordered and bounded. */
    public void add(String word, int score) {
        if (words.contains(word)) {
            return;
        }
        int i = 0;
        while (i < scores.size() && ((Integer) scores.get(i)).intValue() <= score) {
            i++;
        }
        if (i >= capacity) {
            return;
        }
        words.add(i, word);
        scores.add(i, Integer.valueOf(score));
        if (words.size() > capacity) {
            words.remove(capacity);
            scores.remove(capacity);
        }
    }

    public int size() {
        return words.size();
    }

    public String wordAt(int i) {
        return (String) words.get(i);
    }

    public void clear() {
        words.clear();
        scores.clear();
    }
}
