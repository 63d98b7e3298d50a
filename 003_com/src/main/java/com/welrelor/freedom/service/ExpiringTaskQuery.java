/*
 * Supplies the SQL and row type for the paged query that ExpiryService.sendUpcomingTaskWarnings
 * runs with a status, a future cutoff and a span. The text is computed once at class load by a
 * five-step XOR pass, and each row becomes a new Community.
 */
package com.welrelor.freedom.service;

import com.welrelor.persistency.SqlPersistentObject;
import com.welrelor.freedom.accounts.Community;
import com.welrelor.freedom.sql.PagedStatementBase;

class ExpiringTaskQuery extends PagedStatementBase
{

  final ExpiryService owner;

  private static String sql = xorDecode(xorChars(""));
  
  ExpiringTaskQuery(ExpiryService owner)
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
    // A one-character input is XORed with 0x72 here and then with 70 in the loop.
    if (c.length < 2) c[0] ^= 0x72;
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
        case 0: k = 70; break;
        case 1: k = 60; break;
        case 2: k = 62; break;
        case 3: k = 9; break;
        default: k = 114; break;
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  }

}
