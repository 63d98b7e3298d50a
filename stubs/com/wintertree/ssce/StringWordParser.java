/*
 * Stand-in for the Wintertree Sentry spelling-checker engine (com.wintertree.ssce), which no
 * package registry serves. Only the members that the spell-check servlet calls; it checks words
 * against the word lists it is given.
 */
package com.wintertree.ssce;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Walks the words of a text: the current word, its position, then the next word. */
public class StringWordParser implements Enumeration {

    protected String text;
    protected int cursor;
    protected int end;

    public StringWordParser(String text, boolean ignored) {
        this.text = text;
        this.cursor = 0;
        this.end = 0;
        find(0);
    }

    /** Places the cursor on the first word starting at or after position from. */
    protected void find(int from) {
        int i = from;
        while (i < text.length() && !isWordChar(i)) {
            i = skip(i);
        }
        int j = i;
        while (j < text.length() && isWordChar(j)) {
            j++;
        }
        while (j > i && text.charAt(j - 1) == '\'') {
            j--;
        }
        cursor = i;
        end = j;
    }

    /** Position after the character at i that is not part of a word. */
    protected int skip(int i) {
        return i + 1;
    }

    protected boolean isWordChar(int i) {
        char c = text.charAt(i);
        return Character.isLetterOrDigit(c) || (c == '\'' && i > 0 && Character.isLetter(text.charAt(i - 1)));
    }

    public boolean hasMoreElements() {
        return cursor < end;
    }

    public Object nextElement() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        String word = getWord();
        nextWord();
        return word;
    }

    /** The current word, or null at the end of the text. */
    public String getWord() {
        return cursor < end ? text.substring(cursor, end) : null;
    }

    /** Position of the current word in the text. */
    public int getCursor() {
        return cursor;
    }

    public void nextWord() {
        find(end);
    }
}
