/*
 * Adds a cid text column to ATTACHMENT for type codes 0 to 3; any other code throws.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20030322 implements Patch
{
	public Patch20030322() {
	}

	public void init(ServerContext cs)
		throws Exception
	{
		cs.getLogger().log(1, "Applying Patch 20030322...");
		switch (DatabaseType.getDatabaseTypeCode())
		{
			case 0: // SQL Server
				new SqlQuery("ALTER TABLE ATTACHMENT ADD cid [nvarchar] (512)").prepare().execute();
				break;

			case 1: // PostgreSQL
				new SqlQuery("ALTER TABLE attachment ADD cid text").prepare().execute();
				break;

			case 2: // HSQLDB
				new SqlQuery("ALTER TABLE ATTACHMENT ADD COLUMN cid LONGVARCHAR").prepare().execute();
				break;

			// Code 3 has no label here and runs the same statement as the HSQLDB branch.
			case 3:
				new SqlQuery("ALTER TABLE ATTACHMENT ADD COLUMN cid LONGVARCHAR").prepare().execute();
				break;

			default:
				throw new Exception("Invalid DB type for this patch: " + DatabaseType.getDatabaseTypeCode());
		}		
	}

	public void destroy() throws Exception {
	}
}
