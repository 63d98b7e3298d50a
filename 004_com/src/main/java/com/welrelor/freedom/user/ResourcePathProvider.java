/*
 * Supplies a fixed query text to UpdateBase. The text is computed once at class load by running a
 * constant through decodeChars and then decode. getQuery returns that same interned string on
 * every call, shared by all instances.
 */
package com.welrelor.freedom.user;

import com.welrelor.freedom.persistence.UpdateBase;

public class ResourcePathProvider extends UpdateBase {
    /**
     * Built during static initialization, so it is ready before any instance exists and never
     * changes.
     */
    private static String value = decode(decodeChars(""));

    protected String getQuery() throws Exception {
        return value;
    }

    private static char[] decodeChars(String encoded) {
        char[] charArr = encoded.toCharArray();
        // Only inputs shorter than two characters get this extra XOR on their first character.
        if (charArr.length < 2) {
            charArr[0] = (char) (charArr[0] ^ '4');
        }
        return charArr;
    }

    // XOR-decodes the obfuscated query text with a five-key cycle
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key follows i % 5, so positions 0, 5, 10 and so on share one key. Running the
            // same cycle twice gives back the original characters.
            switch (i % 5) {
                case 0:
                    key = 122;
                    break;
                case 1:
                    key = 105;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
