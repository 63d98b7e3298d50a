package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;

/**
 * The domain of a name (parameter 1).
 */
class DomainByNameQuery extends RecordQuery
{
	protected DbRecord createResult() throws Exception
	{
		return new UserDomain();
	}

	protected String condition(String[] columns)
	{
		return columns[1] + "=?";
	}
}
