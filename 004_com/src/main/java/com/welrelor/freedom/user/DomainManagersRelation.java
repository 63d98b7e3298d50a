package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;

/**
 * The communities of a domain (parameter 1, the domain id): UserDomain.getDataMap.
 */
class DomainManagersRelation extends RecordQuery
{
	protected DbRecord createResult() throws Exception
	{
		return new CommunityManager();
	}

	// column 9 is the domain id (CommunityManager.readColumns)
	protected String condition(String[] columns)
	{
		return columns[9] + "=?";
	}
}
