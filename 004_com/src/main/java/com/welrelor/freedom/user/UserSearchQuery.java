package com.welrelor.freedom.user;

import com.welrelor.db.DbRecord;

/**
 * The communities of a domain (last parameter, the domain id), if asked also by a pattern of their
 * name and by a pattern of their domain's name (LIKE patterns, in that order before the id):
 * UserManager.iterateByNames, whose callers read CommunityManager rows.
 */
class UserSearchQuery extends RecordQuery
{
	private boolean byName;
	private boolean byDomainName;

	UserSearchQuery(boolean byName, boolean byDomainName)
	{
		this.byName = byName;
		this.byDomainName = byDomainName;
	}

	protected DbRecord createResult() throws Exception
	{
		return new CommunityManager();
	}

	// column 1 is the name, 9 the domain id (CommunityManager.readColumns)
	protected String condition(String[] columns) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		if (byName)
		{
			sb.append(columns[1]).append(" LIKE ? AND ");
		}
		if (byDomainName)
		{
			UserDomain domain = new UserDomain();
			String[] domainColumns = domain.getColumnNames();
			sb.append(columns[9]).append(" IN (SELECT ").append(domainColumns[0]).append(" FROM ")
				.append(domain.getTableName()).append(" WHERE ").append(domainColumns[1]).append(" LIKE ?) AND ");
		}
		return sb.append(columns[9]).append("=?").toString();
	}
}
