/*
 * Extends the BaseShareData column list with sharename, after IDowneruser and sharegroup.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.persistency.FieldNameVisitor;

class ShareNameData extends BaseShareData
{
  protected void configure(FieldNameVisitor v)
  {
    super.configure(v);
    v.addFieldName("sharename");
  }
}
