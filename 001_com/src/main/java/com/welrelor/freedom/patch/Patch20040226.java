/*
 * Creates two views that add a numusers count per domain and per community, only on database type
 * code 1; other codes do nothing.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;
import com.welrelor.freedom.store.SqlQuery;
import com.welrelor.freedom.support.DatabaseType;

/* Add DOMAIN_NUMUSERS and community_numusers views */
public class Patch20040226 implements Patch {
	
	public void destroy() throws Exception { }

	public void init(ServerContext context) throws Exception {	
		context.getLogger().log(1, "Applying Patch 20040226...");
		if (DatabaseType.getDatabaseTypeCode() == 1) {
			// The UNION adds a row with 0 for each domain absent from USERS, so numusers is 0
			// instead of null after the left join.
			new SqlQuery("CREATE VIEW DOMAIN_NUMUSERS AS SELECT C.*, CU.numusers AS numusers FROM USERDOMAIN AS C LEFT JOIN (SELECT IDDomain AS ID, COUNT(*) AS numusers FROM USERS GROUP BY IDDomain UNION SELECT ID,0 FROM USERDOMAIN WHERE ID NOT IN (SELECT IDDomain FROM USERS)) AS CU ON C.ID = CU.ID").createQuery().executeQuery2();
			// COALESCE gives communities with no users a count of 0.
			new SqlQuery("CREATE VIEW community_numusers as SELECT c.*, COALESCE(cu.numusers,0) as numusers FROM (community c LEFT JOIN (SELECT users.idcommunity AS id, count(*) AS numusers FROM users GROUP BY users.idcommunity) cu ON ((c.id = cu.id)))").createQuery().executeQuery2(); 	
		}
	}
}
