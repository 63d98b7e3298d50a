package com.welrelor.util;

/**
 * An exception that wraps another throwable. The message combines the
 * given message with the class name and message of the wrapped throwable.
 */
public class WrappedException extends Exception implements ErrorSource {

    Throwable cause;
    private static String strings =
       decodeString(toKeyedChars(""));

    public WrappedException(String message, Throwable cause) {
        super(message + strings + cause.getClass().getName() + strings + cause.getMessage());
        this.cause = cause;
    }

    public Throwable getThrowable() {
        return cause;
    }

    // Masks the first character of single-character constants.
    private static char[] toKeyedChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x4c;
        }
        return chars;
    }

    // Decodes the XOR-masked string constants.
    private static String decodeString(char[] string) {
        for (int i = 0; i < string.length; i++) {
            int keyPart;
            switch (i % 5) {
                case 0: keyPart = 126; break;
                case 1: keyPart = 108; break;
                case 2: keyPart = 17; break;
                case 3: keyPart = 114; break;
                default: keyPart = 76; break;
            }
            string[i] = (char) (string[i] ^ keyPart);
        }
        return new String(string).intern();
    }
}
