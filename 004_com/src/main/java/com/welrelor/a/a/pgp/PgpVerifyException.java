/*
 * PGPException that carries a failure code. The constructor chooses the message from the strings
 * table by that code, and getCode returns the code unchanged for callers that branch on it.
 */
package com.welrelor.a.a.pgp;

import org.bouncycastle.openpgp.PGPException;

public class PgpVerifyException extends PGPException
{
    public static int FAILURE_SIGNATURE = 1;
    public static int FAILURE_KEY = 2;
    public static int FAILURE_OTHER = 3;

    private int code;

    /**
     * Filled during class initialization, so it is ready before any constructor runs.
     */
    private static String [] strings = { decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")) };

    public PgpVerifyException(int code)
    {
        // FAILURE_SIGNATURE selects strings[1] and FAILURE_KEY selects strings[2]. FAILURE_OTHER
        // and any unrecognised code fall back to strings[0], yet the given code is still stored as
        // is.
        super((code == FAILURE_SIGNATURE ? strings[1] :
            (code == FAILURE_KEY ? strings[2] : strings[0])));
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    private static char[] decodeChars(final String constant)
    {
        final char[] chars = constant.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x13;
        return chars;
    }

    /**
     * XORs each char with a key that repeats every five positions, then interns the result.
     */
    private static String decodeString(final char[] chars) {
        int counter = 0;
        final int length = chars.length;
        while (counter < length) {
            int key;
            switch (counter % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 39;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[counter] ^= key;
            ++counter;
        }
        return (new String(chars)).intern();
    }
}
