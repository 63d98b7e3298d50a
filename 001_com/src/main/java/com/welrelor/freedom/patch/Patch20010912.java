/*
 * Adds a NOT NULL cancreate flag to WOMBATAPPDATUM_ASSOCIATIONS, set to false for every existing
 * row. The SQL used is picked by the database type code.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20010912
  implements Patch
{
  public void destroy()
    throws Exception
  {
  }

  public void init(ServerContext context) throws Exception{
    context.getLogger().log(1, "Applying Patch 20010912...");

    switch (DatabaseType.getDatabaseTypeCode()) {
    // For code 0, the column is first added as nullable, then set to 0 on every row, and only then
    // made NOT NULL. Any rows still null would block that last step.
    case 0:
      new SqlQuery("ALTER TABLE WOMBATAPPDATUM_ASSOCIATIONS ADD cancreate bit").prepare().execute();
      new SqlQuery("UPDATE WOMBATAPPDATUM_ASSOCIATIONS SET cancreate=0").prepare().execute();
      new SqlQuery("ALTER TABLE WOMBATAPPDATUM_ASSOCIATIONS ALTER COLUMN cancreate bit NOT NULL").prepare().execute();

      break;

    case 1:
      // For code 1, a single statement does the same job by using DEFAULT false.
      new SqlQuery("ALTER TABLE WOMBATAPPDATUM_ASSOCIATIONS ADD cancreate boolean DEFAULT false NOT NULL").prepare().execute();
      break;
    // Any other code stops the patch, and the code is included in the message.
    default:
      throw new Exception("Invalid DB type for this patch: ".concat(String.valueOf(DatabaseType.getDatabaseTypeCode())));
    }
  }
}
