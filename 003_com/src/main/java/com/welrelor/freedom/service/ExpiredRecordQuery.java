/*
 * Supplies the SQL and row type for the paged query that ExpiryService.expireRecords runs with a
 * status, a cutoff time and a span. The SQL text is fixed at class load by a five-step XOR pass,
 * and each row is built as a new UserAccount.
 */
package com.welrelor.freedom.service;

import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.freedom.accounts.UserAccount;
import com.welrelor.freedom.sql.PagedStatementBase;

class ExpiredRecordQuery extends PagedStatementBase
{

  final ExpiryService owner;

  private static String sql = xorDecode(xorChars(""));
  
  ExpiredRecordQuery(ExpiryService owner)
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
    if (c.length < 2) c[0] ^= 0x42;
    return c;
  }

  /** String construction. */
  private static String xorDecode(char[] c)
  {
    int len = c.length;
    for (int i = 0; i < (len = len); i++)
    {
      int k;
      switch (i % 5) {
        case 0: k = 12; break;
        case 1: k = 103; break;
        case 2: k = 8; break;
        case 3: k = 32; break;
        default: k = 66; break;
      }
      // The key comes from the index modulo 5, so index 7 uses case 2, which is 8.
      c[i] ^= k;
    }
    return new String(c).intern();
  }

}
