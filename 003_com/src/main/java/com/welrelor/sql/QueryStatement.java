package com.welrelor.sql;

import java.sql.PreparedStatement;

/**
 * <p>
 * A pre-built SQL statement, parameters of which can be bound to variable
 * values during execution.
 * </p>
 */
public class QueryStatement extends BaseStatement {
	private String sqlText;

	private static String message = decodeString(decodeChars(""));

	public QueryStatement() {
	}

	public QueryStatement(String sql) {
		sqlText = sql;
	}

	@Override
	protected String buildSql() throws Exception {
		if (sqlText == null)
			throw new Exception(message);
		return sqlText;
	}

	/**
	 * Prepare the SQL statement to be executed in the current connection.
	 */
	public ResultSetQuery prepare() throws Exception {
		String sql = getSql();
		PreparedStatement ps = openConnection().prepareStatement(sql);
		return new ResultStatement(this, ps);
	}

	/**
	 * Prepare the SQL statement to be executed as {@link ResultSetQuery} with
	 * specified type and concurrency.
	 */
	public ResultSetQuery prepareWithType(int resultSetType, int resultSetConcurrency) throws Exception {
		String sql = getSql();
		PreparedStatement ps = openConnection().prepareStatement(sql, resultSetType, resultSetConcurrency);
		return new ResultStatement(this, ps);
	}

	// Decode string
	private static char[] decodeChars(String str) {
		char buf[] = str.toCharArray();
		if (buf.length < 2) {
			buf[0] = (char) ((int) buf[0] ^ 35);
		}
		return buf;
	}

	private static String decodeString(char[] buf) {
		int limit = buf.length;
		for (int i = 0; i < limit; i++) {
			buf[i] = (char) ((int) buf[i] ^ ((i % 5) == 0 ? 57 // 57=9
					: ((i % 5) == 1 ? 88 // 88=X
							: ((i % 5) == 2 ? 31
									: ((i % 5) == 3 ? 7
											: 35))))); // 35=#
		}
		return new String(buf).intern();
	}
}
