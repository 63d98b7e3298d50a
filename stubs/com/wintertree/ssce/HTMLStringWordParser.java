/*
 * Stand-in for the Wintertree Sentry spelling-checker engine (com.wintertree.ssce), which no
 * package registry serves. Only the members that the spell-check servlet calls; it checks words
 * against the word lists it is given.
 */
package com.wintertree.ssce;

/** A word parser that passes over HTML tags and character entities. */
public class HTMLStringWordParser extends StringWordParser {

    public HTMLStringWordParser(String text, boolean ignored) {
        super(text, ignored);
    }

    protected int skip(int i) {
        char c = text.charAt(i);
        int close = -1;
        if (c == '<') {
            close = text.indexOf('>', i);
        } else if (c == '&') {
            close = text.indexOf(';', i);
        }
        return close < 0 ? i + 1 : close + 1;
    }
}
