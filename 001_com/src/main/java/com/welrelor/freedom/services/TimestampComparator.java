package com.welrelor.freedom.services;

import com.welrelor.freedom.model.CalendarEvent;

import java.util.Comparator;

class TimestampComparator implements Comparator {
  /**
   * Orders events by ascending startTime. Both arguments must be CalendarEvent, or a
   * ClassCastException is thrown.
   */
  public int compare(Object a,Object b) {
    CalendarEvent c = (CalendarEvent) a;
    CalendarEvent d = (CalendarEvent) b;
    return Long.compare(c.startTime, d.startTime);
  }

  private TimestampComparator(CalendarService a) {
  }

  TimestampComparator(final CalendarService a, final ReminderTag b) {
    this(a);
  }
}
