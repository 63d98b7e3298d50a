/*
 * Turns the event found under the attribute Base_Item into page-scope attributes named
 * calendarevent_* for the tag body. These cover escaped text fields and the start and end dates
 * split into day, month, year, hour and minute strings in the session's time zone. They also cover
 * state and permission flags, recurrence settings, the owning calendar's name and four action
 * links. All of this happens in doStartTag; the body is then included unbuffered and doEndTag only
 * continues the page. The names match those CalendarEventTei declares, so the container copies
 * them into scripting variables, and any failure is logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.model.CalendarEvent;
import com.welrelor.freedom.model.ExtendedEvent;
import com.welrelor.freedom.model.SharedCalendar;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.WapUrlBuilder;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.ServletUrlBuilder;
import com.welrelor.util.TextUtil;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarEventTag extends TagSupport {
    public int doEndTag() {
        return EVAL_PAGE;
    };

    public int doStartTag() throws JspException {
        try {
            // findAttribute searches page, request, session and then application scope; a missing
            // attribute gives null, and the NullPointerException on the next line ends in the
            // catch below.
            ExtendedEvent event = (ExtendedEvent)pageContext.findAttribute("Base_Item");
            pageContext.setAttribute("calendarevent_title", TextUtil
                .escapeText(((CalendarEvent)event).title));
            pageContext.setAttribute("calendarevent_location", TextUtil
                .escapeText(event.location));
            pageContext.setAttribute("calendarevent_description", TextUtil
                .escapeText(event.description));

            // One Calendar in the session's time zone is reused for the start, end and
            // recurrence-end instants; each setTime replaces the previous one, so every field must
            // be read before the next setTime.
            Date mydate = new Date(((CalendarEvent)event).startTime);
            Calendar cal = Calendar.getInstance(CalendarServlet.getTimeZone(pageContext
                .getSession()));
            cal.setTime(mydate);
            pageContext.setAttribute("calendarevent_startdate", mydate);
            pageContext.setAttribute("calendarevent_start_day", Integer.toString(cal
                .get(Calendar.DAY_OF_MONTH)));
            // Calendar.MONTH counts from zero, hence the +1: an event in March yields 2 from the
            // Calendar and the string "3".
            pageContext.setAttribute("calendarevent_start_month", Integer.toString(cal
                .get(Calendar.MONTH) + 1));
            pageContext.setAttribute("calendarevent_start_year", Integer.toString(cal
                .get(Calendar.YEAR)));
            pageContext.setAttribute("calendarevent_start_hour", Integer.toString(cal
                .get(Calendar.HOUR_OF_DAY)));
            pageContext.setAttribute("calendarevent_start_minute", Integer.toString(cal
                .get(Calendar.MINUTE)));
            // A priority of exactly 1 is what marks a full-day event here.
            pageContext.setAttribute("calendarevent_isfullday",
                                     new Boolean(event.priority == 1));

            mydate = new Date(event.endTime);
            cal.setTime(mydate);
            pageContext.setAttribute("calendarevent_enddate", mydate);
            pageContext.setAttribute("calendarevent_end_day", Integer.toString(cal
                .get(Calendar.DAY_OF_MONTH)));
            pageContext.setAttribute("calendarevent_end_month", Integer.toString(cal
                .get(Calendar.MONTH) + 1));
            pageContext.setAttribute("calendarevent_end_year", Integer.toString(cal
                .get(Calendar.YEAR)));
            pageContext.setAttribute("calendarevent_end_hour", Integer.toString(cal
                .get(Calendar.HOUR_OF_DAY)));
            pageContext.setAttribute("calendarevent_end_minute", Integer.toString(cal
                .get(Calendar.MINUTE)));
            // An id of 0 marks an event that has no stored id yet, so it is new and cannot be
            // deleted; deletion also needs the confirmed flag.
            pageContext.setAttribute("calendarevent_id", Long
                .toString(event.getEventId()));
            pageContext.setAttribute("calendarevent_isnew", new Boolean(event
                .getEventId() == 0));
            pageContext.setAttribute("calendarevent_candelete", new Boolean(
                event.getEventId() != 0 && event.confirmed));
            pageContext
                .setAttribute("calendarevent_canwrite", new Boolean(
                              event.hidden2));
            // repeatCount serves as the index into the Calendar_Calendars array (see the calendar
            // name lookup and the Calendar_index link parameter below), while reminderMinutes is
            // what gets exposed as the calendar id.
            pageContext.setAttribute("calendarevent_index", Integer
                .toString(event.repeatCount));
            pageContext.setAttribute("calendarevent_idcalendar", Long
                .toString(event.reminderMinutes));

            // recurrency data
            pageContext.setAttribute("calendarevent_rec_type", new Integer(event
                .getRecurrenceType()));
            pageContext.setAttribute("calendarevent_rec_interval", new Integer(event
                .getRecurrenceInterval()));
            long recend = event.getRecurrenceEnd();
            // Only recurrence end values above 1000000 ms count as a real end; anything smaller,
            // including 0, gives hasend false and the epoch as the end date.
            if (recend > 1000000) {
              pageContext.setAttribute("calendarevent_rec_hasend", Boolean.TRUE);
              pageContext.setAttribute("calendarevent_rec_end", new Date(recend));
            }
            else {
              pageContext.setAttribute("calendarevent_rec_hasend", Boolean.FALSE);
              pageContext.setAttribute("calendarevent_rec_end", new Date(0));
            }
            // Events without weekday flags get the shared array of seven false values, so the page
            // always receives a non-null boolean[].
            boolean[] recDays = event.getWeekDays();
            if (recDays == null)
                recDays = emptyRecurrencyDays;
            pageContext.setAttribute("calendarevent_rec_wdays", recDays);
            // Day, month and year come from the raw recend even when hasend is false, so with
            // recend 0 they show the epoch date as seen in the session's time zone.
            mydate = new Date(recend);
            cal.setTime(mydate);
            pageContext.setAttribute("calendarevent_rec_endday", Integer.toString(cal
                .get(Calendar.DAY_OF_MONTH)));
            pageContext.setAttribute("calendarevent_rec_endmonth", Integer.toString(cal
                .get(Calendar.MONTH) + 1));
            pageContext.setAttribute("calendarevent_rec_endyear", Integer.toString(cal
                .get(Calendar.YEAR)));

            long reminderDelta = event.getReminderDelta();
            pageContext.setAttribute("calendarevent_reminderdelta", new Long(reminderDelta));

            // An index outside the array throws ArrayIndexOutOfBoundsException and a missing
            // attribute a NullPointerException; both reach the catch.
            SharedCalendar[] mds = (SharedCalendar[])pageContext.findAttribute("Calendar_Calendars");

            pageContext.setAttribute("calendarevent_calendarname", mds[event.repeatCount].getName());

            // The builder accumulates parameters, so order matters: the update link is built
            // before IDItem is set and therefore lacks it, while the edit, view and delete links
            // share IDFolder, Calendar_index and IDItem and differ only in Action.
            ServletUrlBuilder urlBuilder = new WapUrlBuilder(this, pageContext);
            urlBuilder.setServletName(CalendarServlet.servletName);
            urlBuilder.retainParameters(CalendarServlet.PARAM_NAMES);

            urlBuilder.setParameter("IDFolder", CalendarServlet
                                    .joinContents((SharedCalendar[])pageContext
                    .findAttribute("Calendar_Calendars")));
            urlBuilder.setParameter("Calendar_index", Long.toString(event.repeatCount));

            urlBuilder.setParameter("Action", "UpdateEvent");
            pageContext
                .setAttribute("calendarevent_linkupdate", urlBuilder.buildUrl());

            urlBuilder.setParameter("IDItem", Long.toString(event.getEventId()));
            urlBuilder.setParameter("Action", "EditItem");
            pageContext.setAttribute("calendarevent_linkedit", urlBuilder
                                     .buildUrl());
            urlBuilder.setParameter("Action", "ViewItem");
            pageContext.setAttribute("calendarevent_linkview", urlBuilder
                                     .buildUrl());
            urlBuilder.setParameter("Action", "DeleteEvent");
            pageContext.setAttribute("calendarevent_linkdelete", urlBuilder
                                     .buildUrl());

            return EVAL_BODY_INCLUDE;

        }
        catch (Exception ex) {
            LeveledLogger.getInstance().log(0, ex);
            throw new JspTagException("CalendarEventTag: " + ex.getMessage());
        }
    }

    /**
     * One array shared by all instances; this class only hands it out and never writes to it.
     */
    private static boolean[] emptyRecurrencyDays = new boolean[7];
}
