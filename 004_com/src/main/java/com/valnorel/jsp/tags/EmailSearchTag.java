/*
 * Publishes two URLs as page attributes for the tag body. The first targets the action servlet and
 * carries two fixed parameters plus a current-time parameter. The second is built on a fresh
 * builder that keeps only the parameter named strings[2] before adding its own fixed parameter for
 * the mail servlet. Names and values come from the indexed strings table filled at class load, and
 * errors are logged and wrapped in a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.LinkActionUrlBuilder;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;

public class EmailSearchTag
    extends javax.servlet.jsp.tagext.TagSupport
{
    /**
     * strings[1] is the parameter name used in both URLs, with value strings[4] in the first URL
     * and strings[0] in the second.
     */
    private static String[] strings = { EmailSearchTag.xorDecode(toXorChars(
        "")), EmailSearchTag.xorDecode(
        toXorChars("")),
            EmailSearchTag.xorDecode(toXorChars("")),
            EmailSearchTag.xorDecode(toXorChars(
            "")),
            EmailSearchTag.xorDecode(toXorChars("")),
            EmailSearchTag.xorDecode(toXorChars("")),
            EmailSearchTag.xorDecode(toXorChars("")),
            EmailSearchTag.xorDecode(toXorChars(""))
            , EmailSearchTag.xorDecode(toXorChars("")) };
    public int doStartTag()
        throws JspException
    {
        try 
        {
            LinkActionUrlBuilder bldr = new LinkActionUrlBuilder(this, pageContext);
            bldr.clear();
            bldr.setServletName(com.welrelor.freedom.web.ActionServlet.servletName);
            bldr.setParameter(strings[1] , strings[4]);
            bldr.setParameter(strings[7] ,strings[3]);
            // System.currentTimeMillis gives a new value on each render, so the first URL's text
            // changes between page loads.
            bldr.setParameter(strings[2],
                                            java.lang.Long.toString(System.currentTimeMillis()));
            pageContext.setAttribute(strings[6],bldr.toUrl());

            // bldr2 is a separate builder, so the parameters set on bldr above are not applied to
            // it.
            final LinkActionUrlBuilder bldr2 = new LinkActionUrlBuilder(this, pageContext);
            // retainOnly is given strings[2], the same name that carries the time value in the
            // first URL.
            bldr2.retainOnly(new String[] {strings[2]});
            bldr2.setServletName(com.welrelor.freedom.web.MailServlet.servletName);
            bldr2.setParameter(strings[1] , strings[0]);
            pageContext.setAttribute(strings[8],bldr2.toUrl());
            // The body is included once, after both URL attributes are in page scope.
            return  EVAL_BODY_INCLUDE;
        }
        catch(Exception e) 
        {
            com.welrelor.util.AbstractLogger.getInstance().logException(0,e);
            throw new JspTagException(strings[5] + e.getMessage());
        }
    }

    /**
     * Returns the characters of in. When the array is shorter than two, the first character is
     * first XORed with 0xD, this class's key for indexes whose remainder mod 5 is 4.
     */
    private static char[] toXorChars(final String in)
    {
        final char[] chars = in.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0xD;
        }
        return chars;
    }

    /**
     * XORs each character of net in place with the key at position i % 5; for example, index 5
     * wraps back to the index-0 key, 91. The result is interned.
     */
    private static String xorDecode(char[] net)
    {
        for (int i = 0, chrslen = net.length; chrslen > i; ++i)
        {
            // repeating five-character xor key
            final int key;
            switch (i % 5)
            {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 5;
                    break;
                default:
                    key = 13;
                    break;
            }
            net[i] ^= (char) key;
        }
        return (new String(net)).intern();
    }

}
