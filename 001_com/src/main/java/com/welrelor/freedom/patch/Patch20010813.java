/*
 * Applies one schema change to COMMUNITY: the email column is dropped, and three NOT NULL BIGINT
 * columns are added, with diskUsage starting at 0 and diskQuota and diskQuotaSoft starting at -1.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQueryBase;
import com.welrelor.persistency.query.UpdateQuery;

public class Patch20010813
  implements Patch
{
  public void destroy()
  {
  }

  public void init(ServerContext context) throws Exception{
    context.getLogger().log(1, "Applying Patch 20010813...");
    Patch20010813.PatchQuery q = new Patch20010813.PatchQuery();
    UpdateQuery upd = q.prepare();
    upd.execute();
  }

  class PatchQuery extends SqlQueryBase
  {
    protected String createStatement()
      throws Exception{
      // All four statements are sent together in one semicolon-separated string, so a single
      // execute call runs them.
      return "ALTER TABLE COMMUNITY DROP COLUMN email; ALTER TABLE COMMUNITY ADD diskUsage BIGINT DEFAULT 0 NOT NULL; ALTER TABLE COMMUNITY ADD diskQuota BIGINT DEFAULT -1 NOT NULL; ALTER TABLE COMMUNITY ADD diskQuotaSoft BIGINT DEFAULT -1 NOT NULL; ";
    }
  }
}
