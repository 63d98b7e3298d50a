/*
 * The user table query keyed on the IDdomain field.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.persistency.FieldNameVisitor;

class DomainUserTable extends UserTable2
{

  protected void configure(FieldNameVisitor visitor) {
    visitor.addFieldName("IDdomain");
  }
}
