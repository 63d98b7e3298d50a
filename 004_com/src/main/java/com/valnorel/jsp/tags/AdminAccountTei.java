/*
 * Declares the five link variables of an admin account tag to the JSP translator. As in the
 * account declarations, names and class names are decoded once at class initialization and
 * gathered into one shared VariableInfo array. That array is returned for every tag use.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class AdminAccountTei extends TagExtraInfo implements TeiClasses {
    private static final String nameBase = decipher(toXorChars(""));
    static final String LINK_MANUALBACKUP = decipher(toXorChars(""));
    static final String LINK_VIEWLICENSE = decipher(toXorChars(""));
    static final String LINK_VIEW_SCAN_PREFERENCES = decipher(toXorChars(""));
    static final String LINK_VIEW_USER_CLASSES = decipher(toXorChars(""));
    static final String LINK_UPDATE_CONFIGURATION = decipher(toXorChars(""));
    /**
     * Reads the five name constants above, so they must stay declared first. Each entry declares a
     * new variable with scope 0 (NESTED), visible only inside the tag body.
     */
    private static VariableInfo[] vinfo = {
            new VariableInfo(LINK_MANUALBACKUP, decipher(toXorChars("")), true, 0),
            new VariableInfo(LINK_VIEWLICENSE, decipher(toXorChars("")), true, 0)
            , new VariableInfo(LINK_VIEW_USER_CLASSES, decipher(toXorChars("")), true, 0),
            new VariableInfo(LINK_VIEW_SCAN_PREFERENCES, decipher(toXorChars(""))
                    , true, 0),
            new VariableInfo(LINK_UPDATE_CONFIGURATION, decipher(toXorChars("")), true, 0)};

    /**
     * Returns the same shared array whatever the tag's attributes are.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }

    /**
     * For inputs shorter than two chars, applies 0x7a to the first char. With decipher's 89 at
     * index 0, a one-char input is XORed with 0x7a ^ 0x59 = 0x23 overall.
     */
    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length<2)
            chars[0] ^= 0x7a;
        return chars;
    }

    /**
     * XORs the array in place from the end back to index 0, choosing the mask by index modulo 5:
     * 89, 68, 94, 114, then default 122. Index 7, for instance, has remainder 2 and uses 94. The
     * result is interned.
     */
    private static String decipher(char[] cipherBytes) {
        String clearText;
        char[] bytes;
        char mask;
        int len2;

        for (len2 = cipherBytes.length, bytes = cipherBytes;
                     len2 > 0; len2--) {
            // prepare mask...
                switch ((len2-1) % 5) {
                    case 0 :
                        (mask) = (char) (89);
                        break;
                    case 1 :
                        (mask) = (char) (68);
                        break;
                    case 2 :
                        (mask) = (char) (94);
                        break;
                    case 3 :
                        (mask) = (char) (114);
                        break;
                    default:
                        (mask) = (char) (122);
                }
                // and xor...
                (bytes[len2-1]) = (char) ((bytes[len2-1]) ^ (mask));
        }
        clearText = new String(bytes);
        clearText = clearText.intern();
        return clearText;
    }
}
