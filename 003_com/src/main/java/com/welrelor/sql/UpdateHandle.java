/*
 * Update handle that runs its bound prepared statement with executeUpdate and returns the affected
 * row count. JDBC keeps bound parameters between executions, so the same handle can be rebound and
 * run again for each row.
 */
package com.welrelor.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class UpdateHandle extends BoundStatement implements UpdateBinding {
	UpdateHandle(UpdateStatement owner, PreparedStatement statement) throws Exception {
		super(owner, statement);
	}

	public int executeUpdate2() throws SQLException {
		return getStatement().executeUpdate();
	}
}
