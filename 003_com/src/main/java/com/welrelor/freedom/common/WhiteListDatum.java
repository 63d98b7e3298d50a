/*
 * Represents one whitelisted address, which is passed to the Datum constructor and also kept as
 * the value returned by getAddress. serviceName is a shared constant decoded once at class load by
 * XORing each character with a key that cycles over five values.
 */
package com.welrelor.freedom.common;

public class WhiteListDatum extends Datum {
    public static final String serviceName = unscrambleString(toScrambledChars(""));
    private String address;
    public WhiteListDatum(String address) {
        super(address);
        this.address = address;
    }
    public String getAddress() {
        return address;
    }

    /**
     * Only a one-character input has its first character XORed with 7; longer inputs pass through
     * unchanged.
     */
    private static char[] toScrambledChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 7;
        }
        return chars;
    }

    // XORs each character with a key that cycles over five values
    private static String unscrambleString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            // Keys by position are 121, 61, 108, 49, 7, repeating; for example, index 9 gives 9 %
            // 5 = 4 and key 7.
            switch (i % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 61;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
