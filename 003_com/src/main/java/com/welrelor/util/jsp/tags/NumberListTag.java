/*
 * Repeats its body for index = from, from+step, and so on, exposing the current index as an
 * Integer page attribute. doStartTag sets index to from and buffers the first pass. Each
 * doAfterBody writes the pass out, then either stops or advances by step. doEndTag restores from,
 * to and index to 0 and step to 1.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class NumberListTag extends BodyTagSupport
{
    int index;
    int from;
    int to;
    int step;

    public NumberListTag()
    {
        // Step defaults to 1, so omitting it counts up by one.
        step = 1;
    }

    private void reset()
    {
        to = 0;
        from = 0;
        index = 0;
        step = 1;
    }

    @Override
    public int doEndTag()
        throws JspException
    {
        reset();
        return super.doEndTag();
    }

    public void setFrom(Integer integer)
    {
        from = integer.intValue();
    }

    public void setTo(Integer integer)
    {
        to = integer.intValue();
    }

    public void setStep(Integer integer)
    {
        step = integer.intValue();
    }

    public void setFrom(int i)
    {
        from = i;
    }

    public void setTo(int i)
    {
        to = i;
    }

    public void setStep(int i)
    {
        step = i;
    }

    public int doStartTag()
        throws JspException
    {
        try
        {
            index = from;
            pageContext.setAttribute(strings[0], new Integer(index));
            // Returns EVAL_BODY_BUFFERED, so the first pass is captured for doAfterBody.
            return 2;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new JspTagException(strings[1] + exception.getMessage());
        }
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
            throw new JspTagException(strings[1] + exception.getMessage());
        }
        bodycontent.clearBody();
        // The check comes before advancing, so the body always runs at least once, even when from
        // > to. The last index can also pass to: from 1, to 9, step 3 yields 1, 4, 7, 10. The loop
        // only ends if step moves index up toward to.
        if(index >= to)
            return 0;
        index += step;
        pageContext.setAttribute(strings[0], new Integer(index));
        // Returns EVAL_BODY_AGAIN, which runs the body once more with the new index.
        return 2;
    }

    private static char[] encodeChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= '\'';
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
        126, 112, 65, 44, 39
    };

    private static String strings[] = {
        decode(encodeChars("")), decode(encodeChars(""))
    };
}
