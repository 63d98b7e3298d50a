/*
 * Exposes one task, the ExtendedEvent in Base_Item, to the tag body as page variables declared by
 * CalendarTaskTei. It copies display text, flags and due-date parts, and works out whether the
 * task is overdue against the start of today. It looks up the name of the owning calendar by index
 * and builds the update, edit, view, delete and done/not-done links on one WapUrlBuilder.
 * Calendar_Calendars must be present and must hold the index the event carries.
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

public class CalendarTaskTag extends TagSupport {


    /**
     * EVAL_PAGE goes on to process the rest of the page after the tag.
     */
    public int doEndTag() {
        return EVAL_PAGE;
    }

    public int doStartTag() throws JspException {

        try {

            // A missing Base_Item makes the first field access throw, and the tag fails with a
            // JspTagException.
            final ExtendedEvent event = (ExtendedEvent) pageContext.findAttribute("Base_Item");

            pageContext.setAttribute(CalendarTaskTei.VI_TITLE, TextUtil.forDisplay(((CalendarEvent) event).title));
            pageContext.setAttribute(CalendarTaskTei.VI_LOCATION, TextUtil.forDisplay(event.location));
            pageContext.setAttribute(CalendarTaskTei.VI_DESCRIPTION, TextUtil.forDisplay(event.description));

            final Date mydate = new Date(event.endTime);
            // The calendar uses the session's time zone, so the day and hour parts below are read
            // in that zone.
            final Calendar cal = Calendar.getInstance(CalendarServlet.getTimeZone(pageContext.getSession()));
            // The event's deleted flag is published as hasduedate and its recurring flag as
            // isdone. The overdue test and the due-date step below rely on the same mapping.
            pageContext.setAttribute(CalendarTaskTei.VI_HASDUEDATE, new Boolean(event.deleted));
            pageContext.setAttribute(CalendarTaskTei.VI_ISDONE, new Boolean(event.recurring));


            final long day = CalendarServlet.todayStart(pageContext.getSession());

            // A task is overdue only if it is not done, has a due date, and that due time falls
            // before the start of today. Due yesterday at 18:00 is overdue, while due today at
            // 09:00 is not.
            final boolean overdue = (!event.recurring && event.deleted && (day > event.endTime));
            pageContext.setAttribute(CalendarTaskTei.VI_ISOVERDUE, new Boolean(overdue));

            // Without a due date the calendar stays at the current time. The due_ parts below then
            // show now, while duedate still holds endTime.
            if (event.deleted) {
                cal.setTime(mydate);
            }

            pageContext.setAttribute(CalendarTaskTei.VI_END, mydate);
            pageContext.setAttribute(CalendarTaskTei.VI_ENDDAY, Integer.toString(cal.get(Calendar.DAY_OF_MONTH)));
            // Calendar.MONTH is zero-based, so March gives 2 and is published as "3".
            pageContext.setAttribute(CalendarTaskTei.VI_ENDMONTH, Integer.toString(cal.get(Calendar.MONTH) + 1));
            pageContext.setAttribute(CalendarTaskTei.VI_ENDYEAR, Integer.toString(cal.get(Calendar.YEAR)));
            pageContext.setAttribute(CalendarTaskTei.VI_ENDHOUR, Integer.toString(cal.get(Calendar.HOUR_OF_DAY)));
            pageContext.setAttribute(CalendarTaskTei.VI_ENDMINUTE, Integer.toString(cal.get(Calendar.MINUTE)));
            pageContext.setAttribute(CalendarTaskTei.VI_ID, Long.toString(event.getId()));
            // An id of 0 marks a task that has not been stored yet.
            pageContext.setAttribute(CalendarTaskTei.VI_ISNEW, new Boolean(event.getId() == 0));
            pageContext.setAttribute(CalendarTaskTei.CAN_DELETE, new Boolean(event.confirmed));
            pageContext.setAttribute(CalendarTaskTei.CAN_WRITE, new Boolean(event.hidden2));
            pageContext.setAttribute(CalendarTaskTei.INDEX, Integer.toString(event.repeatCount));
            pageContext.setAttribute(CalendarTaskTei.VI_IDCALENDAR, Long.toString(event.reminderMinutes));
            {
                //calendar name
                final SharedCalendar[] mds = (SharedCalendar[]) pageContext.findAttribute("Calendar_Calendars");
                // repeatCount indexes Calendar_Calendars. An index outside the array throws, and
                // the tag fails.
                pageContext.setAttribute(CalendarTaskTei.VI_NAMECALENDAR, mds[event.repeatCount].getName2());
            }

            final ServletUrlBuilder b = new WapUrlBuilder(this, pageContext);
            b.setServletName(CalendarServlet.servletName);
            b.retainParameters(CalendarServlet.PARAM_NAMES);
            b.setParameter("IDFolder", CalendarServlet
                    .joinContents((SharedCalendar[]) pageContext.findAttribute("Calendar_Calendars")));
            // The UpdateTask link is built before IDItem is set, so only the later links carry the
            // task id.
            b.setParameter("Calendar_index", Long.toString(event.repeatCount));
            b.setParameter("Action", "UpdateTask");
            pageContext.setAttribute(CalendarTaskTei.VI_LINK_UPDATE, b.buildUrl());

            b.setParameter("IDItem", Long.toString(event.getId()));
            b.setParameter("Action", "EditTask");
            pageContext.setAttribute(CalendarTaskTei.VI_LINK_EDIT, b.buildUrl());

            b.setParameter("Action", "ViewTask");
            pageContext.setAttribute(CalendarTaskTei.VI_LINK_VIEW, b.buildUrl());

            b.setParameter("Action", "DeleteTask");
            pageContext.setAttribute(CalendarTaskTei.VI_LINK_DELETE, b.buildUrl());

            b.setParameter("Action", "SetTaskDone");
            pageContext.setAttribute(CalendarTaskTei.VI_LINK_MARKCOMPLETED, b.buildUrl());

            b.setParameter("Action", "SetTaskNotDone");
            pageContext.setAttribute(CalendarTaskTei.VI_LINK_MARKNOTCOMPLETED, b.buildUrl());


        } catch (Exception ex) {

            LeveledLogger.getInstance().log(0, ex);
            throw new JspTagException("CalendarEventTag: " + ex.getMessage());
        }

        // EVAL_BODY_INCLUDE renders the body with the variables set above.
        return EVAL_BODY_INCLUDE;
    }

}
