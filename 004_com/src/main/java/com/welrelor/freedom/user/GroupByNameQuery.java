package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;

/**
 * The community of a name (parameter 1) in a domain (parameter 2, the domain id).
 */
class GroupByNameQuery extends RecordQuery
{
	protected DbRecord createResult() throws Exception
	{
		return new CommunityManager();
	}

	// column 1 is the name, 9 the domain id (CommunityManager.readColumns)
	protected String condition(String[] columns)
	{
		return columns[1] + "=? AND " + columns[9] + "=?";
	}
}
