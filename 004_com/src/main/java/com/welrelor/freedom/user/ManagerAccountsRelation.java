package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;

/**
 * The accounts of a community (parameter 1, the community id): CommunityManager.getDataMap.
 */
class ManagerAccountsRelation extends RecordQuery
{
	protected DbRecord createResult() throws Exception
	{
		return new UserAccount();
	}

	// column 1 is the community id (UserAccount.getUserId)
	protected String condition(String[] columns)
	{
		return columns[1] + "=?";
	}
}
