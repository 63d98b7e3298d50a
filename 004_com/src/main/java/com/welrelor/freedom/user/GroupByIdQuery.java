package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;

/**
 * The community of an id (parameter 1).
 */
class GroupByIdQuery extends RecordQuery
{
	protected DbRecord createResult() throws Exception
	{
		return new CommunityManager();
	}

	protected String condition(String[] columns)
	{
		return columns[0] + "=?";
	}
}
