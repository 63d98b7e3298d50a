package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.SqlPersistentObject;

/**
 * The USERDOMAIN row of a domain name (parameter 1), loaded as UserDomain.
 */
class NameDomainStore extends SqlStatementBase
{
  protected String getTableName() throws Exception
  {
    return "USERDOMAIN";
  }

  protected void configure(FieldNameVisitor visitor)
  {
    visitor.addFieldName("name");
  }

  protected SqlPersistentObject createChild2() throws Exception
  {
    return new UserDomain();
  }
}
