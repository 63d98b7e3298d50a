/*
 * Holder for one reminder mail: recipient, subject, body and source event id.
 */
package com.welrelor.freedom.services;

class PendingReminder {
  String body;
  String subject;
  String userName;
  long userId;
  long datumId;

  PendingReminder(CalendarService a) {}

  PendingReminder(final CalendarService a, final ReminderTag b) {
    this(a);
  }
}
