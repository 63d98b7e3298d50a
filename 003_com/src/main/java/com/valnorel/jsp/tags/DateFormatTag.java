/*
 * Formats one date for the current user and prints it into the page. The date comes from the date
 * attribute if set, otherwise from an object found through the bpath attribute (a Date or a Long
 * of milliseconds). Failing both, it comes from a string parsed by CalendarServlet. Formatting and
 * the pattern lookups go through UserDateFormat, using the user key held in the session and, for
 * formatting, a table of user options. doEndTag clears every attribute so a pooled handler starts
 * fresh.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.calendar.ical.UserDateFormat;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.jsp.tags.BpathGetter;
import com.welrelor.util.jsp.tags.I18nTag;

import java.util.Date;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class DateFormatTag extends TagSupport {

    /**
     * Blank static finals, each assigned exactly once in the static block below after
     * decodedStrings is filled.
     */
    public static final String PATTERN_SHORTDATE;
    public static final String PATTERN_LONGDATE;
    public static final String PATTERN_TIME;
    public static final String PATTERN_HOUR;
    public static final String PATTERN_HOURNOAMPM;
    public static final String PATTERN_ADAPT;
    Date date;
    /**
     * Passed unchanged as the patternCode argument of UserDateFormat.formatDate.
     */
    String pattern;
    String bpath;
    String dateString;
    /**
     * Passed to formatDate together with allowNever. setNeverlabel runs the text through I18nTag
     * before storing it.
     */
    String neverLabel;
    boolean allowNever;
    /**
     * Five strings built in the static block: [0] is the message for an unusable bpath value and
     * [1] the error prefix. [2] is the value that turns allowNever on. [3] names the session
     * attribute holding the UserKey and [4] the one holding the options Hashtable.
     */
    private static String decodedStrings[];

    public DateFormatTag() {
        // allowNever starts true and reset() restores it, so the flag stays on unless the
        // allownever attribute changes it.
        allowNever = true;
    }

    private void reset() {
        date = null;
        pattern = null;
        bpath = null;
        dateString = null;
        neverLabel = null;
        allowNever = true;
    }

    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDatestring(String dateString) {
        this.dateString = dateString;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setBpath(String bpath) {
        this.bpath = bpath;
    }

    public void setAllownever(String allownever) {
        // The comparison ignores case, so any casing of the expected value enables the flag and
        // every other value disables it. The argument must be non-null.
        allowNever = allownever.equalsIgnoreCase(decodedStrings[2]);
    }

    public void setNeverlabel(String label) {
        neverLabel = I18nTag.replaceI18n(pageContext, label);
    }

    public static String getDatePattern(HttpSession session)
        throws Exception {

        // Each pattern getter reads the UserKey stored in the session and asks UserDateFormat for
        // one kind of pattern. The getters differ only in which UserDateFormat method they call.
        return UserDateFormat.shortDatePattern((UserKey)session.getAttribute(decodedStrings[3]));
    }

    public static String getLongDatePattern(HttpSession session)
        throws Exception {

        return UserDateFormat.longDatePattern((UserKey)session.getAttribute(decodedStrings[3]));
    }

    public static String getTimePattern(HttpSession session) throws Exception {
        return UserDateFormat.timePattern((UserKey)session.getAttribute(decodedStrings[3]));
    }

    public static String getHourPattern(HttpSession session) 
        throws Exception {

        return UserDateFormat.simpleTimePattern((UserKey)session.getAttribute(decodedStrings[3]));
    }

    public static String getHourPatternNoAMPM(HttpSession session) 
        throws Exception {
        return UserDateFormat.plainTimePattern((UserKey)session.getAttribute(decodedStrings[3]));
    }

    public static String format(HttpSession session, Date date, 
        String patternCode, String neverLabel, boolean allowNever) 
        throws Exception {

        // The options table is read from the session on every call. An attribute of another type
        // makes the cast throw ClassCastException.
        Hashtable useroptions = (Hashtable)session.getAttribute(decodedStrings[4]);
        return UserDateFormat.formatDate((UserKey)session.getAttribute(decodedStrings[3]), date, 
            patternCode, neverLabel, allowNever, useroptions);
    }

    public int doStartTag() throws JspException {

        boolean devMode = ThemeResTag.devMode;
        try {
            // An explicitly set date wins. bpath and dateString are only consulted while date is
            // null.
            if (date == null) {
                if (bpath != null) {
                    Object value = BpathGetter.get(pageContext, bpath);
                    // Only a Date or a Long value can be used as the date.
                    convert: {
                        if (value instanceof Date) {
                            setDate((Date)value);
                            if (!devMode)
                                break convert;
                        }
                        // A Long is taken as milliseconds since the epoch, so 0L gives the epoch
                        // itself and 60000L gives one minute after it.
                        if (value instanceof Long) {
                            setDate(new Date(((Long)value).longValue()));
                            if (!devMode)
                                break convert;
                        }
                        // Reached when the bpath value is neither a Date nor a Long, including
                        // when it is null.
                        throw new Exception(decodedStrings[0]);
                    }
                    if (!devMode) {
                        String s = format(pageContext.getSession(), date, 
                            pattern, neverLabel, allowNever);
                        pageContext.getOut().print(s);
                        return 0;
                    }
                }
                // Without bpath, a date string is parsed by CalendarServlet with the current
                // session, and the long it returns becomes the Date.
                if (dateString != null)
                    setDate(new Date(CalendarServlet.parseDate(pageContext.getSession(), 
                        dateString)));
            }
            // If none of date, bpath or dateString was set, date is still null here and is passed
            // on as is. The result then depends on formatDate with neverLabel and allowNever.
            String s = format(pageContext.getSession(), date, pattern, neverLabel, allowNever);
            pageContext.getOut().print(s);
            // 0 is SKIP_BODY, so the tag body is never evaluated.
            return 0;
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Every failure, including runtime errors, is printed to standard error and rethrown
            // as a JspException carrying the original exception's text.
            throw new JspException(decodedStrings[1] + ex);
        }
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
            ac2[k] ^= (char)(j % 5) != 0 ? (char)(j % 5) != 1 ? (char)(j % 5) != 2 ? (char)(j % 5) != 3 ? '1' : '\n' : 'I' : 'B' : '\\';
        }

        return (new String(ac1)).intern();
    }

    static  {
        // decodedStrings is filled first because the instance methods and static helpers index
        // into it.
        String as[] = new String[5];
as[0] = xorDecode(toXorChars(""));
as[1] = xorDecode(toXorChars(""));
as[2] = xorDecode(toXorChars(""));
as[3] = xorDecode(toXorChars(""));
as[4] = xorDecode(toXorChars(""));
        decodedStrings = as;
        PATTERN_HOUR = xorDecode(toXorChars(""));
        PATTERN_ADAPT = xorDecode(toXorChars(""));
        PATTERN_HOURNOAMPM = xorDecode(toXorChars(""));
        PATTERN_TIME = xorDecode(toXorChars(""));
        PATTERN_LONGDATE = xorDecode(toXorChars(""));
        PATTERN_SHORTDATE = xorDecode(toXorChars(""));
    }
}
