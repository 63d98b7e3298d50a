/*
 * Repeats its body once for each of the twelve months. doStartTag builds a Calendar and a
 * SimpleDateFormat from pattern and the session locale. Each pass exposes a 1-based month number
 * and the formatted month name as page attributes. doAfterBody flushes the buffered body, advances
 * index and stops after index 11. doEndTag resets the fields, so a reused handler starts from
 * January with the default pattern.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.oldutil.TNode;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class MonthListTag extends BodyTagSupport
{
    int index;
    Calendar cal;
    DateFormat df;
    /**
     * Sets the default pattern; strings is static, so it is already set when an instance is
     * created.
     */
    String pattern = strings[3];

    private void reset()
    {
        cal = null;
        df = null;
        index = 0;
        pattern = strings[3];
    }

    public void setPattern(String s)
    {
        pattern = s;
    }

    @Override
    public int doEndTag()
        throws JspException
    {
        reset();
        return super.doEndTag();
    }

    public int doStartTag()
        throws JspException
    {
        boolean skip = BpathGetter.skipLoop;
        try
        {
            index = 0;
            pageContext.setAttribute(strings[2], Integer.toString(index + 1));
            cal = Calendar.getInstance();
            Locale locale;
            // Reads the locale stored in the session under strings[4], falling back to English
            // when it is absent.
            if((locale = (Locale)pageContext.getSession().getAttribute(strings[4])) == null)
                locale = Locale.ENGLISH;
            df = new SimpleDateFormat(pattern, locale);
            // first day of the month, month number from index
            cal.set(5, 1);
            // The day is set to 1 before the month so the month change cannot roll over; on the
            // 31st, setting February would otherwise land in March.
            cal.set(2, index);
            String s;
            pageContext.setAttribute(strings[1], s = df.format(cal.getTime()));
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            throw new JspTagException(strings[0] + throwable.getMessage());
        }
        if(TNode.enabled)
            BpathGetter.skipLoop = !skip;
        // Returns EVAL_BODY_BUFFERED, so the first pass is captured for doAfterBody.
        return 2;
    }

    public int doAfterBody()
        throws JspTagException
    {
        BodyContent bodycontent = getBodyContent();
        try
        {
            bodycontent.writeOut(getPreviousOut());
        }
        catch(Exception exception)
        {
            throw new JspTagException(strings[0] + exception.getMessage());
        }
        // The body is cleared after each pass so the next month's output does not repeat earlier
        // text.
        bodycontent.clearBody();
        // index runs from 0 to 11, so the body runs twelve times. Returning SKIP_BODY ends the
        // loop, while 2 (EVAL_BODY_AGAIN) runs the body again.
        if(index >= 11)
            return 0;
        index++;
        pageContext.setAttribute(strings[2], Integer.toString(index + 1));
        // Only the month changes; the day stays at 1 from doStartTag.
        cal.set(2, index);
        pageContext.setAttribute(strings[1], df.format(cal.getTime()));
        return 2;
    }

    private static char[] encodeChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= ')';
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

    // XOR keys used by decode(), cycled by character position
    private static final int flags[] = {
        90, 11, 80, 36, 41
    };

    private static String strings[] = {
        decode(encodeChars("")), decode(encodeChars("")), decode(encodeChars("")), decode(encodeChars("")), decode(encodeChars(""))
    };
}
