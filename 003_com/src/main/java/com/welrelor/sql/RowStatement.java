package com.welrelor.sql;

import java.sql.PreparedStatement;

/**
 * <p>
 * A pre-built query, the parameters of which can be re-bound to variable values
 * in multiple successive executions.
 * </p>
 */
public abstract class RowStatement extends EntityStatement {
	/**
	 * Creates a new query object to be executed on the current connection.
	 * 
	 * @return an instance of the query.
	 * @throws Exception
	 *             on creation error.
	 */
	public ListQuery query() throws Exception {
		String sql = getSql();
		PreparedStatement ps = openConnection().prepareStatement(sql);
		return new CursorQuery(this, ps);
	}

	/**
	 * Creates a query with specified result set type and concurrency.
	 * 
	 * @param resultSetType
	 *            as per java.sql.ResultSet constants
	 * @param resultSetConcurrency
	 *            as per java.sql.ResultSet constants
	 */
	public ListQuery queryWithType(int resultSetType, int resultSetConcurrency) throws Exception {
		String sql = getSql();
		PreparedStatement ps = openConnection().prepareStatement(sql, resultSetType, resultSetConcurrency);
		return new CursorQuery(this, ps);
	}
}
