package com.welrelor.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * A query returning a result set, whose parameters can be re-bound to values
 * before successive executions.
 * </p>
 */
public interface ResultSetQuery extends ParamBinder {
	/**
	 * Runs the query.
	 */
	public ResultSet executeQuery2() throws SQLException;

	/**
	 * Run the query and return the first column of the first row as an int.
	 */
	public int executeScalar() throws SQLException;
}
