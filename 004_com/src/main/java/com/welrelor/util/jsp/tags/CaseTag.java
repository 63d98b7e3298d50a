/*
 * Decides whether one case of an enclosing SwitchTag renders its body. setCondition turns a
 * Boolean, number, Date or text into the condition, or stores a bpath that doStartTag resolves
 * through BpathGetter and feeds back into setCondition. doStartTag also compares the switch's
 * value1 with value2, and it includes the body only for the first matching case of that switch.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.Tag;
import javax.servlet.jsp.tagext.TagSupport;

public class CaseTag
    extends TagSupport
{
    boolean condition;
    String bpath;
    private Object value2;
    
    private static String[] strings= new String[]
                                                {
    decode(toChars("")),/*strings[0]*/
    decode(toChars("")),/*strings[1]*/
    decode(toChars("")),/*strings[2]*/
    decode(toChars(""))/*strings[3]*/
                                                };

    public CaseTag()
    {
    }

    /**
     * The container may reuse tag handler instances, so doEndTag clears condition and bpath before
     * the next use.
     */
    private void reset()
    {
        condition = false;
        bpath = null;
    }

    public int doEndTag() throws JspException
    {
        reset();
        return super.doEndTag();
    }

    /**
     * With the flag off, each recognized type sets condition and returns at once; any other type
     * is logged and rejected with a RuntimeException.
     */
    public void setCondition(Object cond)
    {
        boolean highlight = BpathGetter.flag;

        if (cond instanceof Boolean)
        {
           condition = ((Boolean)cond).booleanValue();
           if(!highlight)return;
        }

        if (cond instanceof String)
        {
            String s = (String)cond;
            // Text equal to true or false in any letter case is taken literally; other text is
            // parsed as an int, so "3" gives true, "0" or "-1" gives false, and non-numeric text
            // throws NumberFormatException.
            if (s.equalsIgnoreCase(Boolean.TRUE.toString()))
            {
                condition = true;
                if(!highlight)return;
            }
            if (s.equalsIgnoreCase(Boolean.FALSE.toString()))
            {
                condition = false;
                if(!highlight)return;
            }

            if (s.startsWith(strings[1]))
            {
                // Keeps the text from index 6 on as the path; condition stays as it was until
                // doStartTag resolves the path.
                bpath = s.substring(6);
                if(highlight)
                {
                    condition = Integer.parseInt(s) > 0;
                }
            }
            else
            {
                condition = Integer.parseInt(s) > 0;
            }
            if(!highlight)return;
        }
        if (cond instanceof Integer)
        {
            condition = ((Integer)cond).intValue() > 0;
            if(!highlight)return;
        }

        if (cond instanceof Long)
        {
            condition = ((Long)cond).longValue() > 0;
            if(!highlight)return;
        }
        // A Date counts as true only when it lies after the epoch, because getTime returns
        // milliseconds since then.
        if (cond instanceof Date)
        {
            condition = ((Date)cond).getTime() > 0;
            if(!highlight)return;
        }

        String error = strings[0] + cond.getClass();
        AbstractLogger.getInstance().logMessage(0, error);

        throw new RuntimeException(error);
    }

    public void setValue2(String val2)
    {
        value2 = val2;
    }

    public int doStartTag() throws JspException
    {
        boolean highlight = BpathGetter.flag;
        try
        {
            Tag parent = this.getParent();
            // Walks up the ancestors to the nearest SwitchTag; a case used outside any switch
            // fails with a JspException.
            while(parent != null && !(parent instanceof SwitchTag))
            {
                parent = parent.getParent();
                if(highlight) break;
            }

            if (parent == null)
                throw new JspException(strings[3]);

            if (bpath != null)
                setCondition(BpathGetter.get(pageContext, bpath));

            SwitchTag sw = (SwitchTag)parent;

            Object oValue1;

            oValue1 = sw.getValue1();

            // When both values are present, equal toString forms force condition true; for
            // example, value1 42 and value2 "42" match.
            if (oValue1 != null && value2 != null)
            {
                if (oValue1.toString().equals(value2.toString()))
                {
                    condition = true;
                }
            }
            // Only the first case whose condition holds includes its body; setMatched makes the
            // later cases of the same switch skip theirs.
            if (!sw.isMatched() && condition)
            {
                sw.setMatched();
                return EVAL_BODY_INCLUDE;
            }
        }
        catch (Throwable t)
        {
            AbstractLogger.getInstance().logException(0, t);
            throw new JspTagException(strings[2] + t.getMessage());
        }
        return SKIP_BODY;
    }
    private static char[] toChars(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length < 2) chars[0] = (char)(chars[0]^103);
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
            case 0: xor =48;break;
            case 1: xor =85;break;
            case 2: xor =20;break;
            case 3: xor =29;break;
            default:
                xor=103;break;
            }
            chars[i] = (char)(c^xor);
        }
        return new String(chars).intern();
    }
}
