package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlStatementBase;
import com.welrelor.persistency.FieldNameVisitor;
import com.welrelor.persistency.SqlPersistentObject;

/**
 * The USERS row of a login name (parameter 1) in a domain (parameter 2), loaded as UserAccount.
 */
public class LicensedUserQuery extends SqlStatementBase
{
  /**
   * Set by the admin page's resetLimits.
   */
  public static boolean licenseChecked;

  protected String getTableName() throws Exception
  {
    return "USERS";
  }

  protected void configure(FieldNameVisitor visitor)
  {
    visitor.addFieldName("username");
    visitor.addFieldName("IDdomain");
  }

  protected SqlPersistentObject createChild2() throws Exception
  {
    return new UserAccount();
  }
}
