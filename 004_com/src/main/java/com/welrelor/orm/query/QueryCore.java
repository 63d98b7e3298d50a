package com.welrelor.orm.query;

import com.welrelor.connpool.ConnectionManager;
import com.welrelor.db.DbRecord;
import com.welrelor.db.RecordRegistry;
import com.welrelor.db.RecordSession;
import com.welrelor.db.query.QueryConfig;
import com.welrelor.db.query.QueryExecutor;

import java.sql.Connection;

/**
 * A query whose rows are records. A subclass gives the SQL text and either the registry that
 * reads its rows or the record class of its rows (createResult); the rows already loaded in the
 * current session are taken from there.
 */
public abstract class QueryCore extends QueryConfig
{
	protected abstract String getQuery() throws Exception;

	protected Connection connection() throws Exception
	{
		return ConnectionManager.getInstance().currentConnection();
	}

	protected RecordSession session() throws Exception
	{
		return ConnectionManager.getInstance().currentContext();
	}

	/**
	 * The registry that reads the rows; null when the rows are records of createResult().
	 */
	protected RecordRegistry registry() throws Exception
	{
		return getRegistry();
	}

	/**
	 * registry() under the name that some queries override.
	 */
	protected RecordRegistry getRegistry() throws Exception
	{
		return null;
	}

	protected DbRecord createResult() throws Exception
	{
		throw new UnsupportedOperationException(getClass().getName() + ".createResult");
	}

	protected String sqlText() throws Exception
	{
		return getQuery();
	}

	protected RowMapper rowMapper() throws Exception
	{
		final RecordRegistry registry = registry();
		return registry == null ? null : registry::readRecord;
	}

	protected RecordCache cache() throws Exception
	{
		final RecordSession session = session();
		return session::findRecord;
	}

	protected DbRecord newRecord() throws Exception
	{
		return createResult();
	}

	/**
	 * Prepares the query on the current connection.
	 */
	public QueryExecutor prepare() throws Exception
	{
		return execute(connection().prepareStatement(getQuery()));
	}

	/**
	 * Prepares the query with a result set of the given type and concurrency
	 * (java.sql.ResultSet constants), which a range of rows needs.
	 */
	public QueryExecutor openRange(int resultSetType, int resultSetConcurrency) throws Exception
	{
		return execute(connection().prepareStatement(getQuery(), resultSetType, resultSetConcurrency));
	}

	public QueryExecutor prepareExecutor(int resultSetType, int resultSetConcurrency) throws Exception
	{
		return openRange(resultSetType, resultSetConcurrency);
	}

	// prepare() under the names that its callers use

	public QueryExecutor openAll() throws Exception
	{
		return prepare();
	}

	public QueryExecutor createExecutor() throws Exception
	{
		return prepare();
	}

	public QueryExecutor openExecutor() throws Exception
	{
		return prepare();
	}

	public QueryExecutor prepareCursor() throws Exception
	{
		return prepare();
	}

	public QueryExecutor prepareExecutor() throws Exception
	{
		return prepare();
	}

	public QueryExecutor executor() throws Exception
	{
		return prepare();
	}
}
