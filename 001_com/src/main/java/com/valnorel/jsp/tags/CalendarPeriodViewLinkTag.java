/*
 * Builds one calendar-view URL and writes it straight to the page output instead of storing it.
 * doStartTag takes the page's start date, or the month start for month links, and replaces it with
 * the request's Date parameter when a distance is given. It then shifts that date by the parsed
 * distance in days, weeks or months and emits the ViewFolder action with the formatted date, the
 * view name and the joined calendar ids. The period and dist attributes are set through the
 * setters before doStartTag and are cleared in doEndTag.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Prints a link to the calendar's day, week or month view, moved by the
 * given distance from the current date.
 */
public class CalendarPeriodViewLinkTag extends TagSupport {


    /**
     * Set by setPeriod. 0 is the day period, which is also the value reset restores.
     */
    int period;
    /**
     * Raw dist attribute. Null means no shift, and it also stops the request's Date parameter from
     * being read.
     */
    String sdist;
    private final static int PERIOD_MONTH = 2;
    private final static int PERIOD_WEEK = 1;
    private final static int PERIOD_DAY = 0;


    public CalendarPeriodViewLinkTag() {
        super();
    }

    public int doStartTag() throws JspException {


        final String ACTION_VIEW = "ViewFolder";

        String view;
        int dist;
        long date;
        try {

            final ServletUrlBuilder b = new WapUrlBuilder(this, pageContext);
            b.setServletName(CalendarServlet.servletName);
            b.retainParameters(CalendarServlet.PARAM_NAMES);
            view = "Day";
            dist = 0;
            // The month start is used only for month links. If it is absent, or the period is day
            // or week, Calendar_start must exist, or the unboxing throws and the tag fails with a
            // JspTagException.
            Long ldate = (Long) pageContext.findAttribute("Calendar_startmonth");
            if (ldate != null && period == PERIOD_MONTH)
                date = ldate.longValue();
            else
                date = ((Long) pageContext.findAttribute("Calendar_start")).longValue();
            // Distance to move
            if (sdist != null) {
                // A non-numeric distance throws NumberFormatException, which the catch below
                // reports as a JspTagException.
                dist = Integer.parseInt(sdist);

                // Use the date parameter, if available
                final String value = pageContext.getRequest().getParameter("Date");
                if (value != null)
                    date = CalendarServlet.parseDateTime(pageContext.getSession(), value);
            }

            switch (period) {
                case PERIOD_DAY:
                    // The 1000L literal makes the product long before the multiplying starts, so
                    // 30 days gives 2,592,000,000 ms instead of overflowing int. Days are fixed
                    // steps of 86,400,000 ms.
                    date += dist * 1000L * 60 * 60 * 24;
                    view = "Day";
                    break;
                case PERIOD_WEEK:
                    // Example: dist -2 subtracts two weeks, which is 1,209,600,000 ms.
                    date += dist * 1000L * 60 * 60 * 24 * 7;
                    view = "Week";
                    break;
                // This branch covers PERIOD_MONTH and any other period value. Calendar.add rolls
                // the year over, so January with dist -1 becomes December of the year before.
                default:
                    view = "Month";
                    Date d = new Date(date);

                    // Calendar.getInstance uses the JVM default time zone for the month
                    // arithmetic.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    cal.add(Calendar.MONTH, dist);
                    date = cal.getTime().getTime();
                    break;

            }

            b.setParameter("Action", ACTION_VIEW);
            b.setParameter("Date", CalendarServlet
                    .formatDateTime(pageContext.getSession(), date));
            b.setParameter("View", view);
            // IDFolder carries every calendar in Calendar_Calendars, joined by
            // CalendarServlet.joinContents.
            b.setParameter("IDFolder", CalendarServlet
                    .joinContents((SharedCalendar[]) pageContext.findAttribute("Calendar_Calendars")));

            pageContext.getOut().print(b.buildUrl());
        } catch (Exception ex) {
            LeveledLogger.getInstance().log(0, ex);
            throw new JspTagException("CalendarPeriodViewLinkTag: " + ex.getMessage());
        }

        return SKIP_BODY;
    }

    public void setDist(String distance) {
        sdist = distance;
    }

    /**
     * An unknown name leaves period unchanged, and a null name throws NullPointerException.
     */
    public void setPeriod(String name) {
        if (name.equals("day"))
            period = PERIOD_DAY;
        else if (name.equals("week"))
            period = PERIOD_WEEK;
        else if (name.equals("month"))
            period = PERIOD_MONTH;
    }


    /**
     * Clears the attributes so that a reused handler starts its next tag with no distance and the
     * day period.
     */
    public int doEndTag() throws JspException {
        reset();
        return super.doEndTag();
    }

    private void reset() {
        sdist = null;
        period = 0;
    }

}
