/*
 * Holds a single string value under a key name and defines shared name constants for a service, a
 * root node and a set of preference groups. Each constant is built once at class load:
 * toScrambledChars produces a char array, and unscrambleString XORs it with a key that cycles over
 * five values and returns an interned string. groupDependencies maps a group name to the array of
 * group names it depends on. The static block registers one entry, which links the mailing list
 * group to the mailing list permission group.
 */
package com.welrelor.freedom.common;

import java.util.HashMap;

public class UserPreferenceDatum extends Datum {
    private String value;
    /**
     * Passes keyName to the Datum constructor and stores the value through setValue, so any
     * override of setValue in a subclass also runs during construction.
     */
    public UserPreferenceDatum(String keyName, String value) {
        super(keyName);
        this.setValue(value);
    }
    public String getValue() {
        return value;
    }
    public void setValue(String value) {
        this.value = value;
    }
	public static final String ROOT_DATUM_NAME = unscrambleString(toScrambledChars(""));
	
	public static final String SERVICE_NAME = unscrambleString(toScrambledChars(""));
	public static final String GROUP_MAIL = unscrambleString(toScrambledChars(""));
	public static final String GROUP_CALENDAR = unscrambleString(toScrambledChars(""));
	
	public static final String GROUP_WEB = unscrambleString(toScrambledChars(""));
	public static final String GROUP_MAIL_ALIASES = unscrambleString(toScrambledChars(""));
	public static final String GROUP_MAILDOMAIN_ALIASES = unscrambleString(toScrambledChars(""));
	public static final String GROUP_MAIL_CROSSDOMAIN_ALIASES = unscrambleString(toScrambledChars(""));
	public static final String GROUP_MAIL_IDENTITIES = unscrambleString(toScrambledChars(""));
	public static final String GROUP_BASE_DOMAIN = unscrambleString(toScrambledChars(""));
	public static final String GROUP_USER_CLASSES = unscrambleString(toScrambledChars(""));
	public static final String GROUP_LOGO = unscrambleString(toScrambledChars(""));
	public static final String GROUP_SYNC4J_ANCHOR = unscrambleString(toScrambledChars(""));
	public static final String GROUP_WELCOME_EMAIL = unscrambleString(toScrambledChars(""));
	public static final String GROUP_MAILING_LIST = unscrambleString(toScrambledChars(""));
	public static final String GROUP_MAILING_LIST_PERMISSION = unscrambleString(toScrambledChars(""));
	public static final String GROUP_MAILING_LIST_PROPERTIES = unscrambleString(toScrambledChars(""));
	public static final String GROUP_USER_GROUP = unscrambleString(toScrambledChars(""));
	public static final String GROUP_SMIME = unscrambleString(toScrambledChars(""));
	/**
	 * A raw, public, mutable static map from group name to String[]; any code can add or replace
	 * entries, and the static block below fills it after all the constants above have been
	 * assigned.
	 */
	public static HashMap groupDependencies = new HashMap();
	
	static {
		groupDependencies.put(GROUP_MAILING_LIST, new String[] {GROUP_MAILING_LIST_PERMISSION});
	}

    /**
     * Returns the characters of s; only a one-character input has its first character XORed with
     * 0x59, while longer inputs pass through unchanged.
     */
    private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x59;
        }
        return chars;
    }

    // XORs each character with a key that cycles over five values
    private static String unscrambleString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys by position are 4, 47, 13, 33, 89, repeating; for example, index 7 gives 7 % 5
            // = 2 and key 13.
            switch (i % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 89;
                    break;
            }
            // Works in place on the caller's array, and because XOR with the same key undoes
            // itself, running this loop twice on the same array gives back its original
            // characters.
            chars[i] = (char) (chars[i] ^ key);
        }
        // intern() returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }
}
