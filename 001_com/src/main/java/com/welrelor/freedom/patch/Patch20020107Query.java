/*
 * Supplies the SQL for a view that pairs each COMMUNITY row with its count of USERS rows. The
 * inner join leaves out communities that have no users.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.store.SqlQueryBase;

class Patch20020107Query extends SqlQueryBase {
	@Override
	protected String createStatement() throws Exception {
		return "CREATE VIEW COMMUNITY_NUMUSERS AS SELECT C.*, CU.numusers AS numusers"
			+ " FROM COMMUNITY AS C INNER JOIN"
			+ " (SELECT IDcommunity AS ID, COUNT(*) AS numusers FROM USERS GROUP BY IDcommunity) AS CU"
			+ " ON C.ID = CU.ID";
	}

	Patch20020107Query(Patch20020107 patch) {
	}
}
