/*
 * Declares two scripting variables, named by VALUE and NAME, for the tag this info class is bound
 * to. Both are newly declared and scoped NESTED, so they exist only inside the tag body.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MonthListTei extends TagExtraInfo
{
    // XOR keys used by decode(), cycled by character position
    private static final int flags[] = {
        20, 98, 5, 39, 44
    };

    private static final String nameBase;
    static final String VALUE;
    /**
     * NAME is initialized here, before the static block that reads it, because field initializers
     * and static blocks run in textual order.
     */
    static final String NAME = decode(encodeChars(""));
    private static VariableInfo vinfo[];

    static 
    {
        nameBase = decode(encodeChars(""));
        VALUE = decode(encodeChars(""));
        // declare is true and scope is 0 (VariableInfo.NESTED), so the variables are visible only
        // between the tag's start and end.
        vinfo = (new VariableInfo[] {
            new VariableInfo(VALUE, decode(encodeChars("")), true, 0), new VariableInfo(NAME, decode(encodeChars("")), true, 0)
        });
    }

    public MonthListTei()
    {
    }

    public VariableInfo[] getVariableInfo(TagData tagdata)
    {
        // Returns the same shared array for every use, whatever attributes tagdata holds.
        return vinfo;
    }

    private static char[] encodeChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= ',';
        return ac;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char ac[])
    {
        int j = ac.length;
        for(int l = 0; l < j;)
        {
            int i = j;
            ac[l] ^= flags[l % flags.length];
            l++;
            j = i;
        }

        return String.valueOf(ac).intern();
    }
}
