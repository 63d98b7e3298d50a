package com.welrelor.db.query;

import com.welrelor.connpool.ConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;

/**
 * A query given as SQL text, prepared on the current connection as a source of result sets
 * whose parameters are bound before each run.
 */
public class Query
{
	private static ConnectionManager provider;

	private String sql;

	/**
	 * Sets the connection manager whose current connection the queries use.
	 */
	public static void useConnection(ConnectionManager manager)
	{
		provider = manager;
	}

	static ConnectionManager getProvider()
	{
		if (provider == null)
			throw new IllegalStateException(Query.class.getName() + ".useConnection");
		return provider;
	}

	public Query()
	{
	}

	public Query(String sql)
	{
		this.sql = sql;
	}

	protected String getQuery() throws Exception
	{
		return sql;
	}

	protected Connection connection() throws Exception
	{
		return getProvider().currentConnection();
	}

	/**
	 * Prepares the query on the current connection.
	 */
	public SimpleQueryExecutor prepare() throws Exception
	{
		return new SimpleQueryExecutor(connection().prepareStatement(getQuery()));
	}

	/**
	 * Prepares the query with a result set of the given type and concurrency
	 * (java.sql.ResultSet constants).
	 */
	public SimpleQueryExecutor scrollableStatement(int resultSetType, int resultSetConcurrency) throws Exception
	{
		PreparedStatement ps = connection().prepareStatement(getQuery(), resultSetType, resultSetConcurrency);
		return new SimpleQueryExecutor(ps);
	}

	// prepare() under the names that its callers use

	public SimpleQueryExecutor create() throws Exception
	{
		return prepare();
	}

	public SimpleQueryExecutor createSource() throws Exception
	{
		return prepare();
	}

	public SimpleQueryExecutor createResult() throws Exception
	{
		return prepare();
	}

	public SimpleQueryExecutor open() throws Exception
	{
		return prepare();
	}

	public SimpleQueryExecutor statement() throws Exception
	{
		return prepare();
	}

	public SimpleQueryExecutor prepareQuery() throws Exception
	{
		return prepare();
	}

	public SimpleQueryExecutor prepareStatement() throws Exception
	{
		return prepare();
	}

	public SimpleQueryExecutor build() throws Exception
	{
		return prepare();
	}

	public SimpleQueryExecutor execute() throws Exception
	{
		return prepare();
	}
}
