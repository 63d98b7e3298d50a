/*
 * Declares one scripting variable for a tag at translation time. Its name comes from a tag
 * attribute, its type is a fixed string, and it is declared new and visible only after the end
 * tag.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class BodyGrabTei extends TagExtraInfo
{
    /**
     * Decoded once at class load. The first entry is the attribute key that holds the variable
     * name, and the second is the variable's class name.
     */
    private static String [] attributeNames =
     {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars(""))
     };

    public VariableInfo[] getVariableInfo(TagData data)
    {
        String constVarName = (String) data.getAttribute(attributeNames[0]);

        // AT_END exposes the variable to the page only after the closing tag, not inside the body.
        VariableInfo varInfo1 = new VariableInfo(constVarName, attributeNames[1], true, VariableInfo.AT_END);
        return new VariableInfo[] { varInfo1 };
    }

    private static char [] toXorChars(String s)
    {
        char[] cs = s.toCharArray();
        if (cs.length < 2) cs[0]^=39;
        return cs;
    }

    private static String xorDecode(char [] cs)
    {
        char i = (char) cs.length;
        for(char a = 0; i > a; a++) {
            int b = a % 5;
            // Each char is XORed in place with one of five keys chosen by index mod 5. The result
            // is interned, so equal strings share one instance.
            cs[a] = (char) (cs[a] ^ (b==0?24:b==1?23:b==2?36:b==3?77:39));
        }
        return new String(cs).intern();
    }
}
