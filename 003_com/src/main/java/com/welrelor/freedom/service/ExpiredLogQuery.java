/*
 * Supplies the SQL and row type for the paged query that ExpiryService.expireAndNotifyLogs runs
 * with three bound parameters. The SQL text is built once at class load by XOR-ing each character
 * against a key that repeats every five positions, and each row becomes a new Domain.
 */
package com.welrelor.freedom.service;

import com.welrelor.data.EntityRecord;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.sql.PagedStatementBase;

class ExpiredLogQuery extends PagedStatementBase
{

  final ExpiryService owner;

  private static String sql = xorDecode(xorChars(""));
  
  ExpiredLogQuery(ExpiryService owner)
  {
    this.owner = owner;
  }

  @Override
  protected String buildSql()
  {
    return sql;
  }

  @Override
  protected EntityRecord createEntity() throws Exception
  {
    return new Domain();
  }

  /** String initialization. */
  private static char[] xorChars(String s)
  {
    char[] c = s.toCharArray();
    // A one-character input is XORed with 1 here and then with 36 in the loop.
    if (c.length < 2) c[0] ^= 1;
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
        case 0: k = 36; break;
        case 1: k = 106; break;
        case 2: k = 111; break;
        case 3: k = 32; break;
        default: k = 1; break;
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  }

}
