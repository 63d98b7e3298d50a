/*
 * Batch query that loads DATUM rows through DatumFactory when their parent and type match and
 * their deletedate lies strictly between two bounds.
 */
package com.welrelor.freedom.services;

class DeletedDatumQuery extends com.welrelor.freedom.store.SqlBatchBase {
  protected com.welrelor.persistency.RecordLoader getLoader() throws Exception {
    return com.welrelor.freedom.datum.DatumFactory.getInstance();
  }

  /**
   * Takes four parameters in order: IDparent, TYPE, then the exclusive upper and lower deletedate
   * limits.
   */
  protected String createStatement() throws Exception {
    StringBuffer c=new StringBuffer("SELECT * FROM ");
    c.append("DATUM");
    c.append(" WHERE ");
    c.append("IDparent");
    c.append("=? AND ");
    c.append("TYPE");
    c.append("=? AND ");
    c.append("deletedate");
    c.append("<? AND ");
    c.append("deletedate");
    c.append(">?");
    return c.toString();
  }

  private DeletedDatumQuery(MailService a) {}

  DeletedDatumQuery(final MailService a, final MailServer b) {
    this(a);
  }
}
