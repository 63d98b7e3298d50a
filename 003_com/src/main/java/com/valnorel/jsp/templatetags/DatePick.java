/*
 * Date picker tag that passes a field name, onchange handler, single-field option, year range,
 * allow-none option and initial date to a themed template. Defaults for the year range, allow-none
 * and initial value (the current time) are set in initDefaultParameters. setInitialvalue accepts a
 * blank value, or a bpath that resolves to a String, Date or Long. It formats dates through
 * CalendarServlet using the session, and throws for anything else.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.util.Date;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

/**
 *
<p>  Paste with code like the following:
<pre><![CDATA[<test:datetickler fieldname='datefield_<%=form_number%>' initialvalue='<%=now%>' />]]></pre>
*  Attribute Name     Description
*  allownone (Boolean)
*   Allows the user to select nothing at all,
*  in which case the fieldname will be null.
*  initialvalue may resolve to a String, Date or Long; empty means now.
 *
 */
public class DatePick extends DNTemplateTag {

    /**
     * Twelve keys and constants. Index 7 is the template id, index 4 the initial value key, index
     * 10 a flag key set for blank or near-zero times, and index 11 the error message prefix.
     */
    private static String[] strings = {

        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
        decodeString(decodeChars("")), decodeString(decodeChars("")),
    };

    public void setFieldname(String fieldname_) {
        addParameter(strings[6], fieldname_);
    }

    @Override
    protected String getStartTemplateId() {
        return strings[7];
    }

    public void setOnchange(String onchange_) {
        addParameter(strings[8], onchange_);
    }

    /**
     * The shared flag is read once into dt. Stored values return early only when dt is 0. With any
     * other dt, or a resolved value that is null or of another type, control reaches the exception
     * at the end.
     */
    public void setInitialvalue(String defo_) {
        int dt = dateTimeFlag;

        HttpSession session = pageContext.getSession();

        // A blank value sets the flag parameter to TRUE and is replaced by the current time,
        // formatted for the session, before bpath resolution.
        if (defo_.trim().length() == 0) {
            addParameter(strings[10], Boolean.TRUE);
            defo_ = CalendarServlet.formatDateTime(session, new Date());
        }

        Object o = BpathGetter.replaceBpath(pageContext, defo_);
        String set;
        Date date;

        // A String result is stored as it is, without reformatting.
        if (o instanceof String) {
            set = (String) o;
            if (dt == 0) {
                addParameter(strings[4], set);
                return;
            }
        }

        if (o instanceof Date) {
            date = (Date) o;
            // A time under 100000 ms, which is the first 100 seconds after the epoch, also sets
            // the flag parameter. The date is still formatted and stored.
            if (date.getTime() < 100000L) {
                addParameter(strings[10], Boolean.TRUE);
            }
            set = CalendarServlet.formatDateTime(session, (Date) o);
            if (dt == 0) {
                addParameter(strings[4], set);
                return;
            }
        }

        if (o instanceof Long) {
            long date_ = ((Long) o).longValue();
            // A Long is treated as epoch milliseconds. For example, 5000 is below 100000, so the
            // flag is set to TRUE, and the value is stored as the formatted date for 5000 ms after
            // the epoch.
            if (date_ < 100000L) {
                addParameter(strings[10], Boolean.TRUE);
            }
            set = CalendarServlet.formatDateTime(session, new Date(date_));
            if (dt == 0) {
                addParameter(strings[4], set);
                return;
            }
        }

        // The message includes the value being processed, which for blank input is the substituted
        // current time.
        throw new RuntimeException(strings[11] + defo_);
    }

    public void setSinglefield(String singlefield_) {
        addParameter(strings[9], singlefield_);
    }

    public void setYearstart(String yearstart_) {
        addParameter(strings[5], yearstart_);
    }

    public void setYearstop(String yearstop_) {
        addParameter(strings[1], yearstop_);
    }

    public void setAllownone(String allownone_) {
        // Boolean.valueOf gives TRUE only for "true" in any letter case. Any other text, or null,
        // gives FALSE.
        addParameter(strings[0], Boolean.valueOf(allownone_));
    }

    @Override
    protected void initDefaultParameters() throws JspException {
        // Default year start (index 5) and year stop (index 1) come from fixed constants.
        addParameter(strings[5], strings[3]);
        addParameter(strings[1], strings[2]);
        addParameter(strings[0], Boolean.FALSE);
        // Default initial value is the current time formatted for the session. A later
        // setInitialvalue call replaces it under the same key.
        addParameter(strings[4], CalendarServlet.formatDateTime(pageContext.getSession(), new Date()));
    }

    /**
     * Position-keyed XOR over a five-value key, then interned.
     */
    private static String decodeString(char[] str) {
        for(int i = 0, l = str.length; i != l; i++) {
            str[i] ^= new int[]{19, 69, 107, 88, 74}[i % 5];
        }
        return new String(str).intern();
    }

    private static char[] decodeChars(String str) {
        char[] strc = str.toCharArray();
        if (strc.length < 2) {
            strc[0] ^= 74;
        }
        return strc;
    }
}
