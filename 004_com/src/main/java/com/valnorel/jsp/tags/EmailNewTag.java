/*
 * Writes one link per use. The container sets to, subject and text through the setters, and
 * doStartTag builds a mail-servlet URL from one fixed parameter plus whichever of those values are
 * non-null. It prints the URL to the page output, and doEndTag clears the fields afterward; the
 * tag's body is never evaluated.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.LinkActionUrlBuilder;
import com.welrelor.freedom.web.MailServlet;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.jsp.tags.BpathGetter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Prints a mail servlet link filled with the given recipient, subject and text.
 */
public class EmailNewTag
    extends TagSupport
{
    /**
     * Holds parameter names, the fixed parameter value and the error-message prefix, addressed by
     * index. Each entry is produced at class load by toXorChars and xorDecode.
     */
    private static String[] strings = { EmailNewTag.xorDecode(toXorChars(
        "")), EmailNewTag.xorDecode(toXorChars(
        "")),
            EmailNewTag.xorDecode(toXorChars("")),
            EmailNewTag.xorDecode(toXorChars(
            "")),
            EmailNewTag.xorDecode(toXorChars("")),
            EmailNewTag.xorDecode(toXorChars("")) };

    /** address destination */
    private String to;

    /** email subject */
    private String subject;

    /** body text */
    private String text;

    /**
     * Called from doEndTag so that a handler instance the container reuses does not carry a
     * previous use's attributes into a later use that omits them.
     */
    private void reset()
    {
        to = null;
        subject = null;
        text = null;
    }

    public int doEndTag()
        throws JspException
    {
        reset();
        return super.doEndTag();
    }

    /**
     * The container calls each setter only for an attribute present on the tag, so an unset
     * attribute keeps the null left by reset.
     */
    public void setTo(final String toArg)
        throws Exception
    {
        to = toArg;
    }

    public void setSubject(final String subjectArg)
        throws Exception
    {
        subject = subjectArg;
    }

    public void setText(final String textArg)
        throws Exception
    {
        text = textArg;
    }

    public int doStartTag()
        throws JspException
    {
        try
        {
            LinkActionUrlBuilder bldr = new LinkActionUrlBuilder(this,
                pageContext);
            bldr.setServletName(MailServlet.servletName);
            bldr.clear();
            // The fixed parameter strings[2], with value strings[0], is put on every link. The
            // three optional parameters follow only when their attribute was given, so an omitted
            // attribute leaves its parameter out of the URL.
            bldr.setParameter(EmailNewTag.strings[2], EmailNewTag.strings[0]);
            if (to != null)
            {
                // Only the recipient passes through BpathGetter.replaceBpathString. Its result
                // overwrites the field, which reset later discards.
                to = BpathGetter.replaceBpathString(pageContext, to);
                bldr.setParameter(EmailNewTag.strings[1], to);
            }
            if (subject != null)
            {
                bldr.setParameter(EmailNewTag.strings[4], subject);
            }
            if (text != null)
            {
                bldr.setParameter(EmailNewTag.strings[5], text);
            }
            final String location = bldr.toUrl();
            // The URL is printed directly into the page output. Because SKIP_BODY is returned
            // below, any body content is ignored.
            pageContext.getOut().print(location);
        }
        catch (Exception e)
        {
            // Only Exception is caught, so Errors propagate unwrapped. Other failures are logged
            // and rethrown with strings[3] prepended to the cause's message.
            AbstractLogger.getInstance().logException(0, e);
            throw new JspTagException(EmailNewTag.strings[3] + e.getMessage());
        }
        return SKIP_BODY;
    }

    /**
     * Returns the characters of in. When the array is shorter than two, the first character is
     * first XORed with 0x36, this class's key for indexes whose remainder mod 5 is 4.
     */
    private static char[] toXorChars(final String in)
    {
        final char[] chars = in.toCharArray();
        if (chars.length < 2)
        {
            chars[0] ^= 0x36;
        }
        return chars;
    }

    /**
     * XORs each character of net in place with the key at position i % 5; for example, index 8
     * uses the index-3 key, 89. The result is interned.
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
                    key = 17;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 96;
                    break;
                case 3:
                    key = 89;
                    break;
                default:
                    key = 54;
                    break;
            }
            net[i] ^= (char) key;
        }
        return (new String(net)).intern();
    }
}
