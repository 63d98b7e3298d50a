/*
 * Declares six scripting variables for a tag body, all of the type named by varClassName. Each is
 * declared new and NESTED, so it exists only between the start and end tags. The same array is
 * returned for every tag use, whatever its attributes.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class BrowserTei extends TagExtraInfo
{
    private static final String   nameBase = xorDecode(toXorChars(""));
    static final String IE_VISTA =xorDecode(toXorChars(""));
    static final String IE =xorDecode(toXorChars(""));
    static final String MOZILLA =xorDecode(toXorChars(""));
    static final String SAFARI  =xorDecode(toXorChars(""));
    static final String MAC =xorDecode(toXorChars(""));
    static final String MSIEOLD =xorDecode(toXorChars(""));
    /**
     * Although varClassName is declared below, it is static and set at class initialization, so it
     * is already set when this instance array is built.
     */
    private VariableInfo[] vinfo =
    {
        new VariableInfo(IE_VISTA, varClassName, true, VariableInfo.NESTED),
        new VariableInfo(IE, varClassName, true, VariableInfo.NESTED),
        new VariableInfo(MOZILLA,varClassName,true,VariableInfo.NESTED),
        new VariableInfo(SAFARI,varClassName,true,VariableInfo.NESTED),
        new VariableInfo(MAC,varClassName,true,VariableInfo.NESTED),
        new VariableInfo(MSIEOLD, varClassName, true, VariableInfo.NESTED),
    };
    private static String varClassName = xorDecode(toXorChars(""));

    public VariableInfo[] getVariableInfo(TagData data)
    {
        return vinfo;
    }

    private static char [] toXorChars(String s)
        {
            char[] cs = s.toCharArray();
            if (cs.length < 2) cs[0]^=19;
            return cs;
        }

        private static String xorDecode(char [] cs)
        {
            char i = (char) cs.length;
            for(char a = 0; i > a; a++) {
                int b = a % 5;
                // XORs each char in place with one of five keys chosen by index mod 5, then
                // interns the string.
                cs[a] = (char) (cs[a] ^ (b==0?71:b==1?17:b==2?2:b==3?59:19));
            }
            return new String(cs).intern();
        }

}
