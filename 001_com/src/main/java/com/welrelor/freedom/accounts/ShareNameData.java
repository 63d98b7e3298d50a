package com.welrelor.freedom.accounts;

import com.welrelor.persistency.FieldNameVisitor;

/**
 * Same table and loader as BaseShareData, with sharename added after the inherited columns.
 */
class ShareNameData extends BaseShareData
{
  protected void collectFieldNames(FieldNameVisitor v)
  {
    super.collectFieldNames(v);
    v.addFieldName("sharename");
  }
}
