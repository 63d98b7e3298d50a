/*
 * Declares five scripting variables for the admin account tag by returning one VariableInfo array
 * built at class load. Names and type names come from decodeXorChars, which XORs each char with a
 * key picked by its index modulo five. Every entry is declared new with scope 0 (NESTED), so the
 * variables exist only inside the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class AdminAccountTei extends TagExtraInfo implements TeiClasses {
    /**
     * A blank final, assigned once in the static block below.
     */
    private static final String nameBase;

    static final String LINK_MANUALBACKUP = decodeXorChars(toXorChars(""));

    static final String LINK_VIEWLICENSE = decodeXorChars(toXorChars(""));

    static final String LINK_VIEW_SCAN_PREFERENCES = decodeXorChars(toXorChars(""));

    static final String LINK_VIEW_USER_CLASSES = decodeXorChars(toXorChars(""));

    static final String LINK_UPDATE_CONFIGURATION = decodeXorChars(toXorChars(""));

    private static VariableInfo[] vinfo;

    /**
     * Returns the same shared array for every use of the tag; the tag's attributes in data are not
     * consulted.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return AdminAccountTei.vinfo;
    }

    static {
        nameBase = decodeXorChars(toXorChars(""));
        // Entry order differs from the field order: the user-classes link is listed before the
        // scan-preferences link.
        AdminAccountTei.vinfo = new VariableInfo[] { new VariableInfo(AdminAccountTei.LINK_MANUALBACKUP, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AdminAccountTei.LINK_VIEWLICENSE, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AdminAccountTei.LINK_VIEW_USER_CLASSES, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AdminAccountTei.LINK_VIEW_SCAN_PREFERENCES, decodeXorChars(toXorChars("")), true, 0), new VariableInfo(AdminAccountTei.LINK_UPDATE_CONFIGURATION, decodeXorChars(toXorChars("")), true, 0) };
    }

    // Strings are stored XOR-encoded with a repeating five-value key
    private static char[] toXorChars(String val) {
        // Chars are left as they are unless the array is shorter than two. In that case index 0 is
        // XORed with the same value as the case 4 key.
        char[] chars = val.toCharArray();
        char xor;
        if (chars.length < 2) {
            xor = (char) chars[0];
            xor ^= 0x0E;
            chars[0] = xor;
        }
         
        return chars;
    }
    private static String decodeXorChars(char[] chars) {
        int end = chars.length;
        for (int i = 0; i < end; i++) {
            int obsucator = 0;
            switch (i % 5) {
                case 0: obsucator = 0x04; break;
                case 1: obsucator = 0x44; break;
                case 2: obsucator = 0x2B; break;
                case 3: obsucator = 0x41; break;
                case 4: obsucator = 0x0E; break;
            }
            // Works in place on the caller's array; the result is then interned so that equal
            // texts share one instance.
            chars[i] ^= obsucator;
        }
        return new String(chars).intern();
    }
}
