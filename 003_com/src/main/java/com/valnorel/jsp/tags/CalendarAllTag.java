/*
 * Builds the calendar-servlet links a page needs for the current session and publishes them as
 * page attributes, together with a flag and an array of child calendar data. doStartTag reuses one
 * SessionUrlEncoder and changes a few parameters between successive toUrl calls, so each URL
 * carries whatever parameters are still set at that moment. A second pass keeps only the calendars
 * whose per-calendar preference matches entry [20] and builds links for that subset. Every key and
 * fixed value comes from encodedStrings, filled at class load by decodeString.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarAllTag extends TagSupport {
    /**
     * Filled once when the class loads. Code refers to entries only by index, so reordering this
     * array changes which key or value each call uses.
     */
    private static String[] encodedStrings = { CalendarAllTag.decodeString(encodeChars("")),
            CalendarAllTag.decodeString(encodeChars("")), CalendarAllTag.decodeString(encodeChars("")),
            CalendarAllTag.decodeString(encodeChars("")), CalendarAllTag.decodeString(encodeChars("")),
            CalendarAllTag.decodeString(encodeChars("")), CalendarAllTag.decodeString(encodeChars("")), CalendarAllTag.decodeString(encodeChars("")),
            CalendarAllTag.decodeString(encodeChars("")), CalendarAllTag.decodeString(encodeChars("")),
            CalendarAllTag.decodeString(encodeChars("")), CalendarAllTag.decodeString(encodeChars("")), CalendarAllTag.decodeString(encodeChars("")),
            CalendarAllTag.decodeString(encodeChars("")),
            CalendarAllTag.decodeString(encodeChars("")), CalendarAllTag.decodeString(encodeChars("")),
            CalendarAllTag.decodeString(encodeChars("")), CalendarAllTag.decodeString(encodeChars("")),
            CalendarAllTag.decodeString(encodeChars("")), CalendarAllTag.decodeString(encodeChars("")),
            CalendarAllTag.decodeString(encodeChars("")), CalendarAllTag.decodeString(encodeChars("")) };

    public int doStartTag() throws JspException {
        // When this flag is set, each loop below stops after its first element.
        final boolean devMode = ThemeResTag.devMode;
        try {
            final SessionUrlEncoder encoder = new SessionUrlEncoder(this, this.pageContext);
            encoder.setServletName(CalendarServlet.servletName);
            encoder.clearParams();
            // The full list of child calendar ids for the session, used both for the URLs and for
            // the datum array built at the end.
            final long[] ids = CalendarServlet.getChildIds(this.pageContext.getSession());
            final String id_list = CalendarServlet.joinIds(ids);
            // Parameters accumulate on the encoder: key [2] stays set through the next several
            // URLs, while key [5] is overwritten before each toUrl call.
            encoder.setParam(CalendarAllTag.encodedStrings[2], id_list);
            encoder.setParam(CalendarAllTag.encodedStrings[5], CalendarAllTag.encodedStrings[10]);
            this.pageContext.setAttribute(CalendarAllTag.encodedStrings[7], encoder.toUrl());
            encoder.setParam(CalendarAllTag.encodedStrings[5], CalendarAllTag.encodedStrings[21]);
            // Nothing removes key [11] before retainParams, so the URLs for attributes [14] and
            // [4] both carry it with an empty value.
            encoder.setParam(CalendarAllTag.encodedStrings[11], "");
            this.pageContext.setAttribute(CalendarAllTag.encodedStrings[14], encoder.toUrl());
            encoder.setParam(CalendarAllTag.encodedStrings[5], CalendarAllTag.encodedStrings[17]);
            this.pageContext.setAttribute(CalendarAllTag.encodedStrings[4], encoder.toUrl());
            // retainParams is given only key [2] before the next links are built. Those links set
            // key [5] to entry [8] and then switch key [9] from false to true.
            encoder.retainParams(new String[] { CalendarAllTag.encodedStrings[2] });
            encoder.setParam(CalendarAllTag.encodedStrings[5], CalendarAllTag.encodedStrings[8]);
            this.pageContext.setAttribute(CalendarAllTag.encodedStrings[15], encoder.toUrl());
            encoder.setParam(CalendarAllTag.encodedStrings[9], Boolean.FALSE.toString());
            this.pageContext.setAttribute(CalendarAllTag.encodedStrings[16], encoder.toUrl());
            encoder.setParam(CalendarAllTag.encodedStrings[9], Boolean.TRUE.toString());
            this.pageContext.setAttribute(CalendarAllTag.encodedStrings[1], encoder.toUrl());
            // Clears the encoder so the subset links built below start with no parameters.
            encoder.clearParams();
            final ArrayList in_view_calendars = new ArrayList();
            int i = 0;
            while (i < ids.length) {
                final long id = ids[i];
                // The preference name is entry [18] followed by the id, so id 42 gives entry [18]
                // + "42". The third argument is the same value the result is compared with on the
                // next line.
                final String ish = BaseServlet.getPreference(this.pageContext.getSession(), CalendarAllTag.encodedStrings[18] + id, CalendarAllTag.encodedStrings[20]);
                if (ish.equalsIgnoreCase(CalendarAllTag.encodedStrings[20])) {
                    in_view_calendars.add(new Long(id));
                }
                ++i;
                if (devMode) {
                    break;
                }
            }
            // Stored under entry [0] as a boxed Boolean, so the page can test it even when no
            // subset links were set.
            final boolean hasinvie = in_view_calendars.size() > 0;
            this.pageContext.setAttribute(CalendarAllTag.encodedStrings[0], hasinvie);
            if (hasinvie) {
                int index = 0;
                // vie_ids is a primitive copy of the collected Longs, because joinIds takes a long
                // array.
                final long[] vie_ids = new long[in_view_calendars.size()];
                final CalendarDatum[] vie_cals = new CalendarDatum[in_view_calendars.size()];
                final Iterator iterator = in_view_calendars.iterator();
                while (iterator.hasNext()) {
                    vie_ids[index] = (Long) iterator.next();
                    ++index;
                    if (devMode) {
                        break;
                    }
                }
                final String vie_ids_text = CalendarServlet.joinIds(vie_ids);
                // The encoder was cleared earlier, so these two links carry only the subset id
                // list plus the key [5] and key [9] values set here.
                encoder.setParam(CalendarAllTag.encodedStrings[2], vie_ids_text);
                encoder.setParam(CalendarAllTag.encodedStrings[5], CalendarAllTag.encodedStrings[10]);
                this.pageContext.setAttribute(CalendarAllTag.encodedStrings[19], encoder.toUrl());
                encoder.setParam(CalendarAllTag.encodedStrings[5], CalendarAllTag.encodedStrings[8]);
                encoder.setParam(CalendarAllTag.encodedStrings[9], Boolean.TRUE.toString());
                final String tasks_link = encoder.toUrl();
                this.pageContext.setAttribute(CalendarAllTag.encodedStrings[13], tasks_link);
            }
            // findAttribute searches page, request, session and application scope in turn. An
            // array already stored in any of them is reused, and the lookup below runs only when
            // none exists.
            if (this.pageContext.findAttribute(CalendarAllTag.encodedStrings[6]) == null) {
                final CalendarDatum[] childdatums = new CalendarDatum[ids.length];
                // The root datum must already be stored under entry [12]. Each child is looked up
                // by id and cast to CalendarDatum, keeping the order of ids.
                final Datum root_datum = (Datum) this.pageContext.findAttribute(CalendarAllTag.encodedStrings[12]);
                int i2 = 0;
                while (i2 < ids.length) {
                    childdatums[i2] = (CalendarDatum) root_datum.getChildByID(ids[i2]);
                    ++i2;
                    if (devMode) {
                        break;
                    }
                }
                // setAttribute without a scope argument stores in page scope.
                this.pageContext.setAttribute(CalendarAllTag.encodedStrings[6], childdatums);
            }
        }
        catch (Exception e) {
            AbstractLogger.getInstance().logErrorAt(0, e);
            throw new JspTagException(CalendarAllTag.encodedStrings[3] + e.getMessage());
        }
        // 1 is Tag.EVAL_BODY_INCLUDE, so the tag body is evaluated with the attributes just set.
        return 1;
    }

    /**
     * Returns the characters of s. The first character is XORed with a fixed character only when s
     * has fewer than two characters; longer strings pass through unchanged.
     */
    private static char[] encodeChars(final String s) {
        final char[] array = s.toCharArray();
        if (array.length < 2) {
            array[0] ^= ']';
        }
        return array;
    }

    // Undoes the XOR masking of the string constants, cycling over five key values.
    private static String decodeString(final char[] value) {
        int i = 0;
        final char[] chars = value;
        final char[] array = chars;
        // value, chars and array are the same array, so the caller's array is changed in place,
        // one character per step.
        for (int length = chars.length; length > i; ++i) {
            final int n = i;
            final int key;
            // The key depends on the position modulo 5. Index 7 gives 7 % 5 = 2 and key 57; index
            // 9 gives 4 and key 93.
            switch (i % 5) {
                case 0:
                    key = 22;
                    break;
                case 1:
                    key = 107;
                    break;
                case 2:
                    key = 57;
                    break;
                case 3:
                    key = 49;
                    break;
                default:
                    key = 93;
                    break;
            }
            array[n] ^= key;
        }
        // Interning makes equal results share one pooled String instance.
        return new String(value).intern();
    }
}
