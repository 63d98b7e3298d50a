/*
 * Declares three nested scripting variables, named by the package-visible ID, INDEX and NAME
 * constants and each typed by a decoded class-name string. getVariableInfo returns one array built
 * at class load, whatever TagData it receives.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarDestinationTei extends TagExtraInfo implements TeiClasses {
    private static final String namebase = decodeString(encodeChars(""));
    static final String ID = decodeString(encodeChars(""));
    static final String INDEX = decodeString(encodeChars(""));
    static final String NAME = decodeString(encodeChars(""));
    /**
     * Must stay after the three name constants, because static fields initialise from top to
     * bottom. Scope 0 is VariableInfo.NESTED, so the variables exist only inside the tag body.
     */
    private static VariableInfo[] vinfo = new VariableInfo[] {
            new VariableInfo(CalendarDestinationTei.ID, decodeString(encodeChars("")), true, 0),
            new VariableInfo(CalendarDestinationTei.INDEX, decodeString(encodeChars("")), true, 0),
            new VariableInfo(CalendarDestinationTei.NAME, decodeString(encodeChars("")), true, 0) };

    public VariableInfo[] getVariableInfo(final TagData data) {
        return CalendarDestinationTei.vinfo;
    }

    private static char[] encodeChars(final String s) {
        final char[] array = s.toCharArray();
        if (array.length < 2) {
            // A string of fewer than two characters has its first character XORed with 'w'; other
            // strings are returned as they were.
            array[0] ^= 'w';
        }
        return array;
    }

    // Undoes the XOR masking of the string constants, cycling over five key values.
    private static String decodeString(final char[] value) {
        int i = 0;
        final char[] chars = value;
        final char[] array = chars;
        for (int length = chars.length; length > i; ++i) {
            final int n = i;
            final int key;
            // The key index is i % 5. Position 0 uses 8, and position 6 wraps to index 1 and uses
            // 2.
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 26;
                    break;
                case 3:
                    key = 125;
                    break;
                default:
                    key = 119;
                    break;
            }
            array[n] ^= key;
        }
        return new String(value).intern();
    }
}
