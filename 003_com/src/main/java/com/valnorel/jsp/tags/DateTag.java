/*
 * Publishes the day of month, month and year of the session's calendar as page attributes, then
 * evaluates the tag body. CalendarServlet supplies the Calendar for the session. Any failure is
 * printed and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.web.CalendarServlet;

import java.util.Calendar;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class DateTag extends TagSupport {

    /**
     * Three page attribute names, used for year, month and day, followed by the prefix of the
     * error message.
     */
    private static String attributeNames[] = {
        xorDecode(toXorChars("")), xorDecode(toXorChars("")),
        xorDecode(toXorChars("")), xorDecode(toXorChars(""))
    };

public int doStartTag() throws JspException {

        try {
            Calendar cal = CalendarServlet.getCalendar(pageContext.getSession());
            // Calendar field 5 is DAY_OF_MONTH, 2 is MONTH and 1 is YEAR. MONTH counts from 0, so
            // March is stored as 2.
            pageContext.setAttribute(attributeNames[2], new Integer(cal.get(5)));
            pageContext.setAttribute(attributeNames[1], new Integer(cal.get(2)));
            pageContext.setAttribute(attributeNames[0], new Integer(cal.get(1)));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new JspTagException(attributeNames[3] + ex.getMessage());
        }
        // 1 is EVAL_BODY_INCLUDE, so the body runs with the three attributes already set.
        return 1;
    }

    private static char[] toXorChars(String v) {
        char ac[] = v.toCharArray();
        if (ac.length < 2)
            ac[0] ^= '1';
        return ac;
    }

    // Undoes the repeating XOR applied to the stored string constants.
    private static String xorDecode(char ac[]) {
        char ac1[] = ac;
        int i = ac1.length;
        for (int j = 0; j < i; j++) {
            char ac2[] = ac1;
            int k = j;
            ac2[k] ^= (char)(j % 5) != 0 ? (char)(j % 5) != 1 ? (char)(j % 5) != 2 ? (char)(j % 5) != 3 ? '1' : '0' : ';' : '}' : '(';
        }

        return (new String(ac1)).intern();
    }
}
