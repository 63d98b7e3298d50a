package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.SqlPersistentObject;

/**
 * The USERS row of an id (parameter 1), loaded as UserAccount.
 */
class DomainIdQuery extends SqlStatementBase
{
  protected String getTableName() throws Exception
  {
    return "USERS";
  }

  protected void configure(FieldNameVisitor visitor)
  {
    visitor.addFieldName("ID");
  }

  protected SqlPersistentObject createChild2() throws Exception
  {
    return new UserAccount();
  }
}
