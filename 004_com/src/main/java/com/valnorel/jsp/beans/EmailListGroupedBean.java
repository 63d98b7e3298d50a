/*
 * Splits an array of mail records into runs of messages from the same day and stores the list of
 * groups under one map key. Grouping depends on input order: a new group starts whenever a
 * message's day differs from the current group's day. Unsorted input can therefore give several
 * groups for the same day.
 */
package com.valnorel.jsp.beans;

import com.welrelor.freedom.common.Datum;
import com.welrelor.freedom.common.MailDatum;
import com.welrelor.util.CalendarUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class EmailListGroupedBean
    extends DynamicBean {
  public EmailListGroupedBean() {
  }

  public void setSourceBean(Datum[] md) throws Exception {
    ArrayList days = new ArrayList();
    MailGroup group = null;
    for (int i = 0; i < md.length; i++) {
      // Every element must be a MailDatum or the cast throws ClassCastException; an empty array
      // stores an empty list.
      MailDatum m = (MailDatum) md[i];
      Calendar c = new GregorianCalendar();
      c.setTimeInMillis(m.date);
      if (group != null && !CalendarUtil.isSameDay(group.currentDay, c))
        group = null;
      if (group == null) {
        group = new MailGroup();
        // The group takes the first message's Calendar and moves it to the start of that day, with
        // the millisecond field set to 1.
        group.currentDay = c;
        group.currentDay.set(Calendar.HOUR_OF_DAY, 0);
        group.currentDay.set(Calendar.MINUTE, 0);
        group.currentDay.set(Calendar.SECOND, 0);
        group.currentDay.set(Calendar.MILLISECOND, 1);
        days.add(group);
      }
      group.emails.add(m);
    }
    put(strings, days);
  }

  public class MailGroup {
    public Calendar currentDay;
    public List emails = new ArrayList();

    public MailGroup() {

    }

  }

  private static char[] toChars(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 4;
    }
    return chars;
  }

  // Restores an obfuscated string constant.
  private static String decode(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int mask;
      switch (i % 5) {
        case 0:
          mask = 18;
          break;
        case 1:
          mask = 52;
          break;
        case 2:
          mask = 72;
          break;
        case 3:
          mask = 59;
          break;
        default:
          mask = 4;
          break;
      }
      chars[i] ^= mask;
    }

    return (new String(chars)).intern();
  }

  private static String strings = decode(toChars(""));
}
