package com.welrelor.freedom.text;

/**
 * Stands for the table of hidden strings that the callers look up by number. The strings are
 * not in the repository and are not decoded here: the number is given back as text, so a
 * setting looked up under it is not found and its default applies.
 */
public class EncodedStrings {
    public static String get(long code) {
        return String.valueOf(code);
    }
}
