package com.welrelor.db.query;

import com.welrelor.db.RecordRegistry;
import com.welrelor.orm.query.QueryCore;

/**
 * A query whose SQL is built by buildSql() and whose rows are read by the registry of
 * newSession().
 */
public abstract class QueryDefinition extends QueryCore
{
	protected abstract String buildSql() throws Exception;

	protected abstract RecordRegistry newSession() throws Exception;

	protected String getQuery() throws Exception
	{
		return buildSql();
	}

	protected RecordRegistry registry() throws Exception
	{
		return newSession();
	}
}
