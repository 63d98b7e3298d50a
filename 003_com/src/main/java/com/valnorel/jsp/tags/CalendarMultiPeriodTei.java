/*
 * Declares the three scripting variables that the multi-period tag exposes in its body, each newly
 * declared and NESTED, so they exist only between the tag's start and end. The variable names and
 * type names are built at class load by XOR-ing their characters with a key that cycles every five
 * positions. getVariableInfo returns the same shared array whatever TagData it receives.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tag Extra Info for the calendar multi-period tag
 */
public class CalendarMultiPeriodTei extends TagExtraInfo implements TeiClasses {

    private static final String nameBase =
            decodeString(encodeChars(""));
    /**
     * Package-visible so that other classes here can use the same attribute names.
     */
    static final String ATTRIBUTE_TIME =
            decodeString(encodeChars(""));
    static final String ATTRIBUTE_COLUMNS =
            decodeString(encodeChars(""));
    static final String ATTRIBUTE_COMPOSE =
            decodeString(encodeChars(""));
    /**
     * Each entry pairs a variable name with its type name; true marks the variable as newly
     * declared.
     */
    private static VariableInfo vinfo[] = {
        new VariableInfo(
        ATTRIBUTE_COMPOSE,
        decodeString(encodeChars("")),
        true, VariableInfo.NESTED),
        new VariableInfo(
        ATTRIBUTE_COLUMNS,
        decodeString(encodeChars("")),
        true, VariableInfo.NESTED),
        new VariableInfo(
        ATTRIBUTE_TIME,
        decodeString(encodeChars("")),
        true, VariableInfo.NESTED)
    };

    public VariableInfo[] getVariableInfo(TagData td) {
        return vinfo;
    }

    /**
     * Changes a one-character string by XOR with 'W'; longer strings are left to decodeString.
     */
    private static char[] encodeChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length < 2) {
            cs[0] = (char) (cs[0] ^ 'W');
        }
        return cs;
    }

    /**
     * The key cycles through five characters by position; applying the routine twice gives back
     * the input.
     */
    private static String decodeString(char[] cs) {
        for (int i = 0, ilen = cs.length; i < ilen; i++) {
            int k;
            switch (i % 5) {
                case 0:
                    k = 'C';
                    break;
                case 1:
                    k = '?';
                    break;
                case 2:
                    k = ':';
                    break;
                case 3:
                    k = 'M';
                    break;
                default:
                    k = 'W';
                    break;
            }
            cs[i] = (char) (cs[i] ^ k);
        }
        return new String(cs).intern();
    }
}
