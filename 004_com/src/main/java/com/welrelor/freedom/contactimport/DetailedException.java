/*
 * Variant of CodedException that appends a fixed decoded suffix to every message. The int
 * constructor builds its text from the same codes table as buildMessage, but without
 * buildMessage's leading text. The String constructor appends the suffix to the caller's detail.
 * It has its own toXorChars and decode with different keys, because the parent's helpers are
 * private.
 */
package com.welrelor.freedom.contactimport;

public class DetailedException extends CodedException {
    private static String suffix = decode(toXorChars(""));

    public DetailedException(int code) {
        // Both longs of the row go through encodeLower; a zero second long is skipped rather than
        // encoded.
        super(BitEncoder.encodeLower(lookupCode(code, 0)) +
                (lookupCode(code, 1) == 0L ? "" :
                 BitEncoder.encodeLower(lookupCode(code, 1))) + suffix);
    }

    public DetailedException(String detail) {
        super(detail + suffix);
    }

    // A single-character string gets an extra XOR pass before decoding.
    private static char[] toXorChars(String s) {
        char[] ac = s.toCharArray();
        if (ac.length < 2) {
            ac[0] ^= 'k';
        }
        return ac;
    }

    // Reverses the rotating XOR applied to the string constants.
    private static String decode(char[] ac) {
        char ac2[] = ac;
        int j = ac2.length;
        // The key repeats every five characters: index 5 gives 5 % 5 = 0, so the key is 102.
        for (int i = 0; j > i; i++) {
            char c = ac2[i];
            int k;
            switch (i % 5) {
                case 0: // '\0'
                    k = 102;
                    break;

                case 1: // '\001'
                    k = 31;
                    break;

                case 2: // '\002'
                    k = 18;
                    break;

                case 3: // '\003'
                    k = 37;
                    break;

                default:
                    k = 107;
                    break;
            }
            ac2[i] = (char) (c ^ k);
        }

        return (new String(ac2)).intern();
    }
}
