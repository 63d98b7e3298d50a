/*
 * Recreates the views that pair each community and each domain with its user count, for database
 * type code 2 only; any other code leaves the database untouched.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

/**
 * This patch updates the DB views used to store num users of domain and communities
 * 
 */
public class Patch20030604 implements Patch {

    /**
     * @see com.welrelor.freedom.patch.Patch#destroy()
     */
    public void destroy() throws Exception {
    }

    /**
     * @see com.welrelor.freedom.patch.Patch#init(com.welrelor.freedom.api.ServerContext)
     */
    public void init(ServerContext server) throws Exception {
        server.getLogger().log(1, "Applying Patch 20030604...");

	    switch( DatabaseType.getDatabaseTypeCode() ) {
		case 2: {
			    // The left join alone would leave a null count for a community with no users. The
			    // union adds a row with 0 for each such ID, so a community with 3 users shows 3
			    // and an empty one shows 0.
			    new SqlQuery("CREATE VIEW COMMUNITY_NUMUSERS AS SELECT C.*, CU.numusers FROM "
					+ "COMMUNITY AS C LEFT OUTER JOIN (SELECT IDcommunity AS ID, COUNT(*) AS "
					+ "numusers FROM USERS GROUP BY IDcommunity UNION SELECT ID,0 FROM "
					+ "COMMUNITY WHERE ID NOT IN (SELECT IDCommunity FROM USERS)) AS CU ON C.ID = CU.ID").prepare().executeUpdate();
			    // The domain view is dropped first so the create below does not clash with the
			    // existing view of the same name.
			    new SqlQuery("DROP VIEW DOMAIN_NUMUSERS ").prepare().executeUpdate();
			    new SqlQuery("CREATE VIEW DOMAIN_NUMUSERS AS SELECT C.*, CU.numusers AS numusers FROM "
			    	+ "USERDOMAIN AS C LEFT JOIN (SELECT IDDomain AS ID, COUNT(*) AS numusers FROM "
			    	+ "USERS GROUP BY IDDomain UNION SELECT ID,0 FROM USERDOMAIN WHERE ID NOT IN "
			    	+ "(SELECT IDDomain FROM USERS)) AS CU ON C.ID = CU.ID").prepare().executeUpdate();
			    break;
	        }
	    
        }

    }

}
