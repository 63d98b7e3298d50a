/*
 * Supplies the SQL and row type for the paged query that ExpiryService.purgeRecords runs with
 * status 2, the current time and a one-year span. The text is computed once at class load with a
 * key cycling every five characters, and each row becomes a new UserAccount.
 */
package com.welrelor.freedom.service;

import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.sql.PagedStatementBase;

class RemovableRecordQuery extends PagedStatementBase
{

  final ExpiryService owner;

  private static String sql = xorDecode(xorChars(""));
  
  RemovableRecordQuery(ExpiryService owner)
  {
    this.owner = owner;
  }

  @Override
  protected String buildSql()
  {
    return sql;
  }

  @Override
  protected SqlPersistentObject createRow() throws Exception
  {
    return new UserAccount();
  }

  /** String initialization. */
  private static char[] xorChars(String s)
  {
    char[] c = s.toCharArray();
    if (c.length < 2) c[0] ^= 0x6b;
    return c;
  }

  /** String construction. */
  private static String xorDecode(char[] c)
  {
    int len = c.length;
    for (int i = 0; i < (len = len); i++)
    {
      int k;
      // Index modulo 5 picks the key, so indexes 0 and 4 both use 107.
      switch (i % 5) {
        case 0: k = 107; break;
        case 1: k = 50; break;
        case 2: k = 86; break;
        case 3: k = 58; break;
        default: k = 107; break;
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  }

}
