package com.welrelor.freedom.accounts;

import com.welrelor.persistency.FieldNameVisitor;

class DomainUserTable extends UserTable2
{

  /**
   * The statement's only column is IDdomain.
   */
  protected void collectColumns(FieldNameVisitor visitor) {
    visitor.addFieldName("IDdomain");
  }
}
