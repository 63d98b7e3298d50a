/*
 * Adds an integer utype column to USERS, using each engine's spelling of the type for codes 0, 1
 * and 2; any other code throws before any statement runs.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20030224 implements Patch
{
	public Patch20030224() {
	}

	public void init(ServerContext cs)
		throws Exception
	{
		cs.getLogger().log(1, "Applying Patch 20030224...");
		switch (DatabaseType.getDatabaseTypeCode())
		{
			case 0: // SQL Server
				new SqlQuery("ALTER TABLE USERS ADD utype int").prepare().execute();
				break;

			case 1: // PostgreSQL
				new SqlQuery("ALTER TABLE USERS ADD utype int4").prepare().execute();
				break;

			case 2: // HSQLDB
				new SqlQuery("ALTER TABLE USERS ADD COLUMN utype INTEGER").prepare().execute();
				break;

			default:
				// The message includes the unsupported code so that the failing configuration can
				// be seen in the error.
				throw new Exception("Invalid DB type for this patch: " + DatabaseType.getDatabaseTypeCode());

		}
	}

	public void destroy() throws Exception {
	}
}
