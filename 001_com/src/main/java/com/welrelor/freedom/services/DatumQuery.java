/*
 * Describes a query on the DATUM table, with conditions on TYPE, IDparent and creationDate, whose
 * rows are loaded through DatumFactory. Each field name carries its own operator, and
 * alwaysUseEquals returns false, so creationDate is compared with ">" and not "=".
 */
package com.welrelor.freedom.services;

import com.welrelor.freedom.datum.DatumFactory;
import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.RecordLoader;

class DatumQuery extends SqlStatementBase {
  protected void configure(final FieldNameVisitor queryHelper) {
    queryHelper.addFieldName("TYPE = ");
    queryHelper.addFieldName("IDparent = ");
    queryHelper.addFieldName("creationDate > ");
  }

  protected String getTableName() throws Exception {
    return "DATUM";
  }

  protected RecordLoader getLoader() throws Exception {
    return DatumFactory.getInstance();
  }

  public boolean alwaysUseEquals() {
    return false;
  }
}
