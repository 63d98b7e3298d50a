/*
 * Prints the request's context path into the page output and skips the body. getContextBase is
 * public and static, so other code can get the same path without the tag. Failures print a stack
 * trace and become a JspTagException with a fixed prefix.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class ContextBaseTag extends TagSupport
{

    private static String errorPrefix = xorDecode(toXorChars(""));

    public int doStartTag() throws JspException
    {
        try
        {
            String value = getContextBase(pageContext);
            pageContext.getOut().print(value);
            return SKIP_BODY;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new JspTagException(errorPrefix+e.getMessage());
        }
    }

    /**
     * Returns HttpServletRequest.getContextPath: empty for the root context, otherwise starting
     * with "/" and with no trailing slash.
     */
    public static final String getContextBase (PageContext pageContext)
    {

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        String contextBase = request.getContextPath();
        return contextBase;
    }

    private static char [] toXorChars(String s)
    {
        char[] cs = s.toCharArray();
        // For a one-character input, the char is first XORed with an extra key.
        if (cs.length < 2) cs[0]^=46;
        return cs;
    }

    private static String xorDecode(char [] cs)
    {
        char i = (char) cs.length;
        for(char a = 0; i > a; a++) {
            int b = a % 5;
            // XORs each char in place with one of five keys chosen by index mod 5, then interns
            // the result.
            cs[a] = (char) (cs[a] ^ (b==0?90:b==1?107:b==2?90:b==3?95:46));
        }
        return new String(cs).intern();
    }
}
