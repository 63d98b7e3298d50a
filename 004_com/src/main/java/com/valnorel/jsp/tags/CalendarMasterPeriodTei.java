/*
 * Declares six scripting variables for a JSP tag through the TagExtraInfo contract. Each variable
 * name and type string is built once at class load by passing a literal through toXorChars and
 * then xorToString, and the finished VariableInfo array is shared by every call to
 * getVariableInfo, whatever TagData is passed in. Static fields initialize from top to bottom, so
 * the six ATTRIBUTE constants must stay declared above vinfo, which reads them.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarMasterPeriodTei extends TagExtraInfo implements TeiClasses {
    private static final String  nameBase         = xorToString(toXorChars(""));

    static final String          ATTRIBUTE_YEAR   = xorToString(toXorChars(""));
    static final String          ATTRIBUTE_MONTH  = xorToString(toXorChars(""));
    static final String          ATTRIBUTE_WEEK   = xorToString(toXorChars(""));
    static final String          ATTRIBUTE_DAY    = xorToString(toXorChars(""));
    static final String          ATTRIBUTE_TIME   = xorToString(toXorChars(""));
    static final String          ATTRIBUTE_START  = xorToString(toXorChars(""));

    /**
     * Every entry declares a new variable (true) with scope 0, the value of VariableInfo.NESTED,
     * so each variable exists only between the tag's start and end.
     */
    private static VariableInfo[] vinfo = new VariableInfo[]{
        new VariableInfo(ATTRIBUTE_YEAR, xorToString(toXorChars("")),
            true, 0),
        new VariableInfo(ATTRIBUTE_MONTH, xorToString(toXorChars("")),
            true, 0),
        new VariableInfo(ATTRIBUTE_WEEK, xorToString(toXorChars("")),
            true, 0),
        new VariableInfo(ATTRIBUTE_DAY,
            xorToString(toXorChars("")), true, 0),
        new VariableInfo(ATTRIBUTE_TIME,
            xorToString(toXorChars("")), true, 0),
        new VariableInfo(ATTRIBUTE_START,
            xorToString(toXorChars("")), true, 0)};

    /**
     * The same static array is returned on every call, so all callers share one instance and none
     * may change it.
     */
    public VariableInfo[] getVariableInfo(TagData _tagData) {
        return vinfo;
    }

    /**
     * Prepares a literal for xorToString: a one-character input has that character XORed with 0x52
     * first, while longer input comes back as its char array unchanged. The array comes fresh from
     * toCharArray, so xorToString may overwrite it in place.
     */
    private static char[] toXorChars(String s) {
        char                 mask = 0x52;
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= mask;
        }
        return chars;
    }

    // XOR with a five-character repeating key
    private static String xorToString(char[] chars) {
        char                 key0 = 'W';
        char                 key1 = 'O';
        char                 key2 = 'f';
        char                 key3 = '.';
        char                 key4 = 'R';
        // Position i is XORed with key number i % 5, so positions 0 and 5 share key0 and position
        // 7 uses key2. The default of 82 is always replaced, since i % 5 lies in 0..4. Interning
        // makes equal results share one String instance.
        for (int i = 0, length = chars.length; i < length; i++) {
            char                 key = 82;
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
