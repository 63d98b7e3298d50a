package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.SqlPersistentObject;

/**
 * All USERDOMAIN rows, loaded as UserDomain.
 */
class UserDomainTable extends SqlStatementBase
{
  protected String getTableName() throws Exception
  {
    return "USERDOMAIN";
  }

  protected void configure(FieldNameVisitor visitor)
  {
  }

  protected SqlPersistentObject createChild2() throws Exception
  {
    return new UserDomain();
  }
}
