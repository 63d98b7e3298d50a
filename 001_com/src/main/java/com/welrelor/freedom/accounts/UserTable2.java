package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.SqlPersistentObject;

/**
 * Statement over the USERS table whose records load as UserAccount.
 */
class UserTable2 extends SqlStatementBase
{
  protected String getQueryTable() throws Exception
  {
    return "USERS";
  }

  protected SqlPersistentObject createRecord() throws Exception
  {
    return new UserAccount();
  }
}
