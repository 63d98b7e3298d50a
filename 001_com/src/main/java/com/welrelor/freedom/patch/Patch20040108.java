/*
 * Adds an fcharset varchar(50) column to ATTACHMENT. SQL Server (code 0) uses plain ADD, and every
 * other database uses ADD COLUMN.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.support.DatabaseType;
import com.welrelor.freedom.store.SqlQuery;

public class Patch20040108 implements Patch {
	public void destroy() throws Exception {
	}

	public void init(ServerContext server) throws Exception {
        server.getLogger().log(1,"Applying Patch 20040108...");
        // type code 0 is SQL Server
        if (DatabaseType.getDatabaseTypeCode() == 0) {
            new SqlQuery("ALTER TABLE ATTACHMENT ADD fcharset varchar(50)").createUpdate().executeUpdate();
        } else {
            // Every non-zero code, known or not, takes this branch.
            new SqlQuery("ALTER TABLE ATTACHMENT ADD COLUMN fcharset varchar(50)").createUpdate().executeUpdate();
        }
   }
}
