/*
 * Recreates the COMMUNITY_NUMUSERS view, which pairs every community with its number of USERS
 * rows. The old view is dropped first except on type 2, and type 2 gets no new view. An unknown
 * type throws only after that drop has run.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

public class Patch20020601a implements Patch
{
	public void destroy() {
	}
	public void init(ServerContext server) throws Exception
	{
		server.getLogger().log(1, "Applying Patch 20020601a...");

		// HSQLDB has no view to drop
		if (DatabaseType.getDatabaseTypeCode() != 2)
			new SqlQuery("DROP VIEW COMMUNITY_NUMUSERS").prepareUpdate().executeUpdate();
		// Stays null for HSQLDB; the null check below then skips creation.
		String query = null;
		switch (DatabaseType.getDatabaseTypeCode()) 
		{
		case 0: // SQL Server
			// The left join keeps communities that have no users, and ISNULL turns their missing
			// count into 0.
			query = "CREATE VIEW COMMUNITY_NUMUSERS AS SELECT C.*, ISNULL(CU.numusers,0) AS numusers FROM"
				+" COMMUNITY AS C LEFT JOIN "
				+"(SELECT IDcommunity AS ID, COUNT(*) AS numusers FROM USERS GROUP BY IDcommunity) AS CU ON C.ID = CU.ID";
			break;
		case 1: // PostgreSQL
			query = "CREATE VIEW COMMUNITY_NUMUSERS AS SELECT C.*, "
				+"(CASE WHEN CU.numusers IS NULL THEN 0 ELSE CU.numusers END)"
				+" AS numusers FROM "
				+"COMMUNITY AS C LEFT JOIN "
				+"(SELECT IDcommunity AS ID, COUNT(*) AS numusers FROM USERS GROUP BY IDcommunity) AS CU ON C.ID = CU.ID";
			break;

		case 2: // HSQLDB
			break;
		default:
		throw new Exception("Invalid db type");
		}
		// Only SQL Server and PostgreSQL reach this statement with a view definition.
		if (query != null)
			new SqlQuery(query).prepareUpdate().executeUpdate();
	}
}
