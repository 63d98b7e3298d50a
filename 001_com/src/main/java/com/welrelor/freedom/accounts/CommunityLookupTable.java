package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.SqlPersistentObject;

/**
 * The COMMUNITY row of a name (parameter 1) in a domain (parameter 2), loaded as Community.
 */
class CommunityLookupTable extends SqlStatementBase
{
  protected String getTableName() throws Exception
  {
    return "COMMUNITY";
  }

  protected void configure(FieldNameVisitor visitor)
  {
    visitor.addFieldName("name");
    visitor.addFieldName("IDdomain");
  }

  protected SqlPersistentObject createChild2() throws Exception
  {
    return new Community();
  }
}
