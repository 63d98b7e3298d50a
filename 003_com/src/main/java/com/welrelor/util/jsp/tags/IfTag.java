/*
 * Implements a conditional JSP tag. The condition is set either from a value or from a bpath
 * lookup, and parseObject turns it into a boolean. doStartTag then includes the body or skips it.
 * At doEndTag the result is stored as a page attribute under ATTRIBUTE_LAST_IF_RESULT, so later
 * tags on the page can read it, and the handler is reset for reuse. String constants are built at
 * class load by decode, which XORs characters with the flags keys.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;
import com.welrelor.util.WrappedException2;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

public class IfTag extends TagSupport
{
    // XOR keys used by decode(), cycled by character position
    private static final int flags[] = {
        70, 76, 22, 48, 52
    };

    /**
     * This relies on flags being initialized first, because static initializers run in textual
     * order and decode reads flags.
     */
    public static final String ATTRIBUTE_LAST_IF_RESULT = decode(encodeChars(""));

    boolean condition;

    protected void reset()
    {
        condition = false;
    }

    @Override
    public int doEndTag()
        throws JspException
    {
        // The result is stored before reset(), which sets condition back to false; in the other
        // order the attribute would always be false.
        pageContext.setAttribute(ATTRIBUTE_LAST_IF_RESULT, Boolean.valueOf(condition));
        reset();
        return super.doEndTag();
    }

    /**
     * Maps a value to a boolean. A Boolean is used as is, and a String equal to true or false
     * (ignoring case) gives that value. Any other String is parsed as an int and tested > 0: "5"
     * gives true, "0" false, and "abc" throws NumberFormatException. Integer, Long and Date (via
     * getTime, so any instant after the epoch) are also tested > 0. Other types are logged and
     * rejected with a RuntimeException, and null throws NullPointerException at o.getClass().
     */
    private static boolean parseObject(Object o)
    {
        // When skipLoop is false, each matching branch returns at once; when it is true, control
        // falls through to the later type checks.
        boolean skip = BpathGetter.skipLoop;
        boolean b;
        if(o instanceof Boolean)
        {
            b = ((Boolean)o).booleanValue();
            if(!skip)
                return b;
        }
        if(o instanceof String)
        {
            String s = (String)o;
            l1:
            {
                if(s.equalsIgnoreCase(Boolean.TRUE.toString()))
                {
                    b = true;
                    if(!skip)
                        break l1;
                }
                if(s.equalsIgnoreCase(Boolean.FALSE.toString()))
                {
                    b = false;
                    if(skip)
                        b = Integer.parseInt(s) > 0;
                }
                else
                {
                    b = Integer.parseInt(s) > 0;
                }
            }
            if(!skip)
                return b;
        }
        if(o instanceof Integer)
        {
            b = ((Integer)o).intValue() > 0;
            if(!skip)
                return b;
        }
        if(o instanceof Long)
        {
            b = ((Long)o).longValue() > 0L;
            if(!skip)
                return b;
        }
        if(o instanceof Date)
        {
            b = ((Date)o).getTime() > 0L;
            if(!skip)
                return b;
        }
        String s1;
        AbstractLogger.getInstance().logMessageAt(0, s1 = strings[0] + o.getClass());
        throw new RuntimeException(s1);
    }

    public static boolean parseCondition(PageContext pagecontext, Object obj)
    {
        // The value is first passed through BpathGetter.replaceBpath, so both literal values and
        // whatever that call returns are accepted.
        obj = BpathGetter.replaceBpath(pagecontext, obj);
        return parseObject(obj);
    }

    public void setCondition(Object obj)
    {
        condition = parseCondition(pageContext, obj);
    }

    public void setBpath(String s)
    {
        Object obj = null;
        Object obj1;
        try
        {
            obj1 = BpathGetter.get(pageContext, s);
        }
        catch(Exception exception)
        {
            AbstractLogger.getInstance().logErrorAt(0, exception);
            // setBpath declares no checked exception, so lookup failures are logged and then
            // rethrown wrapped in WrappedException2.
            throw new WrappedException2(exception);
        }
        condition = parseObject(obj1);
    }

    public int doStartTag()
        throws JspException
    {
        try
        {
            // Returns SKIP_BODY (0) when the condition is false and EVAL_BODY_INCLUDE (1) when it
            // is true, so the body goes straight to the page output without buffering.
            if(!condition)
                return 0;
            return 1;
        }
        catch(Throwable throwable)
        {
            AbstractLogger.getInstance().logErrorAt(0, throwable);
            throw new JspTagException(strings[1] + throwable.getMessage());
        }
    }

    private static char[] encodeChars(String s)
    {
        // Copies s into a char array for decode; for a one-character string it also XORs that
        // character with '4'.
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= '4';
        return ac;
    }

    // XOR-decodes an obfuscated string constant
    private static String decode(char ac[])
    {
        // Works in place: character l is XORed with flags[l % 5], so position 7 uses flags[2] =
        // 22. The result is interned.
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

    private static String strings[];

    static 
    {
        strings = (new String[] {
            decode(encodeChars("")), decode(encodeChars(""))
        });
    }
}
