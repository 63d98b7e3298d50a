package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.util.RequestUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag handler that publishes an error message, its stack trace and a flag
 * telling whether a message was present into the page context.
 *
 */

public class ErrorMessageTag extends TagSupport
    {
    // attribute names used by doStartTag, stored masked
    private static String[] strings =
        {
        unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
        unmask(toChars("")), unmask(toChars("")),
        };

    @Override
    public int doStartTag() throws JspException
        {
        // stash the text in the page context
        String str = (String)pageContext.findAttribute(strings[4]);
        if (str == null)
            {
            pageContext.setAttribute(strings[0], Boolean.FALSE);
            return EVAL_BODY_INCLUDE;
            }
        pageContext.setAttribute(strings[2], str);

        // stash the stack trace in the page context
        Throwable throwable = (Throwable)pageContext.findAttribute(strings[1]);
        if (throwable == null)
            str = strings[6];
        else
            {
            StringWriter stackTrace = new StringWriter();
            throwable.printStackTrace(new PrintWriter(stackTrace));
            str = stackTrace.toString();
            }
        pageContext.setAttribute(strings[5], str);

        HttpServletRequest request = (HttpServletRequest)pageContext.getRequest();
        str = RequestUtil.getHeaderOrAddress(request, BaseServlet.clientIpHeaderName);
        pageContext.setAttribute(strings[3], str);

        // set variable to true
        pageContext.setAttribute(strings[0], Boolean.TRUE);

        return EVAL_BODY_INCLUDE;
        }


    // Splits a masked string into its characters; a single character gets an extra mask step
    private static char[] toChars(String s)
        {
        char[] chars = s.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0xe;
        return chars;
        }


    // Removes the per-position character mask and returns the interned result
    private static String unmask(char[] chars)
        {
        for (int i = 0; i < chars.length; i++)
            {
            int key;
            switch (i % 5)
                {
                case 0:  key = 46; break;
                case 1:  key = 91; break;
                case 2:  key = 91; break;
                case 3:  key = 88; break;
                default: key = 14; break;
                }
            chars[i] = (char)(chars[i] ^ key);
            }
        return new String(chars).intern();
        }
    }
