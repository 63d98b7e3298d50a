/*
 * Formats a number for the page, optionally scaled down by a unit, with at most maxdecimal
 * fraction digits in the default locale. The number comes from setNumber as text, Integer or Long,
 * or from setBpath, which picks the matching setter for the looked-up value. doStartTag scales,
 * formats and prints the number, and doEndTag restores the defaults.
 */
package com.welrelor.util.jsp.tags;

import java.text.NumberFormat;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class NumberFormatTag extends TagSupport
{
    String unit;
    String decimal;
    String thousands;
    /**
     * At most one fraction digit is shown unless setMaxDecimals changes it.
     */
    int maxdecimal = 1;
    double number;

    public NumberFormatTag()
    {
    }

    private void reset()
    {
        unit = null;
        decimal = null;
        thousands = null;
        maxdecimal = 1;
        number = 0.0D;
    }

    @Override
    public int doEndTag()
        throws JspException
    {
        reset();
        return super.doEndTag();
    }

    public void setNumber(String s)
    {
        number = Double.parseDouble(s);
    }

    public void setBpath(String s)
        throws Exception
    {
        boolean skip = BpathGetter.skipLoop;
        // Long and Integer go to their own setters. Any other value is converted with toString and
        // parsed as a double, so a null lookup fails with NullPointerException.
        Object obj = BpathGetter.get(pageContext, s);
        if(obj instanceof Long)
        {
            setNumber((Long)obj);
            if(!skip)
                return;
        }
        if(obj instanceof Integer)
        {
            setNumber((Integer)obj);
            if(!skip)
                return;
        }
        setNumber(obj.toString());
    }

    public void setNumber(Integer integer)
    {
        number = integer.doubleValue();
    }

    public void setNumber(Long long1)
    {
        number = long1.doubleValue();
    }

    public void setUnit(String s)
    {
        unit = s;
    }

    public void setDecimalPoint(String s)
    {
        decimal = s;
    }

    public void setThousandsPoint(String s)
    {
        thousands = s;
    }

    public void setMaxDecimals(String s)
    {
        maxdecimal = Integer.parseInt(s);
    }

    public int doStartTag()
        throws JspException
    {
        try
        {
            l1:
            {
                if(unit != null)
                {
                    if(unit.equals(strings[2]))
                    {
                        // 1048576 is 1024 * 1024, so 3145728 becomes 3.0.
                        number /= 1048576D;
                        if(!BpathGetter.skipLoop)
                            break l1;
                    }
                    if(unit.equals(strings[0]))
                        number /= 1024D;
                }
            }
            // Uses the JVM default locale for grouping and the decimal separator.
            NumberFormat numberformat = NumberFormat.getNumberInstance();
            // Extra digits are rounded, half-even by default. With one digit, 1234.56 prints as
            // 1234.6, for example "1,234.6" in an English locale.
            numberformat.setMaximumFractionDigits(maxdecimal);
            String s = numberformat.format(number);
            pageContext.getOut().print(s);
            // Returns SKIP_BODY.
            return 0;
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            throw new JspException(strings[1] + exception);
        }
    }

    private static char[] encodeChars(String s)
    {
        char ac[] = s.toCharArray();
        if(ac.length < 2)
            ac[0] ^= '\025';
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
        9, 89, 92, 111, 21
    };

    private static String strings[] = {
        decode(encodeChars("")), decode(encodeChars("")), decode(encodeChars(""))
    };
}
