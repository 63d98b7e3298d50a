/*
 * A JSP tag handler that reads one calendar task object from a scoped attribute and turns its
 * fields into page-scope attributes for the tag body. The published values are the title (replaced
 * by a localized message when the task is private and its parent calendar is linked), location and
 * description, due-date parts, completion and overdue flags, formatted date and time, id and
 * permission flags, and the calendar name. It also publishes a set of action URLs that differ in
 * one parameter. Every attribute and parameter name is taken by position from one static table
 * built at class load. Any failure is logged and rethrown as a JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.freedom.files.Messages;
import com.welrelor.util.TextUtils;
import com.welrelor.util.AbstractLogger;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarTaskTag extends TagSupport {
    /**
     * Positional name table: doStartTag reads entries only by index, so inserting or reordering
     * entries shifts every later lookup and silently swaps which attribute gets which value.
     */
    private static String[] attributeNames = {
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")),
            decode(stringToChars("")), decode(stringToChars("")) };

    public int doStartTag() throws JspException {
        try {

            // findAttribute searches page, request, session and application scope in turn; if the
            // task is absent the null leads to an exception below, which the catch block logs and
            // reports as a JspTagException.
            CalendarEventDatumJSP jsp = (CalendarEventDatumJSP) pageContext
                    .findAttribute(attributeNames[31]);

            // A private task keeps its real title unless its parent, which must be a
            // CalendarDatum, is also linked; only then is the title swapped for the message looked
            // up with the session's user key.
            boolean isPrivate = jsp.isPrivate()
                    && ((CalendarDatum) jsp.getAParent()).isLinked();

            pageContext.setAttribute(
                    attributeNames[10],
                    isPrivate ? (""
                            + Messages
                                    .getMessage(
                                            (UserKey) pageContext.getSession()
                                                    .getAttribute(
                                                            attributeNames[23]),
                                            attributeNames[37]) + "")
                            : TextUtils.nullToEmpty(jsp.title));

            pageContext.setAttribute(attributeNames[28], TextUtils
                    .nullToEmpty(jsp.location));

            pageContext.setAttribute(attributeNames[15], TextUtils
                    .nullToEmpty(jsp.description));

            // end_date is read as milliseconds since the epoch, as the Date(long) constructor
            // requires.
            Date date = new Date(jsp.end_date);

            // The calendar starts at the current time in the session's time zone and is only moved
            // to the due date further down.
            Calendar calendarDate = Calendar.getInstance(CalendarServlet
                    .getTimeZone(pageContext.getSession()));
            pageContext.setAttribute(attributeNames[29],
                    Boolean.valueOf(jsp.has_due_date));
            pageContext
                    .setAttribute(attributeNames[8], Boolean.valueOf(jsp.isCompleted()));
            long startOfDay = CalendarServlet.getStartOfToday(pageContext
                    .getSession());
            // Overdue needs all three: not completed, a due date, and a due instant before the
            // start of today. A task due yesterday at 23:00 is overdue; one due today at 08:00 is
            // not, even late in the day.
            boolean isOverDue = !jsp.isCompleted() && jsp.has_due_date
                    && startOfDay > jsp.end_date;
            pageContext.setAttribute(attributeNames[40],
                    Boolean.valueOf(isOverDue));
            // Without a due date the calendar keeps the current time, so the day, month, year,
            // hour and minute attributes describe now, while the Date attribute still wraps
            // end_date.
            if (jsp.has_due_date)
                calendarDate.setTime(date);

            pageContext.setAttribute(attributeNames[6], date);
            pageContext.setAttribute(attributeNames[27], Integer.toString(calendarDate.get(Calendar.DATE)));
            // Calendar.MONTH counts from zero, so March gives 2 and is published as "3".
            pageContext.setAttribute(attributeNames[14],
                    Integer.toString(calendarDate.get(Calendar.MONTH) + 1));
            pageContext.setAttribute(attributeNames[21],
                    Integer.toString(calendarDate.get(Calendar.YEAR)));
            pageContext.setAttribute(attributeNames[30], Integer.toString(calendarDate.get(Calendar.HOUR_OF_DAY)));
            pageContext.setAttribute(attributeNames[35],
                    Integer.toString(calendarDate.get(Calendar.MINUTE)));
            // The formatted-date attribute is always set, to an empty string when there is no due
            // date or when ThemeResTag.resourceFlag is nonzero, so the body never sees a stale
            // value.
            if (jsp.has_due_date) {

                pageContext.setAttribute(attributeNames[34], CalendarServlet
                        .formatDate(pageContext.getSession(), date));
                if (ThemeResTag.resourceFlag != 0)
                    pageContext.setAttribute(attributeNames[34], "");
            } else {
                pageContext.setAttribute(attributeNames[34], "");
            }
            // The time is formatted from end_date whether or not the task has a due date.
            pageContext.setAttribute(attributeNames[36], CalendarServlet
                    .formatTime(pageContext.getSession(), date));

            pageContext.setAttribute(attributeNames[2], Long.toString(jsp
                    .getId()));

            // An id of 0 marks a new, unsaved task; the delete flag also requires a nonzero id, so
            // a new task is never offered for deletion.
            pageContext.setAttribute(attributeNames[3], Boolean
                    .valueOf(jsp.getId() == 0l));

            pageContext.setAttribute(attributeNames[26], Boolean
                    .valueOf(jsp.canDelete && jsp.getId() != 0l));

            pageContext.setAttribute(attributeNames[17], Boolean
                    .valueOf(jsp.canWrite));

            pageContext.setAttribute(attributeNames[1], Integer.toString(jsp.calendarIndex));
            pageContext.setAttribute(attributeNames[16], Long.toString(jsp.calendarId));

            CalendarDatum[] eS = (CalendarDatum[]) pageContext
                    .findAttribute(attributeNames[41]);
            // calendarIndex must be a valid index into the calendar array found in scope, or the
            // lookup throws and is reported through the catch block.
            pageContext.setAttribute(attributeNames[22], eS[jsp.calendarIndex].getName());

            // Build action links
            SessionUrlBuilder url = new SessionUrlBuilder(this, pageContext);
            url.setServletName(CalendarServlet.servletName);
            url.setFieldNames(CalendarServlet.fieldNames);

            // An id parameter already present on the builder is kept for the first URL only; the
            // id is overwritten with the task's own id before all later URLs. If the builder held
            // id 7 and the task has id 12, the first URL carries 7 and the rest carry 12.
            if (url.getParam(attributeNames[0]) == null)
                url.setParam(attributeNames[0], Long.toString(jsp.getId()));

            CalendarDatum[] eventSources = (CalendarDatum[]) pageContext
                    .findAttribute(attributeNames[41]);
            url.setParam(attributeNames[24], CalendarServlet
                    .joinDatumIds(eventSources));
            url.setParam(attributeNames[20], Long.toString(jsp.calendarIndex));
            // One parameter selects the action. Each setParam replaces its previous value before
            // the next toUrl call, so each action must be set immediately before the URL built for
            // it.
            url.setParam(attributeNames[25], attributeNames[18]);

            pageContext.setAttribute(attributeNames[7], url.toUrl());
            url.setParam(attributeNames[0], Long.toString(jsp.getId()));
            url.setParam(attributeNames[25], attributeNames[5]);
            pageContext.setAttribute(attributeNames[33], url.toUrl());
            url.setParam(attributeNames[25], attributeNames[13]);
            pageContext.setAttribute(attributeNames[4], url.toUrl());
            url.setParam(attributeNames[25], attributeNames[11]);
            pageContext.setAttribute(attributeNames[12], url.toUrl());
            url.setParam(attributeNames[25], attributeNames[32]);
            pageContext.setAttribute(attributeNames[9], url.toUrl());
            url.setParam(attributeNames[25], attributeNames[39]);
            pageContext.setAttribute(attributeNames[38], url.toUrl());

        } catch (Exception e) {

            // The exception goes to the shared logger before being wrapped, because the
            // JspTagException keeps only its message.
            AbstractLogger.getInstance().logException(0,
                    e);

            throw new JspTagException(attributeNames[19] + e.getMessage());

        }

        // EVAL_BODY_INCLUDE passes the body through unbuffered, with all the attributes set above
        // in scope.
        return EVAL_BODY_INCLUDE;

    }

    /**
     * The end tag does nothing beyond letting the rest of the page be processed.
     */
    public int doEndTag() {
        return EVAL_PAGE;
    }

    /**
     * Turns the string into a char array; when it has fewer than two characters, the first
     * character is also XORed with a fixed constant before decode runs.
     */
    private static char [] stringToChars(String str) {
        char[] arr = str.toCharArray();
        if (arr.length < 2)
            arr[0] ^= 0x45;
        return arr;
    }
    /**
     * Each character is XORed in place with a key that repeats every five positions. The result is
     * interned, so equal names share one String instance.
     */
    private static String decode(char [] arr) {
        for(int i = 0, l = arr.length; i < l;i++)
            arr[i] ^= (i % 5 == 0 ? 119 : (i % 5 == 1 ? 47 : (i % 5 == 2 ? 63 : (i % 5 == 3 ? 71 :  69))));
        return new String(arr).intern();
    }
}
