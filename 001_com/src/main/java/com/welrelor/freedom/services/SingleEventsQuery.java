/*
 * Builds a query for non-recurring events (rectype 0) under any of the given parent ids, ordered
 * by start date and loaded through DatumFactory.
 */
package com.welrelor.freedom.services;

class SingleEventsQuery extends com.welrelor.freedom.store.SqlBatchBase {
  public SingleEventsQuery(CalendarService a,long[] b) {
    StringBuffer c=new StringBuffer(BASE_QUERY);
    // Each id after the first adds another IDparent placeholder. Four bounds follow them:
    // start_date within a half-open range, or start_date before one time and end_date after
    // another.
    for (int d=1;d<b.length;++d) {
      c.append(" OR D.IDparent=?");
    }
    c.append(OCCURRENCE_SUFFIX);
    statement=c.toString();
  }

  protected String createStatement() {
    return statement;
  }

  protected com.welrelor.persistency.RecordLoader getLoader() throws Exception {
    return com.welrelor.freedom.datum.DatumFactory.getInstance();
  }

  String statement;
  static final String OCCURRENCE_SUFFIX=
  ") AND ((CD.start_date >=? AND CD.start_date <?) OR (CD.start_date <? AND CD.end_date >?)) AND (CD.rectype=0) ORDER BY CD.start_date ASC";
  static final String BASE_QUERY=
  "SELECT D.* FROM CALENDAREVENTDATUM AS CD INNER JOIN DATUM AS D ON CD.ID=D.ID WHERE (D.IDparent=?";
}
