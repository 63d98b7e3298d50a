/*
 * Tells the JSP container which scripting variables the browser tag exposes in its body. The
 * constructor builds one array of five VariableInfo entries, each newly declared with the type
 * named by label and NESTED scope, and getVariableInfo returns that same array whatever TagData
 * holds.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class BrowserTei extends TagExtraInfo {
 
    private VariableInfo[] vinfo;

    private static final String nameBase;
    static final String IE;
    static final String MOZILLA;
    static final String SAFARI;
    static final String MAC;
    static final String MSIEOLD;	// true if the browser is IE older than 5.5

    public BrowserTei() {
        // NESTED makes each variable visible only inside the tag body, filled from the page-scope
        // attribute of the same name after doStartTag, so these names must match the ones the
        // handler stores.
        vinfo = new VariableInfo[]  {
            new VariableInfo(IE, label, true, VariableInfo.NESTED),
            new VariableInfo(MOZILLA, label, true, VariableInfo.NESTED),
            new VariableInfo(SAFARI, label, true, VariableInfo.NESTED),
            new VariableInfo(MAC, label, true, VariableInfo.NESTED),
            new VariableInfo(MSIEOLD, label, true, VariableInfo.NESTED)
        };
    }
    
    public VariableInfo[] getVariableInfo(TagData data)
    {
        return vinfo;
    }

    private static String label = decode(toChars(""));

    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] = (char)(chars[0]^77);
        return chars;
    }
    
    private static String decode(char[] chars)
    {
        int l = chars.length;
        for (int i=0; l>i; i++)
        {
            char c = chars[i];
            int xor;
            switch (i%5)
            {
            case 0: xor =16;break;
            case 1: xor =98;break;
            case 2: xor =54;break;
            case 3: xor =80;break;
            default:
                xor=77;break;
            }
            chars[i] = (char)(c^xor);
        }
        return new String(chars).intern();
    }
    /**
     * Static initializers finish before any instance exists, so label and these names are already
     * set when the constructor reads them.
     */
    static
    {
        MAC = decode(toChars(""));
        SAFARI = decode(toChars(""));
        nameBase = decode(toChars(""));
        IE = decode(toChars(""));
        MOZILLA = decode(toChars(""));
        MSIEOLD = decode(toChars(""));
    }
}
