/*
 * Makes a prepared statement a Persistable so that non-SELECT executions are queued on a
 * RecordStore through insert and run later when the store calls save with a connection. Queries
 * run at once on the delegate; failures are logged at level 0 and rethrown as WrappedSqlException.
 */
package com.welrelor.persistency.cache;

import com.welrelor.persistency.Persistable;
import com.welrelor.persistency.RecordStore;
import com.welrelor.util.LeveledLogger;
import com.welrelor.util.TextUtil;
import com.welrelor.util.WrappedSqlException;
import com.welrelor.util.jdbc.DelegatingPreparedStatement;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Statement wrapper which queues <code>executeUpdate</code> on the unit of
 * work via <code>RecordStore.insert</code> instead of running it at once
 */
public class ScheduledStatement extends DelegatingPreparedStatement
	implements Persistable {

	/**
	 * Left empty, so UnitOfWork.flush, which calls syncState on each queued task and then clears
	 * the queue, drops this statement without running it.
	 */
	public void syncState() throws Exception {
		
	}

	private RecordStore unitOfWork;

	/**
	 * Runs the delegate's parameterless executeUpdate whatever SQL text was recorded; the update
	 * count is not returned.
	 */
	public void save(Connection conn) throws Exception {
		if (logging)
			LeveledLogger.getInstance().log(
				4,
				connection.toString() + " - ExecuteUpdate: " + sql);
		try {
			super.executeUpdate();
		} catch (Throwable t) {
			LeveledLogger.getInstance().log(
				0,
				connection.toString() + " - ExecuteUpdate error: " + sql);
			throw new WrappedSqlException(t);
		}
	}

	private boolean logging;

	public int executeUpdate() throws SQLException {
		if (logging) {
			LeveledLogger.getInstance().log(
				4,
				connection.toString() + " - scheduling: " + sql);
		}
		// Reports one affected row although nothing has run yet.
		unitOfWork.insert(this);
		return 1;
	}

	public ResultSet executeQuery() throws SQLException {
		if (logging) {
			LeveledLogger.getInstance().log(
				4,
				connection.toString() + " - executeQuery: " + sql);
		}
		return super.executeQuery();
	}

	private String sql;

	public int executeUpdate(String sql) throws SQLException {
		// The text is kept for logging and for the SELECT test in execute().
		this.sql = sql;
		if (logging) {
			LeveledLogger.getInstance().log(
				4,
				connection.toString() + " - scheduling: " + this.sql);
		}
		unitOfWork.insert(this);
		return 1;
	}

	public ResultSet executeQuery(String sql) throws SQLException {
		if (logging) {
			LeveledLogger.getInstance().log(
				4,
				connection.toString() + " - ExecuteQuery: " + sql);
		}
		return super.executeQuery(sql);
	}

	public boolean execute(String string) throws SQLException {
		// Only text starting with SELECT in any case runs now; anything else is queued and
		// reported as true.
		if (!string.toUpperCase().startsWith("SELECT")) {
			this.sql = string;
			if (logging) {
				LeveledLogger.getInstance().log(
					4,
					connection.toString() + " - scheduling: " + this.sql);
			}
			unitOfWork.insert(this);
			return true;

		}
		if (logging) {
			LeveledLogger.getInstance().log(
				4,
				connection.toString() + " - Execute: " + string);
		}
		try {
			return super.execute(string);
		} catch (Throwable t) {
			LeveledLogger.getInstance().log(
				0,
				connection.toString() + " - Execute error: " + string);
			throw new WrappedSqlException(t);
		}
	}

	public boolean execute() throws SQLException {
		if (!sql.toUpperCase().startsWith("SELECT")) {
			if (logging) {
				LeveledLogger.getInstance().log(
					4,
					connection.toString() + " - scheduling: " + sql);
			}
			unitOfWork.insert(this);
			return true;
		}
		if (logging) {
			LeveledLogger.getInstance().log(
				4,
				connection.toString() + " - Execute: " + sql);
		}
		try {
			return super.execute();
		} catch (Throwable t) {
			LeveledLogger.getInstance().log(
				0,
				connection.toString() + " - Execute error: " + sql);
			throw new WrappedSqlException(t);
		}
	}

	void closeStatement() throws SQLException {
		super.close();
	}

	public void setString(int parameterIndex, String x) throws SQLException {
		// Passes the value through TextUtil.removeChars with character code 0 and binds the result
		// straight on the delegate.
		String newString = TextUtil.removeChars(x, (char) 0);
		this.delegate.setString(parameterIndex, newString);
	}

	/**
	 * Refused for JDBC callers; closeStatement closes the delegate.
	 */
	public void close() throws SQLException {
		throw new SQLException("NO CLOSE");
	}

	private Connection connection;
	private ConnectionWrapper transaction;

	ScheduledStatement(
		PreparedStatement delegate,
		String string,
		Connection connection,
		RecordStore unitOfWork,
		ConnectionWrapper transaction) {
		super(delegate);
		this.sql = string;
		this.unitOfWork = unitOfWork;
		logging = LeveledLogger.getInstance().isLevelEnabled(4);
		this.connection = connection;
		this.transaction = transaction;
	}

}
