/*
 * Adds an optional wphone column to CONTACTDATUM, as VARCHAR(50) and nullable.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQueryBase;
import com.welrelor.persistency.query.UpdateQuery;

public class Patch20011221
  implements Patch
{
  public void destroy()
  {
  }

  public void init(ServerContext context) throws Exception{
    context.getLogger().log(1, "Applying Patch 20011221...");
    Patch20011221.PatchQuery q = new Patch20011221.PatchQuery();
    UpdateQuery upd = q.prepare();
    upd.execute();
  }

  class PatchQuery extends SqlQueryBase
  {
    protected String createStatement()
      throws Exception{
      // No default is given, so existing contacts get NULL in wphone.
      return "ALTER TABLE CONTACTDATUM ADD wphone VARCHAR(50);";
    }
  }
}
