/*
 * A JSP tag that reads a calendar cell container from page scope and publishes page attributes for
 * one cell. For an empty cell it skips its body. Otherwise it publishes the cell's size and, when
 * the cell holds an event, the event's text, dates, range flags, permissions and four servlet URLs
 * built from one encoder. Every attribute name, URL parameter and the error prefix come by
 * position from the strings table, built once at class load by decodeString over toXorChars. Any
 * exception in doStartTag is logged and rethrown as JspTagException.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.StringUtils;
import com.welrelor.versit.VAttendee;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarMultiEventTag extends TagSupport {

  /**
   * Holds 37 entries read only by index in doStartTag, so the order of the initializer below fixes
   * which name each index means; indexes used there run from 0 to 36.
   */
  private static String[] strings;

  static {
    strings = new String[] {
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),

        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),

        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),

        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),

        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),

        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),

        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),
        decodeString(toXorChars("")),

        decodeString(toXorChars("")),
        decodeString(toXorChars(""))
    };
  }

  public CalendarMultiEventTag() {
  }

  public int doStartTag() throws JspException {
    try {
      // findAttribute searches page, request, session and application scope in turn; if no
      // container is found, cell is null, the next line throws, and the catch block reports it as
      // a JspTagException.
      CalendarCellContainer cell = (CalendarCellContainer)pageContext.findAttribute(strings[22]);
      if(cell.lenght == 0) return SKIP_BODY;

      pageContext.setAttribute(strings[16], new Integer(cell.lenght));

      // Writes back into the shared container, so a depth of 0 becomes 1 for this and any later
      // reader of the same cell.
      if(cell.deepth == 0) cell.deepth = 1;
      pageContext.setAttribute(strings[34], new Integer(cell.width));
      pageContext.setAttribute(strings[8], new Integer(cell.deepth));

      // The boolean is autoboxed; it is true exactly when the cell carries an event, and the block
      // below runs only in that case.
      pageContext.setAttribute(strings[13], cell.event == null ? false : true);

      CalendarEventDatumJSP e = cell.event;

      if(e != null) {
        CalendarDatum parent = (CalendarDatum) e.getAParent();

        boolean rw;
        // rw is true only for a private event whose parent calendar is linked; it then forces both
        // the delete and write flags below to false.
        rw = e.isPrivate() && parent.isLinked();

        String title;
        String location;
        String description;

        if (parent.isResourceCalendar()) {
          // add organizer
          VAttendee organizer = e.getOrganizer();
          title = StringUtils.nullToEmpty(e.title);
          if(organizer != null && !title.startsWith("")) {
            title += strings[11] + organizer.getFullAddress() + "";
          }
          // In dev mode the organizer suffix added above is discarded and the plain title is used.
          if(ThemeResTag.devMode) {

            title = StringUtils.nullToEmpty(e.title);
          }
        }
        else {
          title = StringUtils.nullToEmpty(e.title);
        }
        location = StringUtils.nullToEmpty(e.location);
        description = StringUtils.nullToEmpty(e.description);

        // general
        pageContext.setAttribute(strings[18], title);
        pageContext.setAttribute(strings[36], location);
        // True only for a non-empty location, so the page can hide an empty location field.
        pageContext.setAttribute(strings[33], new Boolean(location.length() > 0 ? true : false ));
        pageContext.setAttribute(strings[7], description);
        pageContext.setAttribute(strings[27], new Date(e.start_date));
        pageContext.setAttribute(strings[26], new Date(e.end_date));
        // The visible range bounds must already sit in some scope as Long values; a missing or
        // differently typed attribute throws and ends in JspTagException. For example, a range
        // start of 1000 with an event start of 500 sets the flag to true, marking an event that
        // begins before the shown range.
        long startDate = ( (Long) pageContext.findAttribute(strings[28])).longValue();
        pageContext.setAttribute(strings[10], new Boolean(startDate > e.start_date));
        long endDate = ( (Long) pageContext.findAttribute(strings[21])).longValue();
        pageContext.setAttribute(strings[23], new Boolean(endDate < e.end_date));

        pageContext.setAttribute(strings[29], Long.toString(e.getId()));
        // An id of 0 marks the event as not yet stored.
        pageContext.setAttribute(strings[6], new Boolean(e.getId() == 0 ? true : false));

        pageContext.setAttribute(strings[3], e.canDelete && !rw ? true : false);
        pageContext.setAttribute(strings[2], e.canWrite && !rw ? true : false);
        pageContext.setAttribute(strings[25], Integer.toString(e.calendarIndex));
        pageContext.setAttribute(strings[12], Long.toString(e.calendarId));

        // The returned value is not used.
        e.getReminderDelta();

        pageContext.setAttribute(strings[5], new Integer(e.getRecurrencyType()));

        // One encoder is reused for all four URLs, so parameters accumulate: the first URL carries
        // the calendar list, index and action value strings[24]; later ones add the event id and
        // only switch the action. Setting the id after the first encode keeps it out of that URL.
        SessionUrlEncoder joinUrl = new SessionUrlEncoder(this, pageContext);

        joinUrl.setServlet(CalendarServlet.servletName);
        joinUrl.setParameterNames(CalendarServlet.paramNames);

        CalendarDatum[] calendars = (CalendarDatum[]) pageContext.findAttribute(strings[9]);
        joinUrl.setParameter(strings[19], CalendarServlet.joinDatumIds(calendars));
        joinUrl.setParameter(strings[31], Long.toString(e.calendarIndex));
        joinUrl.setParameter(strings[20], strings[24]);
        pageContext.setAttribute(strings[15], joinUrl.encode());

        joinUrl.setParameter(strings[30], Long.toString(e.getId()));
        joinUrl.setParameter(strings[20], strings[1]);
        pageContext.setAttribute(strings[14], joinUrl.encode());

        joinUrl.setParameter(strings[20], strings[35]);
        pageContext.setAttribute(strings[32], joinUrl.encode());

        joinUrl.setParameter(strings[20], strings[17]);
        pageContext.setAttribute(strings[0], joinUrl.encode());
      }
      return EVAL_BODY_INCLUDE;
    }
    catch (Exception ex) {
      // The original exception is logged before only its message is kept in the rethrown
      // JspTagException.
      AbstractLogger.getInstance().logErrorAt(0, ex);
      throw new JspTagException(strings[4] + ex.getMessage());
    }
  }

  /**
   * Always continues with the rest of the page, whatever doStartTag returned.
   */
  public int doEndTag() {
    return EVAL_PAGE;
  }

  /**
   * Decodes char array.
   * @param chars src char array
   * @return decoded string
   */
  private static String decodeString(char[] chars) {
    // XORs each char in place with a key that repeats every five positions, 0x23, 0x50, 0x15,
    // 0x3E, 0x25, so position 5 uses 0x23 again; the result is interned, so equal names share one
    // String instance.
    for(int i = 0, len = chars.length; i < len; i++) {
      int mask;
      switch(i % 5) {
        case 0: mask = 0x23; break;
        case 1: mask = 0x50; break;
        case 2: mask = 0x15; break;
        case 3: mask = 0x3E; break;
        default: mask = 0x25; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * Converts string to char array; a value shorter than
   * two chars has its first char put to XOR with a magic number.
   * @param src src string to mask
   * @return masked value as char array
   */
  private static char[] toXorChars(String src) {
    // For a one-char value the two masks stack: 0x25 here, then 0x23 at position 0 in
    // decodeString, a net XOR of 0x06; longer values get only the cyclic mask.
    char[] chars = src.toCharArray();
    if(chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 0x25);
    }

    return chars;
  }

}
