/*
 * Reads the Date given in the time attribute through a Calendar that CalendarServlet supplies for
 * the current session, and publishes six fields of it as Integer page attributes whose names come
 * from the strings table: hour of day, minute, second, month, year and day of week. The body is
 * then included once, so it can read them. The strings table is built once, when the class loads,
 * by running each literal through toXorChars and then xorDecode.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.CalendarServlet;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/** Calendar parser main class
 */
public class TimeToolTag extends TagSupport {
	private Date time;

	/** Set date/time Value parameter
         * @param time date/time value that needs to be processed
         */
	public void setTime(Date time) {
		this.time = time;
	}

	/** JSP tag implementation
         */
	public int doStartTag() throws JspException
        {
            try {
                // The calendar is tied to the session, so setTime must come before any field is
                // read, or the values would belong to whatever time the calendar held before.
                Calendar cal = CalendarServlet.getCalendar(pageContext.getSession());
                cal.setTime(time);
                pageContext.setAttribute(strings[1], new Integer(cal
                        .get(Calendar.HOUR_OF_DAY)));
                pageContext.setAttribute(strings[6], new Integer(cal
                        .get(Calendar.MINUTE)));
                pageContext
                        .setAttribute(strings[5], new Integer(cal
                                        .get(Calendar.SECOND)));
                // Calendar.MONTH counts from zero, so January is stored as 0, while DAY_OF_WEEK
                // runs from 1 for Sunday to 7 for Saturday.
                pageContext.setAttribute(strings[0], new Integer(cal
                        .get(Calendar.MONTH)));
                pageContext.setAttribute(strings[4], new Integer(cal
                        .get(Calendar.YEAR)));
                pageContext.setAttribute(strings[3], new Integer(cal
                        .get(Calendar.DAY_OF_WEEK)));

                return EVAL_BODY_INCLUDE;
            } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure here, including a missing calendar, is printed and then rethrown
                    // as a JspTagException whose message starts with the text in strings[2].
                    throw new JspTagException(strings[2]
                            + e.getMessage());
            }
	}
        
   private static String[] strings = {
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
        xorDecode(toXorChars("")),
    };
    
    private static char[] toXorChars(String s) {
        char[] data = s.toCharArray();
        // A one-character input is XORed here with 0x22 and later again with 0x30 by xorDecode at
        // index 0.
        if (data.length < 2) data[0] ^= (char)0x22;
        return data;
    }
    
    private static String xorDecode(char[] data){      
        int len = data.length;
        for (int m = 0; len > m; m++){
            // The key cycles by position modulo 5. For example, index 7 gives 7 % 5 = 2, which
            // selects 0x0f, and index 4 or 9 selects 0x22.
            data[m] ^= (char)((m % 5 == 0) ? 0x30 : (m % 5 == 1) ? 0x6c : (m % 5 == 2) ? 0x0f : (m % 5 == 3) ? 0x31 : 0x22);
        }
        return (new String(data)).intern();
    }

}
