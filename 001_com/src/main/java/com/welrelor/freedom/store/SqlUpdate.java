/*
 * Runs the SQL text fixed at construction, which every createStatement call returns unchanged.
 */
package com.welrelor.freedom.store;

public class
		SqlUpdate
		extends SqlUpdateBase
{
	private String sql;

	protected String createStatement() throws Exception {
		return sql;
	}

	public SqlUpdate(String sql_) {
		sql = sql_;
	}
}
