/*
 * Prints the name of one month, chosen by a 0-based index and formatted with pattern (or a default
 * when pattern is unset). Formatting uses the session locale, or English when none is stored. The
 * index may be a bpath expression, resolved when it is set. doEndTag clears both fields for
 * handler reuse.
 */
package com.welrelor.util.jsp.tags;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class MonthNameTag extends TagSupport
{
    int num;
    String pattern;

    private void reset()
    {
        num = 0;
        pattern = null;
    }

    @Override
    public int doEndTag()
        throws JspException
    {
        reset();
        return super.doEndTag();
    }

    public void setIndex(Object obj)
    {
        // replaceBpath resolves the value, then its text is parsed as an int. The number is a
        // Calendar month, so 0 is January and 2 is March. Non-numeric text throws
        // NumberFormatException.
        num = Integer.parseInt(BpathGetter.replaceBpath(pageContext, obj).toString());
    }

    public void setPattern(String s)
    {
        pattern = s;
    }

    public int doStartTag()
        throws JspException
    {
        try
        {
            Calendar calendar = Calendar.getInstance();
            Locale locale;
            if((locale = (Locale)pageContext.getSession().getAttribute(strings[1])) == null)
                locale = Locale.ENGLISH;
            if(pattern == null)
                pattern = strings[2];
            SimpleDateFormat simpledateformat = new SimpleDateFormat(pattern, locale);
            // first day of the month, month number from num
            calendar.set(5, 1);
            // The day is already 1, so a month shorter than today's date does not roll into the
            // next month.
            calendar.set(2, num);
            String s = simpledateformat.format(calendar.getTime());
            pageContext.getOut().print(s);
            // Returns SKIP_BODY.
            return 0;
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
            throw new JspException(strings[0] + throwable);
        }
    }

    private static char[] encodeChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= '\016';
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
        74, 7, 36, 26, 14
    };

    private static String strings[] = {
        decode(encodeChars("")), decode(encodeChars("")), decode(encodeChars(""))
    };
}
