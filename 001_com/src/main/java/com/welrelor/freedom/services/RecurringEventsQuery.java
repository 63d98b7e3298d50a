/*
 * Builds a query for recurring events (rectype not 0) under any of the given parent ids, ordered
 * by start date and loaded through DatumFactory.
 */
package com.welrelor.freedom.services;

class RecurringEventsQuery extends com.welrelor.freedom.store.SqlBatchBase {
  protected String createStatement() {
    return statement;
  }

  public RecurringEventsQuery(CalendarService a,long[] b) {
    StringBuffer c=new StringBuffer(BASE_QUERY);
    // Gives one IDparent placeholder per id, and at least one: three ids give three ORed
    // placeholders, followed by three more for recenddate and start_date.
    for (int d=1;d<b.length;++d) {
      c.append(" OR D.IDparent=?");
    }
    c.append(RECURRENCE_SUFFIX);
    statement=c.toString();
  }

  protected com.welrelor.persistency.RecordLoader getLoader() throws Exception {
    return com.welrelor.freedom.datum.DatumFactory.getInstance();
  }

  String statement;
  static final String RECURRENCE_SUFFIX=
  ") AND (CD.recenddate<? OR CD.recenddate >=?) AND (CD.start_date<?) ORDER BY CD.start_date ASC";
  static final String BASE_QUERY=
  "SELECT D.* FROM CALENDAREVENTDATUM AS CD INNER JOIN DATUM AS D ON CD.ID=D.ID WHERE (CD.rectype!=0) AND (D.IDparent=?";
}
