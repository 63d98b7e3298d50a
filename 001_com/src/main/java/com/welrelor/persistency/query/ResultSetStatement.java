/*
 * Runs the owning query's prepared statement and returns its ResultSet open; nothing here closes
 * it, so the caller owns it.
 */
package com.welrelor.persistency.query;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class ResultSetStatement extends BaseStatement implements ResultSetQuery {
	public ResultSet executeQuery2() throws SQLException {
		PreparedStatement stmt = getStatement();
		ResultSet rs = stmt.executeQuery();
		return rs;
	}

	public ResultSet executeQuery() throws SQLException {
		return executeQuery2();
	}

	ResultSetStatement(BaseQuery bq, PreparedStatement stmt) throws Exception {
		super(bq, stmt);
	}
}
