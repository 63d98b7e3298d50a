/*
 * Statement query that runs the SQL text given at construction, unchanged.
 */
package com.welrelor.freedom.store;

public class
		SqlQuery
		extends SqlQueryBase
{
	private String sql;

	protected String createStatement() throws Exception {
		return sql;
	}

	public SqlQuery(String sql_) {
		sql = sql_;
	}
}
