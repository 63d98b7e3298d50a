package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;

/**
 * The account of a login name (parameter 1) in a domain (parameter 2, the domain id).
 */
class UserByNameQuery extends RecordQuery
{
	protected DbRecord createResult() throws Exception
	{
		return new UserAccount();
	}

	// column 2 is the login name, 12 the domain id (UserAccount.readColumns)
	protected String condition(String[] columns)
	{
		return columns[2] + "=? AND " + columns[12] + "=?";
	}
}
