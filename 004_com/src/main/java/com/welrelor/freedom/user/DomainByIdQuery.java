package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;

/**
 * The domain of an id (parameter 1).
 */
class DomainByIdQuery extends RecordQuery
{
	protected DbRecord createResult() throws Exception
	{
		return new UserDomain();
	}

	protected String condition(String[] columns)
	{
		return columns[0] + "=?";
	}
}
