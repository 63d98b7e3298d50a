/*
 * A Datum that always reports itself as a folder, named by the given display name, and returns one
 * icon path shared by all instances. That path is decoded once at class load: toScrambledChars
 * produces a char array, and unscrambleString XORs each character with a key cycling over five
 * values and interns the result.
 */
package com.welrelor.freedom.common;

public class WombatAppFolderDatum extends Datum {
    public WombatAppFolderDatum(String displayName) {
        super(displayName);
    }

    public boolean isFolder() {
        return true;
    }
    
    private static String iconResourcePath = unscrambleString(toScrambledChars(""));
    
    public String getIconResourcePath() {
        return iconResourcePath;
    }

    /**
     * Only a one-character input has its first character XORed with 0x27; longer inputs are
     * returned unchanged.
     */
    private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x27;
        }
        return chars;
    }

    // XORs each character with a key that cycles over five values
    private static String unscrambleString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys by position are 41, 11, 102, 109, 39, repeating; for example, index 6 gives 6 %
            // 5 = 1 and key 11.
            switch (i % 5) {
                case 0:
                    key = 41;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 102;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
