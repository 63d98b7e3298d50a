/*
 * Exposes one calendar task to a JSP as page attributes: its text fields, due-date parts,
 * completion and overdue flags, permissions, owning calendar, and a set of servlet URLs.
 * doStartTag reads the event and the calendar list from page scope, uses the session for time
 * zone, the start of today and formatting, and builds every URL from one SessionUrlEncoder whose
 * parameters accumulate between buildUrl calls. The string table of attribute names, parameter
 * names and values is filled at class initialisation by toXorChars and xorDecode. doEndTag returns
 * 6, Tag.EVAL_PAGE, so the rest of the page is processed.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.context2.MessageCatalog;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarTaskTag extends TagSupport {
  /**
   * Returns 1 (EVAL_BODY_INCLUDE); any Exception, including a missing event or calendar list, is
   * logged and rethrown as a JspTagException with the message appended.
   */
  public int doStartTag() throws JspException {
    try {
      CalendarEventDatumJSP event = (CalendarEventDatumJSP)this.pageContext.findAttribute(calendarTaskTagStrings[20]);
      // A private event whose parent calendar is linked is hidden: its title becomes a message
      // from the catalog for the session's user key instead of the real title.
      boolean hidden = event.isPrivate() && ((CalendarDatum)event.getAParent()).isLinked();
      this.pageContext.setAttribute(calendarTaskTagStrings[2], hidden?"" + MessageCatalog.getMessage((UserKey)this.pageContext.getSession().getAttribute(calendarTaskTagStrings[18]), calendarTaskTagStrings[3]) + "":StringUtils.nullToEmpty(event.title));
      this.pageContext.setAttribute(calendarTaskTagStrings[38], StringUtils.nullToEmpty(event.location));
      this.pageContext.setAttribute(calendarTaskTagStrings[1], StringUtils.nullToEmpty(event.description));
      Date dueDate = new Date(event.end_date);
      // The calendar is created at the current instant in the session's time zone and moved to the
      // due date only when the task has one. Without a due date, the day, month, year, hour and
      // minute attributes describe now.
      Calendar calendar = Calendar.getInstance(CalendarServlet.getTimeZone(this.pageContext.getSession()));
      this.pageContext.setAttribute(calendarTaskTagStrings[37], Boolean.valueOf(event.has_due_date));
      this.pageContext.setAttribute(calendarTaskTagStrings[30], Boolean.valueOf(event.isCompleted()));
      long today = CalendarServlet.startOfToday(this.pageContext.getSession());
      // Overdue needs all three conditions, e.g. a task due at noon yesterday that is still open:
      // the start of today is later than end_date. A completed task or one without a due date is
      // never overdue.
      boolean overdue = !event.isCompleted() && event.has_due_date && today > event.end_date;
      this.pageContext.setAttribute(calendarTaskTagStrings[36], Boolean.valueOf(overdue));
      if(event.has_due_date) {
        calendar.setTime(dueDate);
      }

      this.pageContext.setAttribute(calendarTaskTagStrings[7], dueDate);
      // The Calendar fields used are DAY_OF_MONTH (5), MONTH (2), YEAR (1), HOUR_OF_DAY (11) and
      // MINUTE (12); MONTH counts from 0, so January is published as "1".
      this.pageContext.setAttribute(calendarTaskTagStrings[6], Integer.toString(calendar.get(5)));
      this.pageContext.setAttribute(calendarTaskTagStrings[19], Integer.toString(calendar.get(2) + 1));
      this.pageContext.setAttribute(calendarTaskTagStrings[27], Integer.toString(calendar.get(1)));
      this.pageContext.setAttribute(calendarTaskTagStrings[29], Integer.toString(calendar.get(11)));
      this.pageContext.setAttribute(calendarTaskTagStrings[5], Integer.toString(calendar.get(12)));
      // The formatted date-time is filled only for tasks with a due date, and devMode blanks it as
      // well.
      if(event.has_due_date) {
        this.pageContext.setAttribute(calendarTaskTagStrings[10], CalendarServlet.formatDateTime(this.pageContext.getSession(), dueDate));
        if(ThemeResTag.devMode) {
          this.pageContext.setAttribute(calendarTaskTagStrings[10], "");
        }
      } else {
        this.pageContext.setAttribute(calendarTaskTagStrings[10], "");
      }

      // Unlike the date-time above, the time string is always formatted from end_date, whether or
      // not a due date exists.
      this.pageContext.setAttribute(calendarTaskTagStrings[31], CalendarServlet.formatTime(this.pageContext.getSession(), dueDate));
      this.pageContext.setAttribute(calendarTaskTagStrings[0], Long.toString(event.getId()));
      // An id of 0 marks an unsaved task: the new flag is true and the delete flag is forced to
      // false even when canDelete is set.
      this.pageContext.setAttribute(calendarTaskTagStrings[28], Boolean.valueOf(event.getId() == 0L));
      this.pageContext.setAttribute(calendarTaskTagStrings[25], Boolean.valueOf(event.canDelete && event.getId() != 0L));
      this.pageContext.setAttribute(calendarTaskTagStrings[24], Boolean.valueOf(event.canWrite));
      this.pageContext.setAttribute(calendarTaskTagStrings[11], Integer.toString(event.calendarIndex));
      this.pageContext.setAttribute(calendarTaskTagStrings[13], Long.toString(event.calendarId));
      CalendarDatum[] calendars = (CalendarDatum[])this.pageContext.findAttribute(calendarTaskTagStrings[40]);
      // calendarIndex must be a valid index into the calendar list; an index outside it throws and
      // ends in the catch block.
      this.pageContext.setAttribute(calendarTaskTagStrings[33], calendars[event.calendarIndex].getName());
      SessionUrlEncoder encoder = new SessionUrlEncoder(this, this.pageContext);
      encoder.setServletName(CalendarServlet.servletName);
      encoder.setKeptParams(CalendarServlet.paramNames);
      // An id parameter already present on the encoder, for example from the kept request
      // parameters, is left in place for the first URL only.
      if(encoder.getParam(calendarTaskTagStrings[17]) == null) {
        encoder.setParam(calendarTaskTagStrings[17], Long.toString(event.getId()));
      }

      CalendarDatum[] allCalendars = (CalendarDatum[])this.pageContext.findAttribute(calendarTaskTagStrings[40]);
      // Every URL built below carries the joined ids of all calendars and this task's calendar
      // index.
      encoder.setParam(calendarTaskTagStrings[39], CalendarServlet.joinDatumIds(allCalendars));
      encoder.setParam(calendarTaskTagStrings[15], Long.toString(event.calendarIndex));
      encoder.setParam(calendarTaskTagStrings[22], calendarTaskTagStrings[23]);
      this.pageContext.setAttribute(calendarTaskTagStrings[32], encoder.buildUrl());
      // From here the id parameter is forced to this task's id, so the remaining URLs differ only
      // in the action value set before each buildUrl.
      encoder.setParam(calendarTaskTagStrings[17], Long.toString(event.getId()));
      encoder.setParam(calendarTaskTagStrings[22], calendarTaskTagStrings[9]);
      this.pageContext.setAttribute(calendarTaskTagStrings[41], encoder.buildUrl());
      encoder.setParam(calendarTaskTagStrings[22], calendarTaskTagStrings[26]);
      this.pageContext.setAttribute(calendarTaskTagStrings[35], encoder.buildUrl());
      encoder.setParam(calendarTaskTagStrings[22], calendarTaskTagStrings[21]);
      this.pageContext.setAttribute(calendarTaskTagStrings[16], encoder.buildUrl());
      encoder.setParam(calendarTaskTagStrings[22], calendarTaskTagStrings[4]);
      this.pageContext.setAttribute(calendarTaskTagStrings[8], encoder.buildUrl());
      encoder.setParam(calendarTaskTagStrings[22], calendarTaskTagStrings[12]);
      this.pageContext.setAttribute(calendarTaskTagStrings[14], encoder.buildUrl());
      return 1;
    } catch (Exception e) {
      AbstractLogger.getInstance().logErrorAt(0, e);
      throw new JspTagException(calendarTaskTagStrings[34] + e.getMessage());
    }
  }
  private static String[] calendarTaskTagStrings = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))/* 1 */, xorDecode(toXorChars(""))/* 2 */, xorDecode(toXorChars(""))/* 3 */, xorDecode(toXorChars(""))/* 4 */, xorDecode(toXorChars(""))/* 5 */, xorDecode(toXorChars(""))/* 6 */, xorDecode(toXorChars(""))/* 7 */, xorDecode(toXorChars(""))/* 8 */, xorDecode(toXorChars(""))/* 9 */, xorDecode(toXorChars(""))/* 10 */, xorDecode(toXorChars(""))/* 11 */, xorDecode(toXorChars(""))/* 12 */, xorDecode(toXorChars(""))/* 13 */, xorDecode(toXorChars(""))/* 14 */, xorDecode(toXorChars(""))/* 15 */, xorDecode(toXorChars(""))/* 16 */, xorDecode(toXorChars(""))/* 17 */, xorDecode(toXorChars(""))/* 18 */, xorDecode(toXorChars(""))/* 19 */, xorDecode(toXorChars(""))/* 20 */, xorDecode(toXorChars(""))/* 21 */, xorDecode(toXorChars(""))/* 22 */, xorDecode(toXorChars(""))/* 23 */, xorDecode(toXorChars(""))/* 24 */, xorDecode(toXorChars(""))/* 25 */, xorDecode(toXorChars(""))/* 26 */, xorDecode(toXorChars(""))/* 27 */, xorDecode(toXorChars(""))/* 28 */, xorDecode(toXorChars(""))/* 29 */, xorDecode(toXorChars(""))/* 30 */, xorDecode(toXorChars(""))/* 31 */, xorDecode(toXorChars(""))/* 32 */, xorDecode(toXorChars(""))/* 33 */, xorDecode(toXorChars(""))/* 34 */, xorDecode(toXorChars(""))/* 35 */, xorDecode(toXorChars(""))/* 36 */, xorDecode(toXorChars(""))/* 37 */, xorDecode(toXorChars(""))/* 38 */, xorDecode(toXorChars(""))/* 39 */, xorDecode(toXorChars(""))/* 40 */, xorDecode(toXorChars(""))/* 41 */};

  // Turns a masked string into chars, flipping a lone char with an extra key.
  private static char[] toXorChars(String s) {
    // Empty and single-char inputs get their first char XOR-ed with an extra value; longer strings
    // go straight to xorDecode.
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x51;
    }
    return chars;
  }

  // Unmasks the chars with a repeating five-value XOR key.
  private static String xorDecode(char[] chars) {
    int i = 0;
    int length = chars.length;
    char[] buffer = chars;
    int limit = length;
    // Decodes in place; position i uses key i % 5, so positions 0, 5 and 10 share one key.
    for (; limit > i; i++) {
      char[] target = buffer;
      int index = i;
      char c = target[index];
      int key;
      switch (i % 5) {
      case 0:
        key = 64;
        break;
      case 1:
        key = 99;
        break;
      case 2:
        key = 23;
        break;
      case 3:
        key = 51;
        break;
      default:
        key = 81;
        break;
      }
      target[index] = (char) (c ^ key);
    }
    // The decoded array becomes a new String and is interned, so equal entries share one instance.
    return new String(buffer).intern();
  }

  @Override
  public int doEndTag() {
    return 6;
  }
}
