/*
 * Write statements: run them now with executeUpdate or execute, or defer them to the session with
 * executeOnCommit.
 */
package com.welrelor.persistency.query;

import java.sql.SQLException;

/**
 * Supports updates through a PreparedStatement.
 */

public interface UpdateQuery extends ParamSetter {
	void executeOnCommit() throws Exception;

	int executeUpdate() throws SQLException;

	void execute() throws SQLException;
}
