/*
 * Sets the day of month, month and year from the calendar that CalendarServlet returns for the
 * session as Integer page attributes. It then includes the body once, so the body can read them.
 * If getting the calendar fails, the exception is printed and rethrown as a JspTagException: a
 * fixed prefix plus the original message.
 */
package com.valnorel.jsp.tags;

import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This tag exposes the day of month, month and year of the session's
 * calendar as Integer page attributes.
 */


public class DateTag extends TagSupport
{

    public int doStartTag() throws JspException
    {
        try
        {
            Calendar cal =
                    com.welrelor.freedom.web.CalendarServlet.getCalendar(
                            pageContext.getSession());

            pageContext.setAttribute(labels[3],
                    new Integer(cal.get(Calendar.DAY_OF_MONTH)));
            // Calendar.MONTH counts from zero, so the third month is stored as 2. DAY_OF_MONTH and
            // YEAR are stored as Calendar reports them.
            pageContext.setAttribute(labels[1],
                    new Integer(cal.get(Calendar.MONTH)));
            pageContext.setAttribute(labels[0],
                    new Integer(cal.get(Calendar.YEAR)));
            // EVAL_BODY_INCLUDE passes the body straight to the current output, without buffering.
            return EVAL_BODY_INCLUDE;
        } catch (Exception e)
        {
            e.printStackTrace();
            throw new JspTagException(labels[2] + e.getMessage());
        }
    }


    /**
     * Fixed strings, by index: 0 is the year attribute name, 1 the month, 3 the day of month, and
     * 2 the error prefix.
     */
    private static String[] labels = new String[4];

    static 
    {
        labels[0] = xorDecode(toXorChars(""));
        labels[1] = xorDecode(toXorChars(""));
        labels[2] = xorDecode(toXorChars(""));
        labels[3] = xorDecode(toXorChars(""));
    }
    
    // Decodes an obfuscated string literal (first step).
    private static char[] toXorChars( String p )
    {
        char[] pc = p.toCharArray();
        
        if( pc.length < 2 )
        {
            pc[ 0 ] = (char)(pc[0] ^ 0x39);
        }
        
        return pc;
    }
    // Decodes an obfuscated string literal (second step) with a five-key XOR.
    private static String xorDecode( char[] pc )
    {
        // XORs each char with one of five keys picked by its position modulo 5, then interns the
        // string so equal names share one instance.
        int s = pc.length;
        
        for( int i=0; i<s; ++i )
        {
            int ri = i;
            int ix = i % 5;
            
            switch( ix )
            {
                case 0: pc[ri] = (char)(pc[ri] ^ 0x1C);
                        break;
                case 1: pc[ri] = (char)(pc[ri] ^ 0x17);
                        break;
                case 2: pc[ri] = (char)(pc[ri] ^ 0x6B);
                        break;
                case 3: pc[ri] = (char)(pc[ri] ^ 0x78);
                        break;
                default:pc[ri] = (char)(pc[ri] ^ 0x39);
                        break;
            }
        }        
        
        return (new String(pc)).intern ();
    }    
}
