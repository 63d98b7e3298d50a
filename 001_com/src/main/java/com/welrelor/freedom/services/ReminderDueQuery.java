/*
 * Query for reminder records joined to their DATUM rows that returns rows whose rtime is at or
 * before its single parameter. Records load through DatumFactory, and constructor arguments are
 * ignored.
 */
package com.welrelor.freedom.services;

class ReminderDueQuery extends com.welrelor.freedom.store.SqlBatchBase {
  protected com.welrelor.persistency.RecordLoader getLoader() throws Exception {
    return com.welrelor.freedom.datum.DatumFactory.getInstance();
  }

  protected String createStatement() throws Exception {
    StringBuffer a = new StringBuffer("SELECT D.* FROM ");
    a.append("CALENDARREMINDERDATUM");
    a.append(" AS CD");
    a.append(" INNER JOIN ");
    a.append("DATUM");
    a.append(" AS D");
    a.append(" ON CD.ID=D.ID");
    a.append(" WHERE CD.rtime<=?");
    return a.toString();
  }

  ReminderDueQuery(CalendarService a) {}

  ReminderDueQuery(final CalendarService a, final ReminderTag b) {
    this(a);
  }
}
