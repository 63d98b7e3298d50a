/*
 * Reshapes WOMBATAPPDATUM in one batch: classname is dropped, and url, basevpath and displayName
 * are redefined with fixed lengths and NOT NULL, with displayName as a national-character column.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQueryBase;
import com.welrelor.persistency.query.UpdateQuery;

public class Patch20010815
  implements Patch
{
  public void destroy()
  {
  }

  public void init(ServerContext context) throws Exception{
    context.getLogger().log(1, "Applying Patch 20010815...");
    Patch20010815.PatchQuery q = new Patch20010815.PatchQuery();
    UpdateQuery upd = q.prepare();
    upd.execute();
  }

  class PatchQuery extends SqlQueryBase
  {
    protected String createStatement()
      throws Exception{
      // For the NOT NULL changes to go through, every existing row must already hold a value in
      // url, basevpath and displayName that fits the new length.
      return "ALTER TABLE WOMBATAPPDATUM DROP COLUMN classname; ALTER TABLE WOMBATAPPDATUM ALTER COLUMN url VARCHAR(50) NOT NULL; ALTER TABLE WOMBATAPPDATUM ALTER COLUMN basevpath VARCHAR(100) NOT NULL; ALTER TABLE WOMBATAPPDATUM ALTER COLUMN displayName NVARCHAR(100) NOT NULL; ";
    }
  }
}
