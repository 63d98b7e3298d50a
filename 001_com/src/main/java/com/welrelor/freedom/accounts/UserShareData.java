/*
 * Maps the BASESHAREDATA table with the IDowneruser and ID columns. It uses the same table name
 * and SharedDataFactory loader as BaseShareData but does not inherit from it.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.freedom.datum.SharedDataFactory;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.RecordLoader;

class UserShareData extends SqlStatementBase
{

  protected void configure(FieldNameVisitor v)
  {
    v.addFieldName("IDowneruser");
    v.addFieldName("ID");
  }

  protected String getTableName() throws Exception
  {
    return "BASESHAREDATA";
  }

  protected RecordLoader getLoader() throws Exception
  {
    return SharedDataFactory.getInstance();
  }

}
