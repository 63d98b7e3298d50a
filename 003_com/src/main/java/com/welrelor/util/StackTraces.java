/*
 * Turns a throwable's stack trace into a string, returning a fixed fallback message if that fails.
 */
package com.welrelor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraces {
    private static String fallback = decodeString(decodeChars(""));

    public static String getStackTrace(Throwable error) {
        try {
            StringWriter result = new StringWriter();
            PrintWriter printer = new PrintWriter(result);
            // The PrintWriter writes straight into the StringWriter, so the text is complete once
            // this returns; closing a StringWriter has no effect.
            error.printStackTrace(printer);
            result.close();
            return result.toString();
        } catch (Exception failedToBuildMessage) {
            return fallback;
        }
    }

    private static char[] decodeChars(String xorText) {
        char[] result = xorText.toCharArray();
        if (result.length < 2) {
            result[0] = (char)(result[0] ^ '3');
        }
        return result;
    }

    /**
     * XORs each char in place with a key picked by its index modulo 5 and returns the interned
     * string.
     */
    private static String decodeString(char[] result) {
        int i = 0;
        for (int max = result.length; i < max; i++) {
            int keyByte;
            switch ((i) % 5) {
                default: keyByte = '3'; break;
                case 0: keyByte = 't'; break;
                case 1: keyByte = 'X'; break;
                case 2: keyByte = 1; break;
                case 3: keyByte = 13; break;
            }
            result[i] ^= keyByte;
        }
        return new String(result).intern();
    }

}
