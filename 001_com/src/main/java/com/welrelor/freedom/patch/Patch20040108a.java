/*
 * Drops the diskUsage column from USERDOMAIN. PostgreSQL (code 1) adds CASCADE so that objects
 * depending on the column, such as views or constraints, are dropped with it. Other databases run
 * the plain statement.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.store.SqlQuery;

public class Patch20040108a implements Patch {
	public void destroy() throws Exception {
	}

	public void init(ServerContext server) throws Exception {
        server.getLogger().log(1,"Applying Patch 20040108a...");
        // type code 1 is PostgreSQL
        if (DatabaseType.getDatabaseTypeCode() == 1) {
            new SqlQuery("ALTER TABLE USERDOMAIN DROP COLUMN diskUsage CASCADE").createUpdate().executeUpdate();
        } else {
            // Any code other than 1 lands here without CASCADE.
            new SqlQuery("ALTER TABLE USERDOMAIN DROP COLUMN diskUsage").createUpdate().executeUpdate();
        }
   }
}
