/*
 * Declares the scripting variables for an event tag through the TagExtraInfo contract. There are
 * 23 name constants, each built once at class load from a literal through toXorChars and
 * xorToString, and vinfo holds one VariableInfo entry for each. getVariableInfo hands out that
 * single static array on every call, whatever TagData is passed. Static fields initialize in
 * textual order, so the name constants must stay above vinfo; a constant moved below it would
 * still be null when the array is built.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarMultiEventTei extends TagExtraInfo
                                   implements TeiClasses {
    static final String nameBase =
        xorToString(toXorChars(""));


    /**
     * The name constants are package-visible, and each of the 23 appears exactly once in vinfo.
     */
    static final String VI_ID            = xorToString(toXorChars(
                                               ""));
    static final String VI_IDCALENDAR    = xorToString(toXorChars(
                                               ""));
    static final String VI_TITLE         = xorToString(toXorChars(
                                               ""));
    static final String VI_LOCATION      = xorToString(toXorChars(
                                               ""));
    static final String VI_HASLOCATION   = xorToString(toXorChars(
                                               ""));
    static final String VI_DESCRIPTION   = xorToString(toXorChars(
                                               ""));
    static final String VI_START         = xorToString(toXorChars(
                                               ""));
    static final String VI_END           = xorToString(toXorChars(
                                               ""));
    static final String VI_START_OUTSIDE =
                                  xorToString(toXorChars(
                                               ""));
    static final String VI_END_OUTSIDE   = xorToString(toXorChars(
                                               ""));
    static final String VI_EDIT          = xorToString(toXorChars(
                                               ""));
    static final String VI_VIEW          = xorToString(toXorChars(
                                               ""));
    static final String VI_DELETE        = xorToString(toXorChars(
                                               ""));
    static final String VI_ISNEW         = xorToString(toXorChars(
                                               ""));
    static final String VI_LINK_UPDATE   =
                                  xorToString(toXorChars(
                                               ""));
    static final String VI_COLSPAN       = xorToString(toXorChars(
                                               ""));
    static final String VI_ROWSPAN       = xorToString(toXorChars(
                                               ""));
    static final String VI_HASEVENT      = xorToString(toXorChars(
                                               ""));
    static final String VI_WIDTH         = xorToString(toXorChars(
                                               ""));
    static final String CAN_WRITE        = xorToString(toXorChars(
                                               ""));
    static final String CAN_DELETE       = xorToString(toXorChars(
                                               ""));
    static final String INDEX            = xorToString(toXorChars(
                                               ""));
    static final String VI_REC_TYPE      = xorToString(toXorChars(
                                               ""));

    /**
     * Every entry declares a new variable with NESTED scope, so each exists only between the tag's
     * start and end. The entries follow their own order, not the order of the constants above. A
     * constant added without a matching entry here is never declared to the page.
     */
    private final static VariableInfo[] vinfo = new VariableInfo[]{
        new VariableInfo(VI_COLSPAN, xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_IDCALENDAR, xorToString(toXorChars("")),
                         true, VariableInfo.NESTED),
        new VariableInfo(VI_ROWSPAN, xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_WIDTH, xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_HASEVENT,
                         xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_ID, xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_TITLE, xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_LOCATION,
                         xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_DESCRIPTION, xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_START, xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_END, xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_START_OUTSIDE,
                         xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_END_OUTSIDE,
                         xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_EDIT, xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_VIEW, xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_DELETE,
                         xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_LINK_UPDATE,
                         xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(CAN_WRITE,
                         xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(CAN_DELETE,
                         xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(INDEX,
                         xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_ISNEW, xorToString(toXorChars("")),
                         true, VariableInfo.NESTED),
        new VariableInfo(VI_HASLOCATION,
                         xorToString(toXorChars("")), true,
                         VariableInfo.NESTED),
        new VariableInfo(VI_REC_TYPE,
                         xorToString(toXorChars("")), true,
                         VariableInfo.NESTED)
    };

    /**
     * The same static array is returned on every call, so it is shared and must not be changed by
     * callers.
     */
    public VariableInfo[] getVariableInfo(TagData _tagData) {
        return vinfo;
    } 
    /**
     * A one-character literal is XORed with 0x2f here, while longer input is passed on as its char
     * array untouched. Each class has its own helper pair with its own keys, so a literal copied
     * from another class would produce a different string here.
     */
    private static char[] toXorChars(String s) {
        char                 mask = 0x2f;
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= mask;
        }
        return chars;
    }


    // XOR with a five-character repeating key
    private static String xorToString(char[] chars) {
        char                 key0 = 0x36;
        char                 key1 = 0x32;
        char                 key2 = 0x60;
        char                 key3 = 0x09;
        char                 key4 = 0x2f;
        // Position i is XORed with key number i % 5, so positions 3 and 8 both use 0x09 and
        // position 9 uses 0x2f. The default of 45 is never kept, since the switch covers every
        // remainder. The changed array becomes an interned String.
        for (int i = 0, length = chars.length; i < length; i++) {
            char                 key = 45;
            switch (i % 5) {
                case 0:
                    key = key0;
                    break;
                case 1:
                    key = key1;
                    break;
                case 2:
                    key = key2;
                    break;
                case 3:
                    key = key3;
                    break;
                case 4:
                    key = key4;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
