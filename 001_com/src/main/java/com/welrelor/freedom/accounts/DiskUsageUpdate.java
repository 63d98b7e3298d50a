/*
 * SQL that adds a signed amount to one user's diskUsage: parameter 1 is the delta, parameter 2 the
 * user id.
 */
package com.welrelor.freedom.accounts;

import com.welrelor.freedom.store.SqlQueryBase;

class DiskUsageUpdate extends SqlQueryBase
{

  protected String createStatement() throws Exception
  {
    return "UPDATE USERS SET diskUsage=diskUsage+? WHERE ID=?";
  }
}
