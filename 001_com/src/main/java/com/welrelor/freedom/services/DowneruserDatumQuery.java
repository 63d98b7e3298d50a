/*
 * Adds IDowneruser after the inherited field; calling super.configure first keeps ID as the first
 * field.
 */
package com.welrelor.freedom.services;

class DowneruserDatumQuery extends DatumQuery2 {
  protected void configure(com.welrelor.persistency.FieldNameVisitor a) {
    super.configure(a);
    a.addFieldName("IDowneruser");
  }

  private DowneruserDatumQuery(MailService a) {
    super(a,null);
  }

  DowneruserDatumQuery(final MailService a, final MailServer b) {
    this(a);
  }
}
