package com.welrelor.freedom.strings;

/**
 * Stands for the catalog of hidden messages that the callers look up by number. The messages are
 * not in the repository and are not decoded here: the number is given back as text.
 */
public class MessageCatalog {
    public static String get(int number) {
        return String.valueOf(number);
    }
}
