/*
 * Runtime exception whose message is either passed in directly or built from a numeric key.
 * buildMessage looks up two longs for the key in the codes table and turns each into text with
 * BitEncoder.encodeLower, after text from a fixed long; a zero second long adds nothing. The
 * static decode and toXorChars helpers produce the string constants when the class loads.
 */
package com.welrelor.freedom.contactimport;

public class CodedException extends RuntimeException
        implements LicenseConstants {

    public static String lastMessage;
    private static final long codes[][] = {
    };
    public static final int FORMAT_VERSION = 2;
    public static final String PREFIX = decode(toXorChars("" +
            ""));

    public CodedException(String message) {
        super(message);
    }

    /**
     * Keys are 1-based: key 1 reads row 0. The offset picks the column, 0 or 1 as buildMessage
     * uses it.
     */
    public static long lookupCode(int index, int offset) {
        return codes[index - 1][offset];
    }

    public static final String buildMessage(int key) {
        return BitEncoder.encodeRaw(-9204909454536411956L) +
                BitEncoder.encodeLower(lookupCode(key, 0)) +
                (
                        lookupCode(key, 1) == 0L ? "" : BitEncoder.encodeLower(lookupCode(key, 1))
                );
    }

    public CodedException(int index) {
        super(buildMessage(index));
    }

    // A single-character string gets an extra XOR pass before decoding.
    private static char[] toXorChars(String s) {
        char[] ac = s.toCharArray();
        if (ac.length < 2) {
            ac[0] ^= '8';
        }
        return ac;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decode(char[] ac) {
        char ac2[] = ac;
        int j = ac2.length;
        // The XOR key repeats every five characters: index 7 gives 7 % 5 = 2, so the key is 9.
        for (int i = 0; j > i; i++) {
            char c = ac2[i];
            int k;
            switch (i % 5) {
                case 0: // '\0'
                    k = 74;
                    break;

                case 1: // '\001'
                    k = 113;
                    break;

                case 2: // '\002'
                    k = 9;
                    break;

                case 3: // '\003'
                    k = 4;
                    break;

                default:
                    k = 56;
                    break;
            }
            ac2[i] = (char) (c ^ k);
        }

        // Interning makes equal decoded constants share one String instance.
        return (new String(ac2)).intern();
    }
}
