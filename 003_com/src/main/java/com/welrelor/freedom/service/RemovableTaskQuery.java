/*
 * Supplies the SQL and row type for the paged query that ExpiryService.purgeTasks runs with status
 * 2, the current time and a one-year span. The SQL is fixed at class load by a five-step XOR pass,
 * and each row becomes a new Community.
 */
package com.welrelor.freedom.service;

import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.sql.PagedStatementBase;

class RemovableTaskQuery extends PagedStatementBase
{

  final ExpiryService owner;

  private static String sql = xorDecode(xorChars(""));
  
  RemovableTaskQuery(ExpiryService owner)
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
    return new Community();
  }

  /** String initialization. */
  private static char[] xorChars(String s)
  {
    char[] c = s.toCharArray();
    // A one-character input is XORed with 0x2d here and then with 80 in the loop.
    if (c.length < 2) c[0] ^= 0x2d;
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
        case 0: k = 80; break;
        case 1: k = 52; break;
        case 2: k = 127; break;
        case 3: k = 95; break;
        default: k = 45; break;
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  }

}
