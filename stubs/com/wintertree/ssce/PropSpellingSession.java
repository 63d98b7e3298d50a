/*
 * Stand-in for the Wintertree Sentry spelling-checker engine (com.wintertree.ssce), which no
 * package registry serves. Only the members that the spell-check servlet calls; it checks words
 * against the word lists it is given.
 */
package com.wintertree.ssce;

import java.util.Iterator;
import java.util.Properties;

/**
 * A spelling session set up from properties: checks the words of a parser against its word lists
 * and a temporary list, and suggests the nearest listed words for a word that is not found.
 */
public class PropSpellingSession implements Cloneable {

    /** check() result bits */
    public static final int AUTO_CHANGE_WORD_RSLT = 1;
    public static final int CONDITIONALLY_CHANGE_WORD_RSLT = 2;
    public static final int DOUBLED_WORD_RSLT = 4;
    public static final int END_OF_TEXT_RSLT = 8;
    public static final int MISSPELLED_WORD_RSLT = 16;

    private Properties properties;
    private Lexicon[] lexicons = new Lexicon[0];
    private Lexicon tempLexicon;
    private WordComparator comparator = new WordComparator();

    public PropSpellingSession(Properties properties) {
        this.properties = properties;
    }

    public void setLexicons(Lexicon[] lexicons) {
        this.lexicons = lexicons;
    }

    public void setTempLexicon(Lexicon lexicon) {
        this.tempLexicon = lexicon;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    boolean isListed(String word) {
        if (tempLexicon != null && tempLexicon.contains(word)) {
            return true;
        }
        for (int i = 0; i < lexicons.length; i++) {
            if (lexicons[i] != null && lexicons[i].contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the parser to the next word that is not in the word lists, or that repeats the word
     * before it, and tells which: MISSPELLED_WORD_RSLT, DOUBLED_WORD_RSLT (the replacement is then
     * empty), or END_OF_TEXT_RSLT when no such word is left.
     */
    public int check(StringWordParser parser, StringBuffer replacement) {
        String previous = null;
        for (String word = parser.getWord(); word != null; word = parser.getWord()) {
            replacement.setLength(0);
            if (previous != null && previous.equalsIgnoreCase(word)) {
                return DOUBLED_WORD_RSLT;
            }
            if (!isNumber(word) && !isListed(word)) {
                return MISSPELLED_WORD_RSLT;
            }
            previous = word;
            parser.nextWord();
        }
        return END_OF_TEXT_RSLT;
    }

    private static boolean isNumber(String word) {
        for (int i = 0; i < word.length(); i++) {
            if (!Character.isDigit(word.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Largest edit distance of a suggestion. */
    public int getMinSuggestDepth() {
        return 2;
    }

    public WordComparator getComparator() {
        return comparator;
    }

    /** Adds to the set the listed words within depth edits of the word, nearest first. */
    public void suggest(String word, int depth, WordComparator comparator, SuggestionSet suggestions) {
        suggestFrom(tempLexicon, word, depth, comparator, suggestions);
        for (int i = 0; i < lexicons.length; i++) {
            suggestFrom(lexicons[i], word, depth, comparator, suggestions);
        }
    }

    private void suggestFrom(Lexicon lexicon, String word, int depth, WordComparator comparator,
            SuggestionSet suggestions) {
        if (lexicon == null) {
            return;
        }
        for (Iterator i = lexicon.words(); i.hasNext();) {
            String candidate = (String) i.next();
            int d = comparator.distance(word, candidate);
            if (d <= depth) {
                suggestions.add(candidate, d);
            }
        }
    }
}
