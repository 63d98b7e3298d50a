/*
 * Prints a date into the page, formatted for the user whose key is stored in the session.
 * doStartTag first settles which date to use, then passes it with the pattern, never label and
 * allowNever flag to format. format delegates to UserDateFormat with the session's UserKey and a
 * Hashtable cache taken from the session. doEndTag resets every attribute field, so a container
 * that reuses one instance starts each occurrence clean. The static getters hand out the session
 * user's date and time patterns to other callers.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.contactimport.UserDateFormat;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.I18nTag;

import java.util.Date;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class DateFormatTag extends TagSupport
{

    /**
     * Public pattern constants for callers; no method in this class reads them.
     */
    public static final String PATTERN_SHORTDATE = xorDecode(toXorChars(""));

    public static final String PATTERN_LONGDATE = xorDecode(toXorChars(""));

    public static final String PATTERN_TIME = xorDecode(toXorChars(""));

    public static final String PATTERN_HOUR = xorDecode(toXorChars(""));

    public static final String PATTERN_HOURNOAMPM = xorDecode(toXorChars(""));;

    public static final String PATTERN_ADAPT = xorDecode(toXorChars(""));;

    /**
     * Tag attribute state that the container sets before doStartTag. allowNever starts as true,
     * and reset sets it back to true.
     */
    Date date;
    String pattern;
    String bpath;
    String dateString;
    String neverLabel;
    boolean allowNever = true;

    /**
     * Called from doEndTag. A date left over from a previous occurrence would otherwise make
     * doStartTag skip the bpath and datestring lookups.
     */
    private void reset()
    {
        date = null;
        pattern = null;
        bpath = null;
        dateString = null;
        neverLabel = null;
        allowNever = true;
    }

    @Override
    public int doEndTag() throws JspException
    {
        reset();
        return super.doEndTag();
    }

    public void setDate(Date pDate)
    {
        date = pDate;
    }


    public void setDatestring(String pString)
    {
        dateString = pString;
    }


    public void setPattern(String pString)
    {
        pattern = pString;
    }


    public void setBpath(String pString)
    {
        bpath = pString;
    }


    public void setAllownever(String pString)
    {
        // The comparison with a fixed label ignores case. Any other text sets allowNever to false,
        // and a null argument throws NullPointerException.
        allowNever = pString.equalsIgnoreCase(labels[1]);
    }


    public void setNeverlabel(String pString)
    {
        // The label goes through I18nTag.replaceI18n when the attribute is set, not when the tag
        // prints.
        neverLabel = I18nTag.replaceI18n(pageContext, pString);
    }

    public static String getDatePattern(HttpSession session)
            throws Exception
    {
        return UserDateFormat.getDatePattern
                ((UserKey) session.getAttribute(labels[0]));
    }


    /**
     * Returns UserDateFormat.getShortDatePattern for the session's UserKey.
     */
    public static String getLongDatePattern(HttpSession session)
            throws Exception
    {
        return UserDateFormat.getShortDatePattern
                ((UserKey) session.getAttribute(labels[0]));
    }


    public static String getTimePattern(HttpSession session)
            throws Exception

    {
        return UserDateFormat.getTimePattern
                ((UserKey) session.getAttribute(labels[0]));
    }


    /**
     * Returns the short time pattern for the session user.
     */
    public static String getHourPattern(HttpSession session)
            throws Exception
    {
        return UserDateFormat.getShortTimePattern
                ((UserKey) session.getAttribute(labels[0]));
    }


    /**
     * Returns the tiny time pattern for the session user.
     */
    public static String getHourPatternNoAMPM(HttpSession session)
            throws Exception
    {
        return UserDateFormat.getTinyTimePattern
                ((UserKey) session.getAttribute(labels[0]));
    }


    public static String format(HttpSession session, Date pDate, String pPattern, String pNeverLabel, boolean pAllowNever)
            throws Exception
    {
        // The cache comes from the session under a fixed attribute name. If no such attribute
        // exists it is null, and it is passed on unchanged.
        Hashtable tagCache =
                (Hashtable) session.getAttribute(labels[2]);
        return UserDateFormat.formatDate
                ((UserKey) session.getAttribute(labels[0]), pDate, pPattern, pNeverLabel, pAllowNever, tagCache);
    }


    @Override
    public int doStartTag() throws JspException
    {

        try
        {
            // An explicit date attribute wins. bpath is used only when date is unset, and
            // datestring only when bpath is also unset. If all three are unset, date stays null
            // and is passed to format as null.
            if (date == null)
            {
                // no "date" attribute: take it from the "bpath" attribute,
                // or else parse "datestring"

                if (bpath != null)
                {
                    Object obj = BpathGetter.get(pageContext, bpath);

                    // A Long counts as milliseconds since the epoch, so 86400000L is one day after
                    // it. Any other type, including a null lookup result, raises an exception.
                    if (obj instanceof Date)
                    {
                        setDate((Date) obj);
                    } else if (obj instanceof Long)
                    {
                        setDate(new Date(((Long) obj).longValue()));
                    } else
                    {
                        throw new Exception(labels[4]);
                    }
                } else if (dateString != null)
                {
                    // The parser's long result is read as epoch milliseconds by the Date
                    // constructor.
                    setDate
                            (new Date(CalendarServlet.parseDate(pageContext.getSession(), dateString)));
                }
            }

            String s = format(pageContext.getSession(), date, pattern, neverLabel,
                    allowNever);

            pageContext.getOut().print(s);
        } catch (Throwable t)
        {
            t.printStackTrace();
            throw new JspException(labels[3] + t);
        }

        // The tag's only output is the printed date. A body is never evaluated.
        return SKIP_BODY;
    }

    /**
     * Fixed strings, by index: 0 is the session key of the UserKey, 1 is the text that enables
     * allowNever, 2 is the session key of the format cache, 3 is the error prefix, and 4 is the
     * message for an unusable bpath value.
     */
    private static String[] labels = new String[5];

    static 
    {
        labels[0] = xorDecode(toXorChars(""));
        labels[1] = xorDecode(toXorChars(""));
        labels[2] = xorDecode(toXorChars(""));
        labels[3] = xorDecode(toXorChars(""));
        labels[4] = xorDecode(toXorChars(""));
    }
    
    // Decodes an obfuscated string literal (first step).
    private static char[] toXorChars( String p )
    {
        char[] pc = p.toCharArray();
        
        if( pc.length < 2 )
        {
            pc[ 0 ] = (char)(pc[0] ^ 0x2D);
        }
        
        return pc;
    }
    // Decodes an obfuscated string literal (second step) with a five-key XOR.
    private static String xorDecode( char[] pc )
    {
        // XORs each char with one of five keys picked by position modulo 5, then interns the
        // result.
        int s = pc.length;
        
        for( int i=0; i<s; ++i )
        {
            int ri = i;
            int ix = i % 5;
            
            switch( ix )
            {
                case 0: pc[ri] = (char)(pc[ri] ^ 0x4B);
                        break;
                case 1: pc[ri] = (char)(pc[ri] ^ 0x5E);
                        break;
                case 2: pc[ri] = (char)(pc[ri] ^ 0x4B);
                        break;
                case 3: pc[ri] = (char)(pc[ri] ^ 0x3E);
                        break;
                default:pc[ri] = (char)(pc[ri] ^ 0x2D);
                        break;
            }
        }        
        
        return (new String(pc)).intern ();
    }    
}
