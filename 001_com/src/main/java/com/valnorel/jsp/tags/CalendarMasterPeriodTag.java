/*
 * Repeats its body once per time slot between the Long attributes Calendar_start and Calendar_end,
 * moving a session-built Calendar forward by the step given in the interval attribute. doStartTag
 * reads the bounds and publishes the first slot. Each doAfterBody writes the buffered body to the
 * enclosing writer, clears it and publishes the next slot until a slot's start reaches the end.
 * For every slot it sets the calendarmasterperiod_* date fields and overwrites Calendar_start and
 * Calendar_end in page scope with that slot's bounds, so nested tags reading those names see the
 * current slot. doEndTag drops the per-loop state.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.ExtendedEvent;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.util.LeveledLogger;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CalendarMasterPeriodTag extends BodyTagSupport {

    public CalendarMasterPeriodTag() {
        super();
    }

    /**
     * Moves cal forward by one step: h hours, d days, w weeks, m minutes. Any other code throws an
     * Error, which the catch (Exception) in doStartTag does not intercept.
     */
    private void getNext() {
        switch (intervalType) {
        case 'h':
            cal.add(Calendar.HOUR, interval);
            break;
        case 'd':
            cal.add(Calendar.DATE, interval);
            break;
        case 'w':
            cal.add(Calendar.WEEK_OF_YEAR, interval);
            break;
        case 'm':
            cal.add(Calendar.MINUTE, interval);
            break;
        default:
            throw new Error(
                    "Wrong interval type (must be w,d,h or m): " + intervalType);
        }
    }

    /**
     * Example with interval "h1", start 08:00 and end 09:30: the first call publishes 08:00 to
     * 09:00, the second 09:00 to 10:00 because 09:00 is still before the end, and the third skips.
     * The last slot may therefore run past the end. The month is published as Calendar gives it,
     * counting from zero.
     */
    private int setSpaceCollection() {

        if (start >= mystop)
            return SKIP_BODY;

        Date dstart = cal.getTime();
        start = dstart.getTime();
        pageContext.setAttribute(CalendarMasterPeriodTei.ATTRIBUTE_YEAR,
                new Integer(cal.get(Calendar.YEAR)));
        pageContext.setAttribute(CalendarMasterPeriodTei.ATTRIBUTE_MONTH,
                new Integer(cal.get(Calendar.MONTH)));
        pageContext.setAttribute(CalendarMasterPeriodTei.ATTRIBUTE_WEEK,
                new Integer(cal.get(Calendar.WEEK_OF_YEAR)));
        pageContext.setAttribute(CalendarMasterPeriodTei.ATTRIBUTE_DAY,
                new Integer(cal.get(Calendar.DATE)));
        pageContext.setAttribute(CalendarMasterPeriodTei.ATTRIBUTE_TIME,
                dstart);
        pageContext.setAttribute(CalendarMasterPeriodTei.ATTRIBUTE_START,
                dstart);
        getNext();
        Date dstop = cal.getTime();
        long stop = dstop.getTime();

        pageContext.setAttribute("Calendar_start", new Long(start));
        pageContext.setAttribute("Calendar_end", new Long(stop));
        start = stop;
        // Returned from doStartTag, this value equals EVAL_BODY_BUFFERED, which gives doAfterBody
        // a BodyContent to write out.
        return EVAL_BODY_AGAIN;
    }

    public int doAfterBody() throws JspTagException {

        BodyContent body = getBodyContent();
        try {
            body.writeOut(getPreviousOut());
        } catch (java.io.IOException e) {
            throw new JspTagException(
                    "CalendarMasterPeriodTag: " + e.getMessage());
        }
        body.clearBody();

        // An interval of zero would never advance the calendar, so the body then runs only once.
        if (interval == 0)
            return SKIP_BODY;

        return setSpaceCollection();
    }

    public int doStartTag() throws JspException {
        try {
            calcol = (ExtendedEvent[]) pageContext
                    .findAttribute("Calendar_Collections");
            start = ((Long) pageContext.findAttribute("Calendar_start"))
                    .longValue();
            mystop = ((Long) pageContext.findAttribute("Calendar_end"))
                    .longValue();

            cal = CalendarServlet.buildCalendar(pageContext.getSession());
            cal.setTime(new Date(start));
            return setSpaceCollection();
        } catch (Exception e) {
            LeveledLogger.getInstance().log(0, e);
            throw new JspException("CalendarMasterPeriodTag: " + e.getMessage());
        }
    }

    /**
     * The first character is the unit and the rest the count, so "d7" means 7 days; an empty
     * string or a non-numeric rest throws here.
     */
    public void setInterval(String c) {
        intervalType = c.charAt(0);
        interval = Integer.parseInt(c.substring(1));
    }

    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }

    private void reset() {
        calcol = null;
        mystop = 0;
        start = 0;
        cal = null;
    }

    /**
     * interval comes from the tag attribute and survives reuse of a pooled instance until release.
     */
    public void release() {
        super.release();
        interval = 0;
        intervalType = 0;
    }

    private long start;
    private long mystop;
    private ExtendedEvent[] calcol;
    private Calendar cal;
    int interval;
    char intervalType;
}
