/*
 * Custom JSP tag that lays out one cell of a multi-event calendar view by publishing its data to
 * the tag body as page attributes. doStartTag looks up a CalendarCellContainer by name and skips
 * the body when its length is zero. Otherwise it publishes the cell's length, width, depth and
 * whether it holds an event. When an event is present, it adds the event's text, dates,
 * range-overflow flags, permissions, ids and recurrency type, then builds four servlet links with
 * one SessionUrlBuilder. Every attribute and parameter name comes from the attributeNames table,
 * which the two XOR helpers fill at class load.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.CalendarEventDatumJSP;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlBuilder;
import com.welrelor.util.SharedCounters;
import com.welrelor.util.TextUtils;
import com.welrelor.versit.VAttendee;

import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarMultiEventTag extends TagSupport {
    /**
     * Holds the 37 attribute and parameter names that doStartTag looks up by position, with each
     * index noted beside its entry. Inserting or removing an entry shifts every later index the
     * tag relies on.
     */
    private static String[] attributeNames =  new String[] {
        xorToString(toXorChars("")), /*0*/
        xorToString(toXorChars("")), /*1*/
        xorToString(toXorChars("")), /*2*/
        xorToString(toXorChars("")), /*3*/
        xorToString(toXorChars("")), /*4*/
        xorToString(toXorChars("")), /*5*/
        xorToString(toXorChars("")), /*6*/
        xorToString(toXorChars("")), /*7*/
        xorToString(toXorChars("")), /*8*/
        xorToString(toXorChars("")), /*9*/
        xorToString(toXorChars("")), /*10*/
        xorToString(toXorChars("")), /*11*/
        xorToString(toXorChars("")), /*12*/
        xorToString(toXorChars("")), /*13*/
        xorToString(toXorChars("")), /*14*/
        xorToString(toXorChars("")), /*15*/
        xorToString(toXorChars("")), /*16*/
        xorToString(toXorChars("")), /*17*/
        xorToString(toXorChars("")), /*18*/
        xorToString(toXorChars("")), /*19*/
        xorToString(toXorChars("")), /*20*/
        xorToString(toXorChars("")), /*21*/
        xorToString(toXorChars("")), /*22*/
        xorToString(toXorChars("")), /*23*/
        xorToString(toXorChars("")), /*24*/
        xorToString(toXorChars("")), /*25*/
        xorToString(toXorChars("")), /*26*/
        xorToString(toXorChars("")), /*27*/
        xorToString(toXorChars("")), /*28*/
        xorToString(toXorChars("")), /*29*/
        xorToString(toXorChars("")), /*30*/
        xorToString(toXorChars("")), /*31*/
        xorToString(toXorChars("")), /*32*/
        xorToString(toXorChars("")), /*33*/
        xorToString(toXorChars("")), /*34*/
        xorToString(toXorChars("")), /*35*/
        xorToString(toXorChars(""))  /*36*/
    }; 

    /**
     * Any exception raised here is caught below, logged and rethrown as a JspTagException. This
     * includes a NullPointerException or ClassCastException from a missing or mistyped page
     * attribute.
     */
    public int doStartTag() throws JspException {
        try {
            CalendarCellContainer cellContainer =
                        (CalendarCellContainer)
                        pageContext.findAttribute(attributeNames[16]);
            // An empty cell produces nothing: the body is skipped and none of the attributes below
            // are set.
            if (cellContainer.lenght == 0) {
                return SKIP_BODY;
            }
            pageContext.setAttribute(attributeNames[31],
                              new Integer(cellContainer.lenght));

            // A depth of 0 is written back into the container as 1 before it is published, so
            // later readers of the same container also see 1. Nonzero values pass through
            // unchanged.
            if (cellContainer.deepth == 0) {
                cellContainer.deepth = 1;
            }
            pageContext.setAttribute(attributeNames[4],
                  new Integer(cellContainer.width));
            pageContext.setAttribute(attributeNames[3],
                  new Integer(cellContainer.deepth));
            // This boolean lets the body tell event cells from empty ones, because every event
            // attribute below is set only when event is non-null.
            pageContext.setAttribute(attributeNames[34],
                  Boolean.valueOf(cellContainer.event != null));

            //+ There is Event in cell
            CalendarEventDatumJSP ev = cellContainer.event;
            if (ev != null) {
                // The parent datum is dereferenced for both the linked check and the resource
                // check. Together with isPrivate it decides isSlaveSetUp, which forces the
                // published write and delete permissions to false.
                CalendarDatum parentDatum   = (CalendarDatum) ev.getAParent();
                // Private events of a linked calendar may not be changed
                boolean       isSlaveSetUp  = ev.isPrivate()
                                    && parentDatum.isLinked();
                String        calendarName;
                // For a resource calendar, the title may get the separator at attributeNames[20]
                // and the organizer's full address appended. When ThemeResTag.resourceFlag is
                // nonzero, that result is replaced by the plain title again. Other calendars
                // always get just the title.
                if (parentDatum.isResourceCalendar()) {
                    VAttendee att = ev.getOrganizer();
                    calendarName = TextUtils.nullToEmpty(ev.title);
                    if (att != null && !calendarName.startsWith("")) {
                        calendarName += attributeNames[20]
                                     + att.getFullAddress()
                                     + "";
                    }
                    if (ThemeResTag.resourceFlag != 0) {
                        calendarName = TextUtils.nullToEmpty(ev.title);
                    }
                } else {
                    calendarName = TextUtils.nullToEmpty(ev.title);
                }

                String location     = TextUtils.nullToEmpty(ev.location);
                String description     = TextUtils.nullToEmpty(ev.description);

                pageContext.setAttribute(attributeNames[36], calendarName);
                pageContext.setAttribute(attributeNames[27], location);
                // The has-location flag is true only when the location text has at least one
                // character.
                pageContext.setAttribute(attributeNames[6],
                                  Boolean.valueOf(location.length() > 0));
                pageContext.setAttribute(attributeNames[19], description);
                //+ Date of start and end of event
                pageContext.setAttribute(attributeNames[21],
                                  new Date(ev.start_date));
                pageContext.setAttribute(attributeNames[28],
                                  new Date(ev.end_date));
                //+ Add attribute of check event fit range
                long          rangeStart = ((Long)
                            pageContext.findAttribute(attributeNames[11])
                                      ).longValue();
                pageContext.setAttribute(attributeNames[8],
                     Boolean.valueOf(ev.start_date < rangeStart));
                long          rangeEnd   = ((Long)
                              pageContext.findAttribute(attributeNames[0])
                                      ).longValue();
                // The test is strict, so an event ending exactly at the range end, say both at
                // 5000, gets false.
                pageContext.setAttribute(attributeNames[22],
                     Boolean.valueOf(ev.end_date > rangeEnd));
                //+ Id of calendar event
                pageContext.setAttribute(attributeNames[1],
                Long.toString(ev.getId()));
                // True only when the event id is 0.
                pageContext.setAttribute(attributeNames[33],
                     Boolean.valueOf(ev.getId() == 0));
                // canDelete and canWrite are published as given unless isSlaveSetUp is true, in
                // which case both are false.
                pageContext.setAttribute(attributeNames[30],
                                  Boolean.valueOf(
                                      ev.canDelete
                                                 && !isSlaveSetUp));
                pageContext.setAttribute(attributeNames[25],
                                  Boolean.valueOf(
                                      ev.canWrite
                                                 && !isSlaveSetUp));
                pageContext.setAttribute(attributeNames[32],
                                  Integer.toString(ev.calendarIndex));
                pageContext.setAttribute(attributeNames[12],
                                  Long.toString(ev.calendarId));
                ev.getReminderDelta();
                // 	Add recurrency type
                pageContext.setAttribute(attributeNames[2],
                                  new Integer(ev.getRecurrencyType()));

                //+ Create links to the event
                SessionUrlBuilder sub = new SessionUrlBuilder(this,
                                                        pageContext);
                // One builder produces all four links, so the order of the addParam and getUrl
                // calls decides which parameters each link sees. The first URL is taken before the
                // event id is added. Each later one is taken after a further value is added for
                // the parameter named attributeNames[24].
                sub.setServletName(CalendarServlet.servletName);
                sub.addFieldNames(CalendarServlet.fieldNames);
                // The calendar data array is looked up by name in any scope and merged into a
                // single parameter value by CalendarServlet.joinDatumIds.
                CalendarDatum[] datums =
                    (CalendarDatum[]) pageContext.findAttribute(attributeNames[29]);
                sub.addParam(attributeNames[7], CalendarServlet.joinDatumIds(datums));
                sub.addParam(attributeNames[13],
                      Long.toString(ev.calendarIndex));
                sub.addParam(attributeNames[24], attributeNames[18]);

                pageContext.setAttribute(attributeNames[5], sub.getUrl());
                sub.addParam(attributeNames[26], Long.toString(ev.getId()));
                sub.addParam(attributeNames[24], attributeNames[10]);
                pageContext.setAttribute(attributeNames[9],
                      sub.getUrl());
                sub.addParam(attributeNames[24], attributeNames[17]);
                pageContext.setAttribute(attributeNames[14], sub.getUrl());
                sub.addParam(attributeNames[24], attributeNames[23]);
                pageContext.setAttribute(attributeNames[35], sub.getUrl());
            }
            // The body is rendered with the attributes just set, whether or not the cell holds an
            // event.
            return EVAL_BODY_INCLUDE;
        } catch (Exception e) {
            // The failure is logged through SharedCounters with code 0. The new JspTagException
            // carries the prefix at attributeNames[15] followed by the original message.
            SharedCounters.getInstance().logException(0, e);
            throw new JspTagException(attributeNames[15] +
                                      e.getMessage());
        }
    }

    /**
     * Nothing is reset at the end, and the rest of the page is always evaluated.
     */
    public int doEndTag() {
        return EVAL_PAGE;
    }
    /**
     * A one-character literal is XORed with 0x17 here. Longer input is returned as a fresh char
     * array that xorToString then changes in place.
     */
    private static char[] toXorChars(String s) {
        char                 mask = 0x17;
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= mask;
        }
        return chars;
    }


    // XOR with a five-character repeating key
    private static String xorToString(char[] chars) {
        char                 key0 = '?';
        char                 key1 = '(';
        char                 key2 = 0x0b;
        char                 key3 = ',';
        char                 key4 = 0x17;
        // Position i takes key number i % 5, so positions 1 and 6 both use '(' and position 4 uses
        // 0x17. The default of 23 is always replaced, and the result is interned.
        for (int i = 0, length = chars.length; i < length; i++) {
            char                 key = 23;
            switch (i % 5) {
                case 0:
                    key = key0;
                    break;
                case 1:
                    key = key1;
                    break;
                case 2:
                    key = key2;
                    break;
                case 3:
                    key = key3;
                    break;
                case 4:
                    key = key4;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
}
