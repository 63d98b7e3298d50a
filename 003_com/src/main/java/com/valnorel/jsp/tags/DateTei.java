/*
 * Tells the JSP translator which scripting variables the tag declares: three variables for day of
 * month, month and year, all of one type. getVariableInfo ignores the tag data and always returns
 * the single array built with the instance.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DateTei extends TagExtraInfo {
    static final String DAYOFMONTH = xorDecode(toXorChars(""));
    static final String MONTH = xorDecode(toXorChars(""));
    static final String YEAR = xorDecode(toXorChars(""));
    private static final String nameBase = xorDecode(toXorChars(""));
    private static String variableType = xorDecode(toXorChars(""));
    /**
     * Scope 0 is VariableInfo.NESTED, so the variables exist only between the start and end tags,
     * and true declares each as a new variable. The same array is returned to every caller, so
     * callers must not modify it.
     */
    private VariableInfo vinfo[] = {
        new VariableInfo(DAYOFMONTH, variableType, true, 0), new VariableInfo(MONTH, variableType, true, 0), new VariableInfo(YEAR, variableType, true, 0)
    };

public DateTei() {
    }

    public VariableInfo[] getVariableInfo(TagData ti) {
        return vinfo;
    }

    private static char[] toXorChars(String v) {
        char ac[] = v.toCharArray();
        if (ac.length < 2)
            ac[0] ^= ';';
        return ac;
    }

    // Undoes the repeating XOR applied to the stored string constants.
    private static String xorDecode(char ac[]) {
        char ac1[] = ac;
        int i = ac1.length;
        for (int j = 0; j < i; j++) {
            char ac2[] = ac1;
            int k = j;
            // The key depends only on the position modulo five, so the same key repeats every
            // fifth char.
            ac2[k] ^= (char)(j % 5) != 0 ? (char)(j % 5) != 1 ? (char)(j % 5) != 2 ? (char)(j % 5) != 3 ? ';' : '[' : 'M' : 'F' : '?';
        }

        return (new String(ac1)).intern();
    }

}
