/*
 * Reads the request's user-agent header and stores browser flags as Boolean page-scope attributes,
 * then includes the tag body. Each flag is a substring test on the header. The IE flag is also
 * combined with a version check from RequestUtils to set an old-IE flag.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.oldutil.TNode;
import com.welrelor.util.RequestUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class BrowserTag extends TagSupport
{
    private static String[] names = { xorDecode(toXorChars("")),xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),xorDecode(toXorChars("")),xorDecode(toXorChars(""))};

    public int doStartTag() throws JspException
    {
        boolean skp=BpathGetter.skipLoop;
        try
        {
            HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
            String userAgent = request.getHeader(names[7]);
            // A missing header is replaced by a fixed fallback, so the substring tests never see
            // null.
            if (userAgent==null) userAgent=names[0];
            boolean isIE = (userAgent.indexOf(names[4]) != -1);
            boolean isIENew = (userAgent.indexOf(names[13]) != -1);
            boolean isSafari = (userAgent.indexOf(names[2]) != -1);
            // The Safari test takes precedence, so these two flags are never both true.
            boolean isMozilla = (!isSafari) && (userAgent.indexOf(names[6]) != -1);
            boolean isMac = (userAgent.indexOf(names[9]) != -1);
            // Page scope keeps the flags visible to this page's body but not to other pages.
            pageContext.setAttribute(names[5], Boolean.valueOf(isIENew));
            pageContext.setAttribute(names[10], Boolean.valueOf(isIE));
            pageContext.setAttribute(names[1], Boolean.valueOf(isMozilla));
            pageContext.setAttribute(names[12], Boolean.valueOf(isSafari));
            pageContext.setAttribute(names[3], Boolean.valueOf(isMac));

            boolean isOldIE = false;
            if (isIE)
            {
                if (RequestUtils.parseRequestInfo(request).compareVersion(5,5,0,0)<0)
                {
                    isOldIE=true;
                }
            }
            pageContext.setAttribute(names[8], Boolean.valueOf(isOldIE));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure is printed and rethrown as JspTagException with a fixed prefix and the
            // original message.
            throw new JspTagException(names[11]+e.getMessage());
        }
        if (skp)
        TNode.enabled=!TNode.enabled;
        // EVAL_BODY_INCLUDE writes the body straight to the page output without buffering it.
        return EVAL_BODY_INCLUDE;
    }

    private static char [] toXorChars(String s)
    {
        char[] cs = s.toCharArray();
        if (cs.length < 2) cs[0]^=5;
        return cs;
    }

    private static String xorDecode(char [] cs)
    {
        char i = (char) cs.length;
        for(char a = 0; i > a; a++) {
            int b = a % 5;
            // XORs each char in place with one of five keys picked by index mod 5, then interns
            // the result.
            cs[a] = (char) (cs[a] ^ (b==0?124:b==1?68:b==2?29:b==3?49:5));
        }
        return new String(cs).intern();
    }
}
