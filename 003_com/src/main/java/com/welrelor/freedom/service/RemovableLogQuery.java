/*
 * Supplies the SQL and row type for the paged query that ExpiryService.purgeExpiredLogs runs with
 * status 2, the current time and a one-year span. The text is built once at class load by a
 * five-step XOR pass, and each row becomes a new Domain.
 */
package com.welrelor.freedom.service;

import com.welrelor.data.EntityRecord;
import com.welrelor.freedom.accounts.Domain;
import com.welrelor.freedom.sql.PagedStatementBase;

class RemovableLogQuery extends PagedStatementBase
{

  final ExpiryService owner;

  private static String sql = xorDecode(xorChars(""));
  
  RemovableLogQuery(ExpiryService owner)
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
    // A one-character input gets 0x2c here and then 96 in the loop.
    if (c.length < 2) c[0] ^= 0x2c;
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
        case 0: k = 96; break;
        case 1: k = 21; break;
        case 2: k = 18; break;
        case 3: k = 8; break;
        default: k = 44; break;
      }
      c[i] ^= k;
    }
    return new String(c).intern();
  }

}
