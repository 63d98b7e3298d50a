/*
 * Represents a preference group node that always reports itself as a folder and as not visible.
 * Every instance returns one icon path, which is decoded once at class load by the same
 * cycling-XOR scheme used in the other files, with its own key values.
 */
package com.welrelor.freedom.common;

public class UserPreferenceGroupDatum extends Datum {
	private static String iconResourcePath = unscrambleString(toScrambledChars(""));
	public UserPreferenceGroupDatum(String displayName) {
        super(displayName);
    }
    public boolean isFolder() {
        return true;
    }
    public String getIconResourcePath() {
        return iconResourcePath;
    }
    public boolean isVisible() {
        return false;
    }

    /**
     * Only a one-character input has its first character XORed with 0x55; longer inputs are
     * returned unchanged.
     */
    private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x55;
        }
        return chars;
    }

    // XORs each character with a key that cycles over five values
    private static String unscrambleString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys by position are 59, 109, 57, 96, 85, repeating; index 5 wraps to 59.
            switch (i % 5) {
                case 0:
                    key = 59;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 85;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
