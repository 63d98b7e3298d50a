package com.welrelor.cache;

/**
 * Encapsulates statistical data about the classifier status.
 *
 */
public class ClassifierStats {

    private static String[] encodedStrings = {
        decodeString(toCharArrayXor("")),
        decodeString(toCharArrayXor("")),
    };

    /**
     * The number of messages of all types which were learned.
     */
    public long messageCount;

    /**
     * The number of all tokens currently in the database.
     */
    public int tokenCount;

    public String toString() {
        return new StringBuffer().append(encodedStrings[0])
            .append(messageCount)
            .append(encodedStrings[1])
            .append(tokenCount)
            .toString();
    }

    private static char[] toCharArrayXor(String intStr) {
        char[] chars = intStr.toCharArray();
        if ( chars.length < 2 ) {
            chars[0] ^= 0x4d;
        }
        return chars;
    }

    private static String decodeString(char[] str) {
        for ( int i = 0, n = str.length; i < n; i++ ) {
            str[i] ^= i % 5 == 0 ? 'C'                : i % 5 == 1 ? 'T'
                  : i % 5 == 2 ? '+'
                  : i % 5 == 3 ? '\007'
                                                    : '\u004d';
        }
        return ( new String(str) ).intern();
    }
}
