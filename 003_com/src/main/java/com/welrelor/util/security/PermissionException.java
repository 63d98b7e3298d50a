/*
 * Security exception that keeps the exception it replaced, so code that catches SecurityException
 * can still reach the original through getWrapped.
 */
package com.welrelor.util.security;

public class PermissionException extends SecurityException
{
    Exception wrapped;

    /**
     * Message prefix placed before the wrapped exception's message.
     */
    private static String strings = decode(prepare(""));

    /**
     * Package-private, so only classes in this package create it.
     */
    PermissionException(Exception e) {
        super(strings + e.getMessage());
        wrapped = e;
    }

    public Exception getWrapped() {
        return wrapped;
    }

    // Decoding of the scrambled string constant
    private static char[] prepare(String s) {
        // Same one-char step as the bridge classes, with 0x21.
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x21;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // The key cycles every five chars by index.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 20; break;
                case 1: key = 66; break;
                case 2: key = 5; break;
                case 3: key = 36; break;
                default: key = 33; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
