/*
 * Declares to the JSP translator the scripting variables the tree list tag exposes: level,
 * iteration counter and has-children flag, each nested and with its own type. The names and types
 * are built once when the class is initialized. The same array is returned for every tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DatumTreeListTei extends TagExtraInfo implements TeiClasses {
    /**
     * The static block below reads LEVEL when building vinfo, so this initializer must stay above
     * the block in the source.
     */
    static final String LEVEL = xorDecode(toXorChars(""));
    static final String HAS_CHILDREN;
    static final String ATTR_ITERATION_COUNTER;
    private static final String nameBase = xorDecode(toXorChars(""));
    /**
     * Shared by every instance and returned by every call to getVariableInfo.
     */
    private static VariableInfo vinfo[];

    public DatumTreeListTei() {
    }

    public VariableInfo[] getVariableInfo(TagData ti) {
        return vinfo;
    }

    private static char[] toXorChars(String v) {
        char ac[] = v.toCharArray();
        if (ac.length < 2)
            ac[0] ^= '#';
        return ac;
    }

    // Undoes the repeating XOR applied to the stored string constants.
    private static String xorDecode(char ac[]) {
        char ac1[] = ac;
        int i = ac1.length;
        for (int j = 0; j < i; j++) {
            char ac2[] = ac1;
            int k = j;
            ac2[k] ^= (char)(j % 5) != 0 ? (char)(j % 5) != 1 ? (char)(j % 5) != 2 ? (char)(j % 5) != 3 ? '#' : 'i' : 'L' : 'S' : 'D';
        }

        return (new String(ac1)).intern();
    }

    static  {
       HAS_CHILDREN = xorDecode(toXorChars(""));
       ATTR_ITERATION_COUNTER = xorDecode(toXorChars(""));
       // Scope 0 is VariableInfo.NESTED, so the three variables are visible only inside the tag
       // body, and true declares each as a new variable.
       vinfo = new VariableInfo[] {
           new VariableInfo(LEVEL, xorDecode(toXorChars("")), true, 0),
           new VariableInfo(ATTR_ITERATION_COUNTER, xorDecode(toXorChars("")), true, 0),
           new VariableInfo(HAS_CHILDREN, xorDecode(toXorChars("")), true, 0)
       };
    }
}
