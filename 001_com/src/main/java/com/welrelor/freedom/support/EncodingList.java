package com.welrelor.freedom.support;

import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.SortedMap;

/**
 * The character encodings a mail can be written in, as the compose page lists them: each row holds
 * the charset name and its description.
 */
public class EncodingList {
    private static String[][] encodings;

    public static synchronized String[][] getEncodings() {
        if (encodings == null) {
            SortedMap charsets = Charset.availableCharsets();
            String[][] rows = new String[charsets.size()][];
            int i = 0;
            for (Iterator it = charsets.values().iterator(); it.hasNext(); i++) {
                Charset charset = (Charset) it.next();
                rows[i] = new String[] { charset.name(), charset.displayName() };
            }
            encodings = rows;
        }
        return encodings;
    }
}
