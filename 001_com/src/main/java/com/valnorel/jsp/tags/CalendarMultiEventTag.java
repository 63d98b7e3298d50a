/*
 * Renders one cell of a calendar grid from the CalendarCellContainer found under Base_Item. It
 * publishes the cell's colspan, width and rowspan and, when the cell holds an event, the event's
 * escaped text, dates, flags and action links as calendarmultievent_* page attributes. An empty
 * cell (lenght 0) skips the body, while a cell without an event still includes the body with only
 * layout values and hasevent false. Inside CalendarMasterPeriodTag, Calendar_start and
 * Calendar_end hold the current slot bounds, and the two outside-period flags compare against
 * those.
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

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarMultiEventTag extends TagSupport {
    public int doEndTag() {
        return EVAL_PAGE;
    };

    public int doStartTag() throws JspException {
        try {
            // A missing Base_Item or an object of another type throws here and ends in the catch
            // as a JspTagException.
            CalendarCellContainer ccc = (CalendarCellContainer)pageContext.findAttribute("Base_Item");

            // Skipping here sets nothing, so page attributes keep whatever an earlier cell set.
            if (ccc.lenght == 0)
                return SKIP_BODY;

            pageContext.setAttribute("calendarmultievent_colspan", new Integer(
                ccc.lenght));
            // A zero depth is raised to 1 on the container object itself, so the stored cell keeps
            // the change and the rowspan is never 0.
            if (ccc.deepth==0 )
                ccc.deepth = 1;
            pageContext.setAttribute("calendarmultievent_width", new Integer(
                ccc.width));

            pageContext.setAttribute("calendarmultievent_rowspan", new Integer(
                ccc.deepth));
            pageContext.setAttribute("calendarmultievent_hasevent", new Boolean(
                ccc.event != null));

            ExtendedEvent event = ccc.event;
            if (event != null) {
                pageContext.setAttribute("calendarmultievent_title",
                                         TextUtil.escapeText(
                                         ((CalendarEvent)event).title));
                pageContext.setAttribute("calendarmultievent_location",
                                         TextUtil.escapeText(
                                         event.location));
                pageContext.setAttribute("calendarmultievent_description",
                                         TextUtil.escapeText(
                                         event.description));
                pageContext.setAttribute("calendarmultievent_startdate",
                                         new Date(
                                         ((CalendarEvent)event).startTime));
                pageContext.setAttribute("calendarmultievent_enddate",
                                         new Date(event.endTime));

                long dayStart = ((Long)pageContext.findAttribute("Calendar_start"))
                    .longValue();
                // Example: slot 09:00 to 10:00 and event 08:30 to 09:45 give
                // isstartdate_outsideperiod true and isenddate_outsideperiod false; an event
                // ending exactly at 10:00 is not outside.
                pageContext
                    .setAttribute(
                    "calendarmultievent_isstartdate_outsideperiod",
                    new Boolean( ((CalendarEvent)event).startTime<dayStart));

                long dayEnd = ((Long)pageContext.findAttribute("Calendar_end"))
                    .longValue();
                pageContext
                    .setAttribute(
                    "calendarmultievent_isenddate_outsideperiod",
                    new Boolean(event.endTime > dayEnd));

                pageContext.setAttribute("calendarmultievent_id", Long
                                         .toString(event.getEventId()));
                pageContext.setAttribute("calendarmultievent_isnew", new Boolean(event
                    .getEventId() == 0));
                // Unlike CalendarEventTag, deletion here depends only on confirmed, not also on a
                // non-zero id.
                pageContext.setAttribute("calendarmultievent_candelete",
                                         new Boolean(event.confirmed));
                pageContext.setAttribute("calendarmultievent_canwrite",
                                         new Boolean(event.hidden2));
                // repeatCount serves as the calendar index, as in the Calendar_index link
                // parameter below.
                pageContext.setAttribute("calendarmultievent_index", Integer
                    .toString(event.repeatCount));

                // Parameters accumulate: the update link is built before IDItem is set, and the
                // edit, view and delete links differ only in Action.
                ServletUrlBuilder urlBuilder = new WapUrlBuilder(this,
                    pageContext);
                urlBuilder.setServletName(CalendarServlet.servletName);
                urlBuilder.retainParameters(CalendarServlet.PARAM_NAMES);
                urlBuilder.setParameter("IDFolder", CalendarServlet
                                        .joinContents((SharedCalendar[])pageContext
                    .findAttribute("Calendar_Calendars")));
                urlBuilder.setParameter("Calendar_index", Long.toString(event.repeatCount));

                urlBuilder.setParameter("Action", "UpdateEvent");
                pageContext
                    .setAttribute("calendarmultievent_linkupdate", urlBuilder.buildUrl());

                urlBuilder.setParameter("IDItem", Long.toString(event.getEventId()));
                urlBuilder.setParameter("Action", "EditItem");
                pageContext.setAttribute("calendarmultievent_linkedit", urlBuilder
                                         .buildUrl());
                urlBuilder.setParameter("Action", "ViewItem");
                pageContext.setAttribute("calendarmultievent_linkview", urlBuilder
                                         .buildUrl());
                urlBuilder.setParameter("Action", "DeleteEvent");
                pageContext.setAttribute("calendarmultievent_linkdelete", urlBuilder
                                         .buildUrl());
            }
            // Also reached when the cell holds no event, so the body must test hasevent before
            // using event variables, which otherwise are null or keep values from an earlier cell.
            return EVAL_BODY_INCLUDE;

        }
        catch (Exception ex) {
            LeveledLogger.getInstance().log(0, ex);
            throw new JspTagException("CalendarEventTag: " + ex.getMessage());
        }
    }
}
