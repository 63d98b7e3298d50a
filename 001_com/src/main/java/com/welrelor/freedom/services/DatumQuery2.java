/*
 * Statement base over the DATUM table whose field list holds ID alone and whose records load
 * through DatumFactory; subclasses extend configure to add fields. Constructor arguments are
 * ignored.
 */
package com.welrelor.freedom.services;

class DatumQuery2 extends com.welrelor.freedom.store.SqlStatementBase {
  protected com.welrelor.persistency.RecordLoader getLoader() throws Exception {
    return com.welrelor.freedom.datum.DatumFactory.getInstance();
  }

  protected void configure(com.welrelor.persistency.FieldNameVisitor a) {
    a.addFieldName("ID");
  }

  protected String getTableName() throws Exception {
    return "DATUM";
  }

  private DatumQuery2(MailService a) {}

  DatumQuery2(final MailService a, final MailServer b) {
    this(a);
  }
}
