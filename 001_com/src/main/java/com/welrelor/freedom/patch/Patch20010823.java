/*
 * Renames the community called 'default' to 'Users'.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQueryBase;
import com.welrelor.persistency.query.UpdateQuery;

public class Patch20010823
  implements Patch
{
  public void destroy()
  {
  }

  public void init(ServerContext context) throws Exception{
    context.getLogger().log(1, "Applying Patch 20010823...");
    Patch20010823.PatchQuery q = new Patch20010823.PatchQuery();
    UpdateQuery upd = q.prepare();
    upd.execute();
  }

  class PatchQuery extends SqlQueryBase
  {
    protected String createStatement()
      throws Exception{
      // The WHERE clause matches by name, so every row named 'default' is renamed. A database with
      // no such row is left unchanged and raises no error.
      return "UPDATE COMMUNITY SET name='Users' WHERE name='default'; ";
    }
  }
}
