package com.welrelor.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Replaces occurances of a string with corresponding values taken from a hash
 * table.
 *
 */
public class Substitutor {
    private static String prefix = "<subst key=";
    private static int prefixLength = prefix.length();

    /**
     * Returns the text from offset up to, not including, the next '>', or an empty key when no '>'
     * follows.
     */
    protected static String extractKey(String text, int offset) {
        int end = text.indexOf('>', offset);

        if (end == -1) {
            return "";
        }

        return text.substring(offset, end);
    }

    /**
     * Scans the input for occurrances of "<subst key=NAME>" and
     * replaces such with the values taken from the hash table. If a name has no
     * corresponding value the placeholder is dropped.
     *
     * @param text Text to substitute.
     * @param map Table of substitutions to perform.
     *
     * @return String containing the resulting text.
     */
    public static String substitute(String text, Map map) {
        StringBuffer result = new StringBuffer(text.length());
        int i = 0;
        int newIndex;

        while ((newIndex = text.indexOf(prefix, i)) != -1) {
            int start = newIndex;
            result.append(text.substring(i, start));

            int tagStart = start + prefixLength;

            // For "Hi <subst key=name>!" with name mapped to "Bob", the key is "name" and the
            // result is "Hi Bob!".
            String key = extractKey(text, tagStart);

            if (text.indexOf('>', tagStart) == -1) {
                // Unclosed placeholder: keep it and the rest of the text as is.
                i = start;
                break;
            }

            int tagEnd = tagStart + key.length();
            String value = (String) map.get(key);
            // Resume one past the closing '>'. Keys are matched exactly, with no trimming or quote
            // removal.
            i = tagEnd + 1;

            if (value != null) {
                result.append(value);
            }
        }

        // Copies the tail after the last placeholder, or the whole text when none was found.
        result.append(text.substring(i));

        return result.toString();
    }

    public static String substituteStream(InputStream s, Map map)
        throws IOException {

        // Bytes are decoded with the platform default charset.
        return substitute(new String(s.readAllBytes()), map);
    }

    public static String substituteFile(String path, Map map)
        throws IOException {
        InputStream f = new FileInputStream(path);

        try {
            return substituteStream(f, map);
        } finally {
            // A failure to close is ignored so it cannot replace the returned result or an
            // exception already in flight.
            try {
                f.close();
            } catch (Exception ex) {
            }
        }
    }
}
