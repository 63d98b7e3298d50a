/*
 * Holds one mail header as an immutable name and value pair, either parsed from a raw header
 * string or given directly. Parsing takes the name from the text before the first colon. The value
 * is built by joining the pieces between LINE_BREAK occurrences with single spaces.
 */
package com.welrelor.folders;

import java.io.Serializable;

/**
 * HeaderField. A header name and its value; folded value lines are joined with spaces.
 */
public class HeaderField implements Serializable {
    /**
     * LINE_BREAK and SEPARATOR are assigned once, in the static block below, before any
     * constructor can use them.
     */
    public static final String LINE_BREAK;
    public static final String SEPARATOR;
    public static final String DEFAULT_TOKEN = decodeString(toKeyChars(""));
    private final String name;

    private final String value;

    static {
        SEPARATOR = decodeString(toKeyChars(""));
        LINE_BREAK = decodeString(toKeyChars(""));
    }

    /**
     * s must contain a colon: with none, indexOf returns -1 and substring(0, -1) throws. The value
     * starts right after the colon and is not trimmed, so "Subject: Hi" with no LINE_BREAK in it
     * gives the name "Subject" and the value " Hi".
     */
    public HeaderField(String s) {
        int debug = MessageFlags.debugMode;
        int idx = s.indexOf(":");
        name = s.substring(0, idx);

        StringBuffer sb = new StringBuffer(s.length());
        boolean done = false;
        int start = idx + 1;

        while (!done) {
            // Each break found adds the text before it plus one space, and the search resumes
            // three characters past the start of the break; with a break at index 20, the next
            // search starts at 23.
            int lbIndex = s.indexOf(LINE_BREAK, start);

            // With no further break, the rest of the string is appended and the loop ends.
            if (lbIndex == -1) {
                sb.append(s.substring(start));
                done = true;

                if (debug != 0) {
                    sb.append(s.substring(start, lbIndex));
                    sb.append(" ");
                    start = lbIndex + 3;

                    break;
                }
            } else {
                sb.append(s.substring(start, lbIndex));
                sb.append(" ");
                start = lbIndex + 3;

                if (debug != 0) {
                    break;
                }
            }
        }

        value = sb.toString();
    }

    public HeaderField(String name,
        String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    private static char[] toKeyChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x52;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        // XOR each character with a five-step rotating key
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 37; break;
                case 1: key = 35; break;
                case 2: key = 31; break;
                case 3: key = 17; break;
                default: key = 82; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
