/*
 * Template tag for a date field that forwards field name, onchange, single field, year range and
 * allownone as parameters. It turns the initial value into a date string formatted by
 * CalendarServlet.formatDateTime for the session. initDefaultParameters seeds the year range,
 * allownone false and the current time as the value.
 */
package com.valnorel.jsp.templatetags;

import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.jsp.tags.BpathGetter;

import java.util.Date;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

public class DatePick extends DNTemplateTag {
   private static String[] strings = {xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars(""))};

    public void setFieldname(String fieldname) {
        this.addParameter(strings[6], fieldname);
    }

    protected String getStartTemplateId() {
        return strings[4];
    }

    public void setOnchange(String onchange) {
        this.addParameter(strings[9], onchange);
    }


    public void setInitialvalue(String initialvalue) {
        // The shared useFallback flag is read once here; a value is stored and the method returns
        // early only while it is false.
        boolean f = useFallback;
        HttpSession session = pageContext.getSession();
        // initialvalue must be non-null. A blank one, e.g. "  ", sets the strings[2] flag and is
        // replaced by the current time, formatted, before expression resolution.
        if (initialvalue.trim().length() == 0) {
            this.addParameter(strings[2], Boolean.TRUE);
            initialvalue = CalendarServlet.formatDateTime(session, new Date().getTime());
        }
        Object dt = BpathGetter.replaceBpath(pageContext, initialvalue);

        String formated;
        if (dt instanceof String) {
            formated = (String) dt;
            if (!f) {
                this.addParameter(strings[1], formated);
                return;
            }
        }
        if (dt instanceof Date) {
            // A timestamp under 100000 ms, within the first 100 seconds after the epoch, also sets
            // strings[2]. For example, a Date of 50000 ms sets the flag and is still formatted.
            if (((Date) dt).getTime() < 100000) {
                this.addParameter(strings[2], Boolean.TRUE);
            }
            formated = CalendarServlet.formatDateTime(session, ((Date) dt).getTime());
            if (!f) {
                this.addParameter(strings[1], formated);
                return;
            }
        }
        if (dt instanceof Long) {
            if (((Long) dt).longValue() < 100000) {
                this.addParameter(strings[2], Boolean.TRUE);
            }
            formated = CalendarServlet.formatDateTime(session, ((Long) dt).longValue());
            if (!f) {
                this.addParameter(strings[1], formated);
                return;
            }
        }
        // A resolved value of any type other than String, Date or Long reaches this exception,
        // whose message is strings[3] followed by initialvalue.
        throw new RuntimeException(strings[3] + initialvalue);
    }

    public void setSinglefield(String singlefield) {
        this.addParameter(strings[7],singlefield);
    }

    public void setYearstart(String yearstart) {
        this.addParameter(strings[8], yearstart);
    }

    public void setYearstop(String yearstop) {
        this.addParameter(strings[5], yearstop);
    }

    public void setAllownone(String allownone) {
        // Boolean.valueOf gives true only for "true" in any letter case; null or any other text
        // gives false.
        this.addParameter(strings[0], Boolean.valueOf(allownone));
    }


    protected void initDefaultParameters() throws JspException {
        this.addParameter(strings[8], strings[11]);
        this.addParameter(strings[5], strings[10]);
        this.addParameter(strings[0], Boolean.FALSE);
        this.addParameter(strings[1],  CalendarServlet.formatDateTime(pageContext.getSession(), new Date().getTime()));
    }
private static char[] toXorChars(String v){
	char[] ca = v.toCharArray();
    if (ca.length < 2) {
    	// single-character strings get an extra XOR
    	ca[0] ^= 32; 
    }
    return ca;
}
private static String xorDecode(char[] ca) {
	for (int i = 0, len=ca.length; i<len; i++){
		ca[i] = (char) (ca[i] ^ (i % 5 == 0 ? 28 : i % 5 == 1 ? 46 : i % 5 == 2 ? 110 : i % 5 == 3 ? 15 : 32));
	}
	return new String(ca).intern();
}
}
