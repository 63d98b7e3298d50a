/*
 * Recreates the community_numusers view on SQL Server (code 0) and PostgreSQL (code 1) so that it
 * counts the USERS rows of each community. Other type codes are left unchanged without error.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20030405 implements Patch
{
	public Patch20030405() {
	}

	public void init(ServerContext cs)
		throws Exception
	{
		cs.getLogger().log(1, "Applying Patch 20030405...");
		switch (DatabaseType.getDatabaseTypeCode())
		{
			case 0: // SQL Server
				// The existing view is dropped first, because CREATE VIEW fails when a view of
				// that name already exists.
				new SqlQuery("DROP VIEW community_numusers").prepare().execute();
				// The LEFT JOIN keeps communities that have no users, and COALESCE turns their
				// missing count into 0. A community with no USERS rows therefore shows numusers 0,
				// and one with three rows shows 3.
				new SqlQuery("CREATE VIEW COMMUNITY_NUMUSERS AS SELECT C.*, COALESCE(CU.numusers,0) AS numusers FROM COMMUNITY AS C LEFT JOIN (SELECT IDcommunity AS ID, COUNT(*) AS numusers FROM USERS GROUP BY IDcommunity) AS CU ON C.ID = CU.ID").prepare().execute();
				break;

			case 1: // PostgreSQL
				new SqlQuery("DROP VIEW community_numusers").prepare().execute();
				new SqlQuery("CREATE VIEW community_numusers as SELECT c.*, COALESCE(cu.numusers,0) as numusers FROM (community c LEFT JOIN (SELECT users.idcommunity AS id, count(*) AS numusers FROM users GROUP BY users.idcommunity) cu ON ((c.id = cu.id)))").prepare().execute();
				break;

			default:
				// nothing to change for the other databases
				break;
		}
	}

	public void destroy() throws Exception {
	}
}
