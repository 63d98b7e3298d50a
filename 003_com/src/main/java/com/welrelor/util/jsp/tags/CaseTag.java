/*
 * One branch of a switch construct, which must sit inside a SwitchTag. The first case whose
 * condition holds includes its body and marks the switch matched, so later cases skip their
 * bodies. The condition comes from setCondition, or from a bpath resolved at start. It also
 * becomes true when value2 equals the switch's value1 in string form.
 */
package com.welrelor.util.jsp.tags;

import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CaseTag extends TagSupport
{
    /**
     * condition and bpath are cleared in doEndTag, because the container may reuse this handler
     * for the next tag.
     */
    boolean condition;
    String bpath;
    private Object value2;
    private static String[] messages = {xorDecode(toXorChars("")),xorDecode(toXorChars("")),
    xorDecode(toXorChars("")),xorDecode(toXorChars(""))};

    private void reset()
    {
        condition=false;
        bpath=null;
    }

    @Override
    public int doEndTag() throws JspException
    {
        reset();
        return super.doEndTag();
    }

    /**
    * Sets the condition of this case tag from a Boolean, a "true"/"false"
    * or numeric string, a bpath reference string, an Integer, a Long or a Date.
    */
    public void setCondition (Object o)
    {
        boolean skp=BpathGetter.skipLoop;

        if (o instanceof Boolean)
        {
            condition = ((Boolean)o).booleanValue();
            if (!skp)
            return;
        }
        if (o instanceof String)
        {
            String str = (String)o;
            // The case-insensitive checks for "true" and "false" come first, so "TRUE" works and
            // other text falls through to number parsing.
            if (str.equalsIgnoreCase(Boolean.TRUE.toString()))
            {
                condition=true;
                if (!skp)
                return;
            }
            if (str.equalsIgnoreCase(Boolean.FALSE.toString()))
            {
                condition=false;
                if (!skp)
                return;
            }
            // Prefixed strings are not resolved here. The name after six characters is stored and
            // resolved in doStartTag, where pageContext is available.
            if (str.startsWith(messages[0]))
            {
                bpath=str.substring(6);
                if (skp)
                condition = Integer.parseInt(str) > 0;
            }
            else
            {
                // For example, "3" gives true, "0" or "-1" gives false, and non-numeric text
                // throws NumberFormatException.
                condition = Integer.parseInt (str) > 0;
            }
            if (!skp)
            return;
        }
        if (o instanceof Integer)
        {
            condition = ((Integer)o).intValue() > 0;
            if (!skp)
            return;
        }
        if (o instanceof Long)
        {
            condition = ((Long)o).longValue() > 0;
            if (!skp)
            return;
        }
        if (o instanceof java.util.Date)
        {
            // A Date counts as true when it is after the epoch.
            condition = ((java.util.Date)o).getTime() > 0;
            if (!skp)
            return;
        }
        // Unsupported types end here; a null argument throws NullPointerException at getClass.
        String s =messages[1]+o.getClass();
        AbstractLogger.getInstance().logMessageAt(0,s);
        throw new RuntimeException (s);
    }

    public void setValue2 (String val)
    {
        value2 = val;
    }

    public int doStartTag() throws JspException
    {
        boolean skp=BpathGetter.skipLoop;
        try
        {
        javax.servlet.jsp.tagext.Tag switchTag = getParent();
        // Walks up to the nearest SwitchTag ancestor, so a case may be nested inside other tags
        // within the switch.
        while (switchTag != null && !(switchTag instanceof SwitchTag))
        {
            switchTag = switchTag.getParent();
            if (skp)break;
        }
        if (switchTag == null)
        {
            throw new JspException (messages[3]);
        }
        if (bpath!=null)
        {
            // Strict lookup; the value goes back through setCondition, so it must be one of the
            // supported types.
            setCondition (BpathGetter.get(pageContext,bpath));
        }
        SwitchTag st = (SwitchTag)switchTag;
        Object value1 = st.getValue1();
        // A value match can only set condition to true, never back to false.
        if ((value1 != null) && (value2 != null))
        {
            if (value1.toString().equals(value2.toString()))
            {
                condition=true;
            }
        }
        boolean matched = st.isMatched();
        // For example, if two cases are true, only the earlier one renders, because it sets the
        // matched flag first.
        if ((!matched) && condition)
        {
            st.setMatched();
            return EVAL_BODY_INCLUDE;
        }
        else
        {
            return SKIP_BODY;
        }
        }
        catch (Throwable e)
        {
            // Every failure, including Errors, is logged and wrapped in JspTagException.
            AbstractLogger.getInstance().logErrorAt(0,e);
            throw new JspTagException(messages[2]+e.getMessage());
        }
    }

    private static char [] toXorChars(String s)
    {
        char[] cs = s.toCharArray();
        if (cs.length < 2) cs[0]^=60;
        return cs;
    }

    private static String xorDecode(char [] cs)
    {
        char i = (char) cs.length;
        for(char a = 0; i > a; a++) {
            int b = a % 5;
            cs[a] = (char) (cs[a] ^ (b==0?104:b==1?27:b==2?84:b==3?118:60));
        }
        return new String(cs).intern();
    }
}
