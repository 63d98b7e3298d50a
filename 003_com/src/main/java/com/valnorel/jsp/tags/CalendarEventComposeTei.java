/*
 * Declares one nested scripting variable, named by VI_LINK_UPDATE and typed by a second decoded
 * string. getVariableInfo returns the same static one-element array on every call and ignores its
 * TagData.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarEventComposeTei extends TagExtraInfo implements TeiClasses {
    static final String VI_LINK_UPDATE = decodeString(encodeChars(""));
    /**
     * Declared after VI_LINK_UPDATE so the name is already set when this array is built. Scope 0
     * is VariableInfo.NESTED, so the variable exists only inside the tag body.
     */
    private static final VariableInfo[] vinfo = { new VariableInfo(CalendarEventComposeTei.VI_LINK_UPDATE, decodeString(encodeChars("")), true, 0) };

    public VariableInfo[] getVariableInfo(final TagData data) {
        return CalendarEventComposeTei.vinfo;
    }

    private static char[] encodeChars(final String s) {
        final char[] array = s.toCharArray();
        if (array.length < 2) {
            array[0] ^= 'U';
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
            // Position i takes key number i % 5, so index 4 uses 85 and index 5 returns to 95.
            switch (i % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 63;
                    break;
                case 2:
                    key = 46;
                    break;
                case 3:
                    key = 113;
                    break;
                default:
                    key = 85;
                    break;
            }
            array[n] ^= key;
        }
        return new String(value).intern();
    }
}
