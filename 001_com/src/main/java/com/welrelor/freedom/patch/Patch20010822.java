/*
 * Records the database kind in PROPERTIES by inserting one row with key 'DATABASE' and value
 * 'SQLSERVER_2000'.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQueryBase;
import com.welrelor.persistency.query.UpdateQuery;

public class Patch20010822
  implements Patch
{
  public void destroy()
  {
  }

  public void init(ServerContext context) throws Exception{
    context.getLogger().log(1, "Applying Patch 20010822...");
    Patch20010822.PatchQuery q = new Patch20010822.PatchQuery();
    UpdateQuery upd = q.prepare();
    upd.execute();
  }

  class PatchQuery extends SqlQueryBase
  {
    protected String createStatement()
      throws Exception{
      // The VALUES list names no columns, so the insert depends on PROPERTIES having exactly these
      // two columns in this order.
      return "INSERT INTO PROPERTIES VALUES('DATABASE','SQLSERVER_2000'); ";
    }
  }
}
