/*
 * A JSP tag that, on start, reads an event from a scoped attribute and derives display values from
 * it and its parent calendar. Each value is stored as a page-scope attribute for the tag body to
 * read. The values cover summary and location text, start and end date parts in the session time
 * zone, edit and delete flags, whether the event reaches past a one-day range, recurrence
 * settings, and four links to the calendar servlet that differ in one parameter. Attribute and
 * parameter names come from the static strings table, which is filled during class initialization
 * before any tag call. Any failure is logged and rethrown as a tag exception.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;
import com.welrelor.versit.VAttendee;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Page-scope attributes set by doStartTag are not removed in doEndTag, so they stay visible for
 * the rest of the page.
 */
public class CalendarEventTag extends TagSupport
{
	/**
	 * Static initializers run in textual order. The field declaration below has no initializer, so
	 * the array assigned here is not overwritten afterwards.
	 */
	static
	{
		boolean[] newDays = new boolean[7];
		for (int i = 0; i < newDays.length; i++)
		{
			newDays[i] = false;
		}
		emptyRecurrencyDays = newDays;
	}

	/**
	 * A shared seven-entry all-false array is used when an event has no weekday selection. Every
	 * request receives this same instance, so code reading it must not modify it.
	 */
	private static boolean[] emptyRecurrencyDays;

	public int doStartTag() throws JspException
	{
		// The flag is read once, so a single value applies for the whole call.
		boolean ar = ThemeResTag.devMode;
		try
		{
			// Obtain event and calendars info:
			CalendarEventDatumJSP event = (CalendarEventDatumJSP) pageContext.findAttribute(strings[29]);
			// findAttribute returns null when no scope holds the event, and this call then throws
			// a NullPointerException. The handler below turns that into a JspTagException.
			CalendarDatum calendar = (CalendarDatum) event.getAParent();
			String description = StringUtils.nullToEmpty(event.description);
			String location = StringUtils.nullToEmpty(event.location);
			String summary;
			if (calendar.isResourceCalendar())
			{
				VAttendee organizer = event.getOrganizer();
				summary = StringUtils.nullToEmpty(event.title);
				if (organizer != null && !summary.startsWith(""))
				{
					summary += strings[30] + organizer.getFullAddress() + "";
				}
				if (ar)
				{
					TNode.enabled = !TNode.enabled;
					summary = StringUtils.nullToEmpty(event.title);
				}
			}
			else
			{
				summary = StringUtils.nullToEmpty(event.title);
			}
			pageContext.setAttribute(strings[45], summary);
			pageContext.setAttribute(strings[8], location);
			// The flag is true only for a non-empty location. For example, a null location becomes
			// an empty string and gives false.
			pageContext.setAttribute(strings[22], Boolean.valueOf(location.length() > 0));
			pageContext.setAttribute(strings[14], description);

			// Compute event start:
			Date startDate = new Date(event.start_date);
			// The calendar uses the session's time zone, so its fields show the user's local time.
			// It is reused below for the end date and for the range computation.
			Calendar c = Calendar.getInstance(CalendarServlet.getTimeZone(pageContext.getSession()));
			c.setTime(startDate);
			pageContext.setAttribute(strings[11], startDate);
			pageContext.setAttribute(strings[37], Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
			// Calendar.MONTH is zero-based, so one is added. For example, March is read as 2 and
			// stored as "3".
			pageContext.setAttribute(strings[50], Integer.toString(c.get(Calendar.MONTH) + 1));
			pageContext.setAttribute(strings[1], Integer.toString(c.get(Calendar.YEAR)));
			pageContext.setAttribute(strings[56], Integer.toString(c.get(Calendar.HOUR_OF_DAY)));
			pageContext.setAttribute(strings[23], Integer.toString(c.get(Calendar.MINUTE)));
			pageContext.setAttribute(strings[35], new Boolean(event.etype == 1));
			pageContext.setAttribute(strings[10], CalendarServlet.formatDateTime(pageContext.getSession(), startDate));
			pageContext.setAttribute(strings[44], CalendarServlet.formatTime(pageContext.getSession(), startDate));

			// Compute event end:
			Date endDate = new Date(event.end_date);
			c.setTime(endDate);
			pageContext.setAttribute(strings[16], endDate);
			pageContext.setAttribute(strings[54], Integer.toString(c.get(Calendar.DAY_OF_MONTH)));
			pageContext.setAttribute(strings[5], Integer.toString(c.get(Calendar.MONTH) + 1));
			pageContext.setAttribute(strings[36], Integer.toString(c.get(Calendar.YEAR)));
			pageContext.setAttribute(strings[55], Integer.toString(c.get(Calendar.HOUR_OF_DAY)));
			pageContext.setAttribute(strings[38], Integer.toString(c.get(Calendar.MINUTE)));
			pageContext.setAttribute(strings[43], CalendarServlet.formatDateTime(pageContext.getSession(), endDate));
			pageContext.setAttribute(strings[21], CalendarServlet.formatTime(pageContext.getSession(), endDate));
			pageContext.setAttribute(strings[4], Long.toString(event.getId()));
			pageContext.setAttribute(strings[15], new Boolean(event.getId() == 0));
			// Deletion is offered only for an event with a nonzero id whose canDelete is set, and
			// never for a private event on a linked calendar.
			pageContext.setAttribute(strings[41], new Boolean(event.getId() != 0 && event.canDelete && !(event.isPrivate() && calendar.isLinked())));
			// Writing uses the same private-on-linked-calendar rule but has no id check, so a new
			// event with id 0 can still be writable.
			pageContext.setAttribute(strings[34], new Boolean(event.canWrite && !(event.isPrivate() && calendar.isLinked())));
			pageContext.setAttribute(strings[13], Integer.toString(event.calendarIndex));
			pageContext.setAttribute(strings[9], Long.toString(event.calendarId));

			// Compute whether the event extends outside the range:
			Long eventsRangeBeginBoxed = (Long) pageContext.findAttribute(strings[12]);
			Boolean startsOutside, endsOutside;
			// With no range start attribute, both flags are false.
			if (eventsRangeBeginBoxed == null)
			{
				startsOutside = endsOutside = Boolean.FALSE;
			}
			else
			{
				long eventsRangeBegin = eventsRangeBeginBoxed.longValue();
				startsOutside = new Boolean(event.start_date < eventsRangeBegin);
				// The range end is one calendar day after its start in the session zone, not a
				// fixed 24 hours. A daylight-saving change day therefore spans 23 or 25 hours; for
				// example, a start at local midnight ends at the next local midnight.
				c.setTimeInMillis(eventsRangeBegin);
				c.add(Calendar.DAY_OF_MONTH, 1);
				long eventsRangeEnd = c.getTimeInMillis();
				endsOutside = new Boolean(event.end_date > eventsRangeEnd);
			}
			pageContext.setAttribute(strings[51], startsOutside);
			pageContext.setAttribute(strings[52], endsOutside);

			// Obtain the recurrency info:
			pageContext.setAttribute(strings[19], new Integer(event.getRecurrencyType()));
			pageContext.setAttribute(strings[47], new Integer(event.getRecurrencyInterval()));
			long endDateDelta = event.getRecurrencyEndDate();
			int endDateMode;
			// Mode 1 is chosen whenever an occurrence count is set, even if an end date exists.
			// Mode 2 is chosen when the end value exceeds 31 days in milliseconds, and mode 0
			// otherwise. For example, a count of 0 with an end value of 0 gives mode 0.
			if (event.getRecurrencyNumOccurrences() > 0)
			{
				endDateMode = 1;
			}
			else if (endDateDelta > 2678400000L) // 31 days in milliseconds
			{
				endDateMode = 2;
			}
			else
			{
				endDateMode = 0;
				// In mode 0, the formatted recurrence end shows the current time instead of the
				// stored value.
				endDateDelta = System.currentTimeMillis();
			}
			pageContext.setAttribute(strings[18], new Integer(endDateMode));
			pageContext.setAttribute(strings[31], CalendarServlet.formatDateTime(pageContext.getSession(), new Date(endDateDelta)));
			boolean[] days = event.getRecurrencyDaysOfWeek();
			if (days == null)
			{
				days = emptyRecurrencyDays;
			}
			pageContext.setAttribute(strings[24], days);
			int selectedDayOfWeek = -1;
			// The first selected weekday index wins. For example, {false, false, true, …} gives 2,
			// and no selection falls back to 1.
			for (int i = 0; i < days.length; i++)
			{
				if (days[i])
				{
					selectedDayOfWeek = i;
					break;
				}
			}
			if (selectedDayOfWeek == -1)
			{
				selectedDayOfWeek = 1;
			}
			// these recurrency types are passed on as their negated value:
			if (event.getRecurrencyType() == 7 || event.getRecurrencyType() == 8 || event.getRecurrencyType() == 9)
			{
				// This replaces any weekday index. For example, recurrence type 8 stores -8.
				selectedDayOfWeek = -event.getRecurrencyType();
			}
			pageContext.setAttribute(strings[46], new Integer(selectedDayOfWeek));
			c.setTime(new Date(endDateDelta));
			pageContext.setAttribute(strings[40], new Integer(event.getRecurrencyWeekSelect()));
			pageContext.setAttribute(strings[39], new Integer(event.getRecurrencyMonthSelect()));
			pageContext.setAttribute(strings[28], new Integer(event.getRecurrencyNumOccurrences()));

			long reminderDelta = event.getReminderDelta();
			pageContext.setAttribute(strings[3], new Long(reminderDelta));
			// calendarIndex must be a valid index into this array. A missing array or a bad index
			// throws, and the throw ends as a JspTagException.
			CalendarDatum calendars[] = (CalendarDatum[]) pageContext.findAttribute(strings[32]);
			pageContext.setAttribute(strings[27], calendars[event.calendarIndex].getName());

			// Create the different urls:
			SessionUrlEncoder currentPage = new SessionUrlEncoder(this, pageContext);
			currentPage.setServletName(CalendarServlet.servletName);
			currentPage.setParamNames(CalendarServlet.paramNames);

			// The event id is set only when the encoder has no value for it yet, so the first URL
			// keeps an existing value. The later URLs overwrite it with the event id.
			if (currentPage.getParam(strings[2]) == null)
			{
				currentPage.setParam(strings[2], Long.toString(event.getId()));
			}
			CalendarDatum[] calendarsWrapper = (CalendarDatum[]) (pageContext.findAttribute(strings[32]));
			currentPage.setParam(strings[53], CalendarServlet.joinDatumIds(calendarsWrapper));
			currentPage.setParam(strings[0], Long.toString(event.calendarIndex));
			// The four URLs share all other parameters and differ only in the value under this
			// name. Because setParam overwrites, each toUrl call must come right after its own
			// setParam.
			currentPage.setParam(strings[26], strings[48]);
			pageContext.setAttribute(strings[42], currentPage.toUrl());

			currentPage.setParam(strings[2], Long.toString(event.getId()));
			currentPage.setParam(strings[26], strings[49]);
			pageContext.setAttribute(strings[6], currentPage.toUrl());

			currentPage.setParam(strings[26], strings[17]);
			pageContext.setAttribute(strings[25], currentPage.toUrl());

			currentPage.setParam(strings[26], strings[33]);
			pageContext.setAttribute(strings[20], currentPage.toUrl());
		}
		catch (Throwable exc)
		{
			// Catching Throwable also covers failed casts and null lookups. The cause is logged,
			// and its message is appended to the tag exception text.
			AbstractLogger.getInstance().logErrorAt(0, exc);
			throw new JspTagException(strings[7] + exc.getMessage());
		}
		// The body is evaluated, so it can read the attributes set above.
		return EVAL_BODY_INCLUDE;
	}

	@Override
	public int doEndTag()
	{
		// The rest of the page is processed normally.
		return EVAL_PAGE;
	}

	/**
	 * Returns the characters of v. When v has fewer than two characters, the first one is also
	 * XORed with 89.
	 */
	private static char[] toCharArray(String v) {
        char[] chars = v.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 89;
        }
        return chars;
    }
	
	/**
	 * XORs each character in place with a key letter chosen by position mod 5; for example, index
	 * 6 uses 'C'. The passed array itself is changed, and the result is interned.
	 */
	private static String xorCharsToString(char[] chars) {
        char[] newChars = chars;

        for (int i = 0, j = newChars.length; i < j; i++) {
            int v;
            switch (i % 5) {
                case 0:
                    v = 't';
                    break;
                case 1:
                    v = 'C';
                    break;
                case 2:
                    v = 'x';
                    break;
                case 3:
                    v = 'E';
                    break;
                default:
                    v = 'Y';
                    break;
            }
            newChars[i] = (char) (newChars[i] ^ v);
        }
        return new String(newChars).intern();
    }
	
	/**
	 * Holds the names and values used by doStartTag, built once at class initialization. Each
	 * entry passes through both helpers above.
	 */
	private static String strings[] = {
	            xorCharsToString(toCharArray("")), // 0
	            xorCharsToString(toCharArray("")), // 1
	            xorCharsToString(toCharArray("")), // 2
	            xorCharsToString(toCharArray("")), // 3
	            xorCharsToString(toCharArray("")), // 4
	            xorCharsToString(toCharArray("")), // 5
	            xorCharsToString(toCharArray("")), // 6
	            xorCharsToString(toCharArray("")), // 7
	            xorCharsToString(toCharArray("")), // 8
	            xorCharsToString(toCharArray("")), // 9
	            xorCharsToString(toCharArray("")), // 10
	            xorCharsToString(toCharArray("")), // 11
	            xorCharsToString(toCharArray("")), // 12
	            xorCharsToString(toCharArray("")), // 13
	            xorCharsToString(toCharArray("")), // 14
	            xorCharsToString(toCharArray("")), // 15
                xorCharsToString(toCharArray("")), // 16
	            xorCharsToString(toCharArray("")), // 17
	            xorCharsToString(toCharArray("")), // 18
	            xorCharsToString(toCharArray("")), // 19
	            xorCharsToString(toCharArray("")), // 20
	            xorCharsToString(toCharArray("")), // 21
	            xorCharsToString(toCharArray("")), // 22
	            xorCharsToString(toCharArray("")), // 23
	            xorCharsToString(toCharArray("")), // 24
	            xorCharsToString(toCharArray("")), // 25
	            xorCharsToString(toCharArray("")), // 26
	            xorCharsToString(toCharArray("")), // 27
	            xorCharsToString(toCharArray("")), // 28
	            xorCharsToString(toCharArray("")), // 29
	            xorCharsToString(toCharArray("")), // 30
	            xorCharsToString(toCharArray("")), // 31
	            xorCharsToString(toCharArray("")), // 32
	            xorCharsToString(toCharArray("")), // 33
	            xorCharsToString(toCharArray("")), // 34
	            xorCharsToString(toCharArray("")), // 35
	            xorCharsToString(toCharArray("")), // 36
	            xorCharsToString(toCharArray("")), // 37
	            xorCharsToString(toCharArray("")), // 38
	            xorCharsToString(toCharArray("")), // 39
	            xorCharsToString(toCharArray("")), // 40
	            xorCharsToString(toCharArray("")), // 41
	            xorCharsToString(toCharArray("")), // 42
	            xorCharsToString(toCharArray("")), // 43
	            xorCharsToString(toCharArray("")), // 44
	            xorCharsToString(toCharArray("")), // 45
	            xorCharsToString(toCharArray("")), // 46
	            xorCharsToString(toCharArray("")), // 47
	            xorCharsToString(toCharArray("")), // 48
	            xorCharsToString(toCharArray("")), // 49
	            xorCharsToString(toCharArray("")), // 50
	            xorCharsToString(toCharArray("")), // 51
	            xorCharsToString(toCharArray("")), // 52
	            xorCharsToString(toCharArray("")), // 53
	            xorCharsToString(toCharArray("")), // 54
	            xorCharsToString(toCharArray("")), // 55
	            xorCharsToString(toCharArray("")), // 56
	};

}
