package com.welrelor.db.query;

import com.welrelor.db.DbRecord;
import com.welrelor.db.RecordSession;
import com.welrelor.orm.query.QueryCore;

import java.sql.Connection;

/**
 * A query whose rows are records of createRecord(), run on the connection of getConnection().
 */
public abstract class QueryTemplate extends QueryCore
{
	protected abstract Connection getConnection() throws Exception;

	protected abstract RecordSession getSession() throws Exception;

	protected abstract DbRecord createRecord() throws Exception;

	protected Connection connection() throws Exception
	{
		return getConnection();
	}

	protected RecordSession session() throws Exception
	{
		return getSession();
	}

	protected DbRecord createResult() throws Exception
	{
		return createRecord();
	}
}
