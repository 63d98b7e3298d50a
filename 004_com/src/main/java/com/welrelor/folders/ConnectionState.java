/*
 * Models the four IMAP connection states as fixed instances, each pairing an int code with a
 * label. The private constructor means no other instances can exist, so states can be compared by
 * reference or by getCode. Codes 0 to 3 match the STATE_ constants, which can be used in switch
 * statements.
 */
package com.welrelor.folders;

/**
 * ConnectionState. State of an IMAP connection.
 */
public class ConnectionState {
    private int code;
    private String label;
    public static final int STATE_NOT_AUTHENTICATED = 0;
    public static final int STATE_AUTHENTICATED = 1;
    public static final int STATE_SELECTED = 2;
    public static final int STATE_LOGOUT = 3;
    /**
     * Each label is produced by decodeString once, when the class loads, and is interned.
     */
    public static final ConnectionState NOT_AUTHENTICATED = new ConnectionState(STATE_NOT_AUTHENTICATED,
            decodeString(toKeyChars("")));
    public static final ConnectionState AUTHENTICATED = new ConnectionState(STATE_AUTHENTICATED,
            decodeString(toKeyChars("")));
    public static final ConnectionState SELECTED = new ConnectionState(STATE_SELECTED,
            decodeString(toKeyChars("")));
    public static final ConnectionState LOGOUT = new ConnectionState(STATE_LOGOUT,
            decodeString(toKeyChars("")));

    private ConnectionState(int code, String label) {
        this.code = code;
        this.label = label;
    }

    public int getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    private static char[] toKeyChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x74;
        }
        return chars;
    }

    /**
     * Works in place on the passed array; the key repeats every five characters, so index 7 uses
     * the same key as index 2, and the interned result lets equal labels share one String.
     */
    private static String decodeString(char[] chars) {
        // XOR each character with a five-step rotating key
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 15; break;
                case 1: key = 61; break;
                case 2: key = 125; break;
                case 3: key = 58; break;
                default: key = 116; break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
