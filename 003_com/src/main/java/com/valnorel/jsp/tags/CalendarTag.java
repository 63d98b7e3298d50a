/*
 * Publishes calendar view state as page attributes for the surrounding JSP, then builds a set of
 * servlet URLs from one shared SessionUrlEncoder. doStartTag reads the selected calendars (or a
 * single current calendar) from page scope, derives a joined display name, permission flags, a
 * count and a boolean flag, and stores each under a key from the class's string table. The encoder
 * is bound to the calendar servlet and its kept parameters, and each URL is built after changing
 * one or two parameters, so later URLs carry every parameter set before them. The string table is
 * filled once, at class initialisation, by toXorChars and xorDecode.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.CalendarDatum;
import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.web.BaseServlet;
import com.welrelor.freedom.web.CalendarServlet;
import com.welrelor.freedom.web.SessionUrlEncoder;
import com.welrelor.util.AbstractLogger;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class CalendarTag extends TagSupport {
  /**
   * Returns 1 (TagSupport's EVAL_BODY_INCLUDE), so the tag body is rendered with these attributes
   * in scope; any failure is logged and rethrown as a JspTagException.
   */
  public int doStartTag() throws JspTagException {
    // When devMode is set, both loops over the calendars stop after the first entry, so only the
    // first name and first permissions are used.
    boolean devMode = ThemeResTag.devMode;

    try {
      SessionUrlEncoder sessionUrlEncoder = new SessionUrlEncoder(this, this.pageContext);
      sessionUrlEncoder.setServletName(CalendarServlet.servletName);
      sessionUrlEncoder.setKeptParams(CalendarServlet.paramNames);
      // A page-scope value that is not a CalendarDatum array fails this cast; the catch turns that
      // into a JspTagException.
      CalendarDatum[] datums = (CalendarDatum[])this.pageContext.findAttribute(calendarTagStrings[32]);
      Object current = this.pageContext.findAttribute(calendarTagStrings[17]);
      // A single current calendar replaces the whole list, so everything below sees a one-element
      // array, e.g. the count becomes 1 and the multi-calendar flag false.
      if(current != null && current instanceof CalendarDatum) {
        datums = new CalendarDatum[1];
        datums[0] = (CalendarDatum)current;
      }

      String language = BaseServlet.getUserLanguage(this.pageContext.getSession());
      boolean canDelete = false;
      boolean canCreate = false;
      int i;
      if(datums != null) {
        StringBuffer names = new StringBuffer();

        // Joins display names in the user's language, putting a separator entry before every name
        // except the first; for three calendars that gives two separators.
        for(i = 0; i < datums.length; ++i) {
          if(i > 0) {
            names.append(calendarTagStrings[24]);
          }

          names.append(datums[i].getDisplayName(language));
          if(devMode) {
            break;
          }
        }

        this.pageContext.setAttribute(calendarTagStrings[34], names.toString());

        // The two flags are OR-ed over the calendars: one deletable calendar is enough to make
        // canDelete true.
        for(i = 0; i < datums.length; ++i) {
          if(datums[i].canDelete) {
            canDelete = true;
          }

          if(datums[i].canCreate) {
            canCreate = true;
          }

          if(devMode) {
            break;
          }
        }

        // The multi-calendar flag is true only for two or more calendars, and the joined ids
        // become a URL parameter that later buildUrl calls keep.
        this.pageContext.setAttribute(calendarTagStrings[3], new Boolean(datums.length > 1));
        sessionUrlEncoder.setParam(calendarTagStrings[23], CalendarServlet.joinDatumIds(datums));
      }

      // Re-reads the same current-calendar attribute as above; when it is a CalendarDatum, its
      // name, id and colour override the list-derived values and the id parameter is set to this
      // single id. A value that is not a Datum fails this cast and ends in the catch block.
      Datum datum = (Datum)this.pageContext.findAttribute(calendarTagStrings[17]);
      if(datum != null && datum instanceof CalendarDatum) {
        this.pageContext.setAttribute(calendarTagStrings[34], datum.getDisplayName(language));
        this.pageContext.setAttribute(calendarTagStrings[12], new Long(datum.getId()));
        sessionUrlEncoder.setParam(calendarTagStrings[23], Long.toString(datum.getId()));
        this.pageContext.setAttribute(calendarTagStrings[35], ((CalendarDatum)datum).getColorCode());
      }

      // The flag is resolved in order: page attribute, then session value, then FALSE.
      // Boolean.valueOf gives true only for "true" in any case, so any other stored text yields
      // false.
      Boolean flagValue = (Boolean)this.pageContext.findAttribute(calendarTagStrings[19]);
      if(flagValue == null) {
        String storedValue = CalendarServlet.getSessionValue(this.pageContext.getSession(), calendarTagStrings[20]);
        if(storedValue != null) {
          flagValue = Boolean.valueOf(storedValue);
        }
      }

      if(flagValue == null) {
        flagValue = Boolean.FALSE;
      }

      // With no calendar list, the count attribute is 0 rather than failing.
      i = datums == null?0:datums.length;
      this.pageContext.setAttribute(calendarTagStrings[1], flagValue);
      this.pageContext.setAttribute(calendarTagStrings[22], new Boolean(canDelete));
      this.pageContext.setAttribute(calendarTagStrings[30], new Boolean(canCreate));
      this.pageContext.setAttribute(calendarTagStrings[13], new Integer(i));
      // From here each URL differs from the previous one by the parameter just changed; the action
      // parameter is overwritten before every buildUrl.
      sessionUrlEncoder.setParam(calendarTagStrings[31], calendarTagStrings[6]);
      this.pageContext.setAttribute(calendarTagStrings[28], sessionUrlEncoder.buildUrl());
      sessionUrlEncoder.setParam(calendarTagStrings[31], calendarTagStrings[10]);
      sessionUrlEncoder.setParam(calendarTagStrings[21], Boolean.TRUE.toString());
      this.pageContext.setAttribute(calendarTagStrings[7], sessionUrlEncoder.buildUrl());
      sessionUrlEncoder.setParam(calendarTagStrings[21], Boolean.FALSE.toString());
      this.pageContext.setAttribute(calendarTagStrings[29], sessionUrlEncoder.buildUrl());
      // After the true and false variants, the flag parameter is reset to the resolved value, so
      // every URL built later carries the current flag.
      sessionUrlEncoder.setParam(calendarTagStrings[21], flagValue.toString());
      this.pageContext.setAttribute(calendarTagStrings[2], sessionUrlEncoder.buildUrl());
      sessionUrlEncoder.setParam(calendarTagStrings[31], calendarTagStrings[27]);
      this.pageContext.setAttribute(calendarTagStrings[8], sessionUrlEncoder.buildUrl());
      sessionUrlEncoder.setParam(calendarTagStrings[31], calendarTagStrings[18]);
      this.pageContext.setAttribute(calendarTagStrings[16], sessionUrlEncoder.buildUrl());
      sessionUrlEncoder.setParam(calendarTagStrings[31], calendarTagStrings[5]);
      this.pageContext.setAttribute(calendarTagStrings[4], sessionUrlEncoder.buildUrl());
      sessionUrlEncoder.setParam(calendarTagStrings[31], calendarTagStrings[14]);
      this.pageContext.setAttribute(calendarTagStrings[33], sessionUrlEncoder.buildUrl());
      sessionUrlEncoder.setParam(calendarTagStrings[31], calendarTagStrings[25]);
      // This parameter, set to an empty value, stays in place for the final URL as well.
      sessionUrlEncoder.setParam(calendarTagStrings[26], "");
      this.pageContext.setAttribute(calendarTagStrings[11], sessionUrlEncoder.buildUrl());
      sessionUrlEncoder.setParam(calendarTagStrings[31], calendarTagStrings[15]);
      this.pageContext.setAttribute(calendarTagStrings[9], sessionUrlEncoder.buildUrl());
      return 1;
    } catch (Throwable e) {
      AbstractLogger.getInstance().logErrorAt(0, e);
      throw new JspTagException(calendarTagStrings[0] + e.getMessage());
    }
  }
  /**
   * Each entry is decoded once, when the class is initialised; the index comments are the
   * positions doStartTag uses.
   */
  private static String[] calendarTagStrings = {xorDecode(toXorChars("")), xorDecode(toXorChars(""))/* 1 */, xorDecode(toXorChars(""))/* 2 */, xorDecode(toXorChars(""))/* 3 */, xorDecode(toXorChars(""))/* 4 */, xorDecode(toXorChars(""))/* 5 */, xorDecode(toXorChars(""))/* 6 */, xorDecode(toXorChars(""))/* 7 */, xorDecode(toXorChars(""))/* 8 */, xorDecode(toXorChars(""))/* 9 */, xorDecode(toXorChars(""))/* 10 */, xorDecode(toXorChars(""))/* 11 */, xorDecode(toXorChars(""))/* 12 */, xorDecode(toXorChars(""))/* 13 */, xorDecode(toXorChars(""))/* 14 */, xorDecode(toXorChars(""))/* 15 */, xorDecode(toXorChars(""))/* 16 */, xorDecode(toXorChars(""))/* 17 */, xorDecode(toXorChars(""))/* 18 */, xorDecode(toXorChars(""))/* 19 */, xorDecode(toXorChars(""))/* 20 */, xorDecode(toXorChars(""))/* 21 */, xorDecode(toXorChars(""))/* 22 */, xorDecode(toXorChars(""))/* 23 */, xorDecode(toXorChars(""))/* 24 */, xorDecode(toXorChars(""))/* 25 */, xorDecode(toXorChars(""))/* 26 */, xorDecode(toXorChars(""))/* 27 */, xorDecode(toXorChars(""))/* 28 */, xorDecode(toXorChars(""))/* 29 */, xorDecode(toXorChars(""))/* 30 */, xorDecode(toXorChars(""))/* 31 */, xorDecode(toXorChars(""))/* 32 */, xorDecode(toXorChars(""))/* 33 */, xorDecode(toXorChars(""))/* 34 */, xorDecode(toXorChars(""))/* 35 */};

  // Turns a masked string into chars, flipping a lone char with an extra key.
  private static char[] toXorChars(String s) {
    char[] chars = s.toCharArray();

    // Arrays shorter than two chars get their first char XOR-ed with an extra value before the
    // general five-key pass.
    if (chars.length < 2) {
      chars[0] ^= 0x6C;
    }

    return chars;
  }

  // Unmasks the chars with a repeating five-value XOR key.
  private static String xorDecode(char[] chars) {
    int i = 0;
    int length = chars.length;
    char[] buffer = chars;
    int limit = length;
    // Decodes in place; position i uses key i % 5, so a char at position 7 takes the key for case
    // 2.
    for (; limit > i; i++) {
      char[] target = buffer;
      int index = i;
      char c = target[index];
      int key;
      switch (i % 5) {
      case 0:
        key = 36;
        break;
      case 1:
        key = 32;
        break;
      case 2:
        key = 38;
        break;
      case 3:
        key = 104;
        break;
      default:
        key = 108;
        break;
      }
      target[index] = (char) (c ^ key);
    }
    // Interning makes equal decoded strings share one instance.
    return new String(buffer).intern();
  }
}
