package com.welrelor.freedom.services;

import com.welrelor.freedom.model.CalendarEvent;
import com.welrelor.freedom.model.CalendarEventItem;

import java.util.Comparator;

class TimestampComparator implements Comparator {
  /**
   * Orders events by ascending startTime. Both arguments must be CalendarEventItem, or a
   * ClassCastException is thrown.
   */
  public int compare(Object a,Object b) {
    CalendarEvent c = (CalendarEventItem) a;
    CalendarEvent d = (CalendarEventItem) b;
    return Long.compare(c.startTime, d.startTime);
  }

  private TimestampComparator(CalendarService a) {
  }

  TimestampComparator(final CalendarService a, final ReminderTag b) {
    this(a);
  }
}
