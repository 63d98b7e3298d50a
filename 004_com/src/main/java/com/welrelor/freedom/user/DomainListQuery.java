package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;

/**
 * All domains.
 */
class DomainListQuery extends RecordQuery
{
	protected DbRecord createResult() throws Exception
	{
		return new UserDomain();
	}

	protected String condition(String[] columns)
	{
		return null;
	}
}
