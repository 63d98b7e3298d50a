/*
 * Statement base for the USERS table whose rows become new UserAccount objects; DomainUserTable
 * extends it with the IDdomain key field.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.SqlPersistentObject;

class UserTable2 extends SqlStatementBase
{
  protected String getTableName() throws Exception
  {
    return "USERS";
  }

  protected SqlPersistentObject createChild2() throws Exception
  {
    return new UserAccount();
  }
}
