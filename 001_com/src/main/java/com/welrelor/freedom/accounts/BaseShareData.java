/*
 * Maps the BASESHAREDATA table for a SqlStatementBase query. It supplies two column names and uses
 * SharedDataFactory as the loader that turns rows into records.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.freedom.datum.SharedDataFactory;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.RecordLoader;

class BaseShareData extends SqlStatementBase
{
  protected void configure(FieldNameVisitor v)
  {
    v.addFieldName("IDowneruser");
    v.addFieldName("sharegroup");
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
