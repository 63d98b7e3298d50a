/*
 * Builds a single link to the calendar servlet for the current selection and stores it as a page
 * attribute before the tag body runs. retainParams is given CalendarServlet.paramNames first. The
 * ids of the selected CalendarDatum array are then joined into one parameter, and a fixed value is
 * set for another.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;

import javax.servlet.jsp.tagext.TagSupport;

public class CalendarEventComposeTag extends TagSupport {
    private static String[] encodedStrings = { CalendarEventComposeTag.decodeString(encodeChars("")),
            CalendarEventComposeTag.decodeString(encodeChars("")), CalendarEventComposeTag.decodeString(encodeChars("")),
            CalendarEventComposeTag.decodeString(encodeChars("")), CalendarEventComposeTag.decodeString(encodeChars("")) };

    public int doStartTag() {
        final SessionUrlEncoder encoder = new SessionUrlEncoder(this, this.pageContext);
        encoder.setServletName(CalendarServlet.servletName);
        // Runs before the two setParam calls, so the selection ids and the fixed value are set
        // after this narrowing step.
        encoder.retainParams(CalendarServlet.paramNames);
        // The array must already be stored under entry [2] in some scope; findAttribute searches
        // page, request, session and application in turn.
        final CalendarDatum[] selected = (CalendarDatum[]) (Object) (CalendarDatum[]) this.pageContext.findAttribute(CalendarEventComposeTag.encodedStrings[2]);
        final String sel_ids = CalendarServlet.joinDatumIds(selected);
        encoder.setParam(CalendarEventComposeTag.encodedStrings[3], sel_ids);
        encoder.setParam(CalendarEventComposeTag.encodedStrings[1], CalendarEventComposeTag.encodedStrings[0]);
        this.pageContext.setAttribute(CalendarEventComposeTag.encodedStrings[4], encoder.toUrl());
        // 1 is EVAL_BODY_INCLUDE. There is no catch in this method, so an exception from the
        // lookup or the encoder reaches the JSP container unchanged.
        return 1;
    }

    private static char[] encodeChars(final String s) {
        final char[] array = s.toCharArray();
        if (array.length < 2) {
            array[0] ^= '2';
        }
        return array;
    }

    // Undoes the XOR masking of the string constants, cycling over five key values.
    private static String decodeString(final char[] value) {
        int i = 0;
        final char[] chars = value;
        final char[] array = chars;
        for (int length = chars.length; length > i; ++i) {
            final int n = i;
            final int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 98;
                    break;
                case 2:
                    key = 122;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 50;
                    break;
            }
            array[n] ^= key;
        }
        return new String(value).intern();
    }
}
