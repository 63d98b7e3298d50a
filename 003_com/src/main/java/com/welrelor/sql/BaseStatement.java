/*
 * Keeps one process-wide ConnectionManager that every statement subclass shares, and builds and
 * caches each instance's SQL text on first use. Subclasses supply buildSql, and getSql calls it
 * only the first time it is needed. openConnection and openSession return the manager's current
 * connection or unit of work, so setProvider must be called before any statement prepares or runs
 * a query.
 */
package com.welrelor.sql;

import com.welrelor.data.RecordSource;
import com.welrelor.data.pool.ConnectionManager;

import java.sql.Connection;

/**
 * <p>
 * Base class for all statement classes.
 * </p>
 */
public abstract class BaseStatement {
	/**
	 * Caches the result of buildSql. It stays null until getSql first runs, and after that the
	 * text is never rebuilt for this instance.
	 */
	private String sql;

	/**
	 * Static, so a single setProvider call changes the provider for every statement in the
	 * process.
	 */
	private static ConnectionManager provider;

	public static boolean traceEnabled = false;

	private static String[] messages = { decodeString(decodeChars("")), decodeString(decodeChars("")) };

	public static void setProvider(ConnectionManager cp) {
		provider = cp;
	}

	public static ConnectionManager getProvider() {
		return provider;
	}

	String getSql() throws Exception {
		if (sql == null)
			sql = buildSql();
		return sql;
	}

	/**
	 * Prepare the SQL for execution.
	 */
	protected abstract String buildSql() throws Exception;

	/**
	 * Throws an exception instead of returning null when no provider has been set.
	 */
	protected Connection openConnection() throws Exception {
		if (provider != null)
			return provider.currentConnection();
		else
			throw new Exception(messages[0]);
	}

	/**
	 * Like openConnection, this requires setProvider to have been called; otherwise it throws.
	 */
	protected RecordSource openSession() throws Exception {
		if (provider != null)
			return provider.currentUnit();
		else
			throw new Exception(messages[1]);
	}

	// Decode string
	private static char[] decodeChars(String str) {
		char buf[] = str.toCharArray();
		if (buf.length < 2) {
			buf[0] = (char) ((int) buf[0] ^ 109);
		}
		return buf;
	}

	private static String decodeString(char[] buf) {
		int limit = buf.length;
		for (int i = 0; i < limit; i++) {
			buf[i] = (char) ((int) buf[i] ^ ((i % 5) == 0 ? 114 // 114=r
					: ((i % 5) == 1 ? 66 // 66=B
							: ((i % 5) == 2 ? 37 // 37=%
									: ((i % 5) == 3 ? 24
											: 109))))); // 109=m
		}
		return new String(buf).intern();
	}
}
