package com.welrelor.sql;

import com.welrelor.util.Log;
import com.welrelor.util.WrappedSqlException;
import com.welrelor.util.db.ExhaustionListener;
import com.welrelor.util.db.ResultSetProxyHandler;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * Pre-built result set query with parameters which may be rebound before
 * successive executions.
 * </p>
 */
class ResultStatement extends BoundStatement implements ResultSetQuery {
	ResultStatement(BaseStatement owner, PreparedStatement statement) throws Exception {
		super(owner, statement);
	}

	/**
	 * Runs the query.
	 */
	public ResultSet executeQuery2() throws SQLException {
		return ResultSetProxyHandler.wrap(getStatement().executeQuery(), new CloseListener());
	}

	/**
	 * Run the query and return the first column of the first row as an int.
	 */
	public int executeScalar() throws SQLException {
		ResultSet rs = executeQuery2();
		rs.next();
		int result = rs.getInt(1);
		try {
			close3();
		} catch (Exception ex) {
			throw new WrappedSqlException(ex);
		}
		return result;
	}

	@Override
	public void close3() throws Exception {
		getStatement().close();
	}

	private class CloseListener implements ExhaustionListener {
		public void onExhausted() {
			try {
				close3();
			} catch (Throwable thr) {
				Log.logErrorAtLevel(0, thr);
			}
		}
	}
}
