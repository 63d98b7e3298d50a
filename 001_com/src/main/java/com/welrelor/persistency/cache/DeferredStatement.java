/*
 * Wraps a prepared statement so that updates are queued on its ConnectionWrapper through
 * addStatement instead of running, and are run later by executeUpdateNow; SELECT statements pass
 * straight to the delegate.
 */
package com.welrelor.persistency.cache;

import com.welrelor.util.LeveledLogger;
import com.welrelor.util.jdbc.DelegatingPreparedStatement;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeferredStatement extends DelegatingPreparedStatement {

	private ConnectionWrapper transaction;

	public int executeUpdate() throws SQLException {
		// Replay then uses the bound parameters, not the SQL text.
		textual = false;
		transaction.addStatement(this);
		return 1;
	}

	private String sql;

	private boolean textual;

	public int executeUpdate(String sql) throws SQLException {
		this.sql = sql;
		textual = true;
		transaction.addStatement(this);
		return 1;
	}

	public boolean execute(String sql) throws SQLException {
		// Only text starting with SELECT in any case runs now; e.g. " select 1" with a leading
		// space is queued.
		if (!sql.toUpperCase().startsWith("SELECT")) {
			this.sql = sql;
			textual = true;
			transaction.addStatement(this);
			return true;
		}
		return super.execute(sql);
	}

	public boolean execute() throws SQLException {
		// Tests the SQL given at construction or by the last executeUpdate(String) or
		// execute(String).
		if (!sql.toUpperCase().startsWith("SELECT")) {
			textual = false;
			transaction.addStatement(this);
			return true;
		}
		return super.execute();
	}

	void closeStatement() throws SQLException {
		super.close();
	}

	/**
	 * JDBC callers cannot close it; its owner closes the delegate through closeStatement.
	 */
	public void close() throws SQLException {
		throw new SQLException("NO CLOSE");
	}

	private boolean logging;

	DeferredStatement(
		PreparedStatement delegate,
		String string,
		ConnectionWrapper transaction) {
		super(delegate);
		this.sql = string;
		this.transaction = transaction;
		logging = LeveledLogger.getInstance().isLevelEnabled(4);
	}

	public int executeUpdateNow() throws SQLException {
		if (logging)
			LeveledLogger.getInstance().log(
				4,
				"Persisting query: " + sql);
		int i = textual ? super.executeUpdate(sql) : super.executeUpdate();
		if (logging)
			LeveledLogger.getInstance().log(
				4,
				"Persisting query ok");
		return i;
	}

}
