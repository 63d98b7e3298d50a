package com.welrelor.sql;

import java.sql.PreparedStatement;

/**
 * <p>
 * Pre-built update statement that can be bound to one or more sets of parameter
 * values.
 * </p>
 */
public class UpdateStatement extends BaseStatement {
	private String sqlText;

	private static String message = decodeString(decodeChars(""));

	protected UpdateStatement() {
	}

	public UpdateStatement(String sql) {
		sqlText = sql;
	}

	@Override
	protected String buildSql() throws Exception {
		if (sqlText == null)
			throw new Exception(message);
		return sqlText;
	}

	/**
	 * Prepare the SQL statement for execution in the current
	 * <code>Connection</code>.
	 */
	public UpdateBinding prepare() throws Exception {
		String sql = getSql();
		PreparedStatement ps = openConnection().prepareStatement(sql);
		return new UpdateHandle(this, ps);
	}

	// Decode string
	private static char[] decodeChars(String str) {
		char buf[] = str.toCharArray();
		if (buf.length < 2) {
			buf[0] = (char) ((int) buf[0] ^ 82);
		}
		return buf;
	}

	private static String decodeString(char[] buf) {
		int limit = buf.length;
		for (int i = 0; i < limit; i++) {
			buf[i] = (char) ((int) buf[i] ^ ((i % 5) == 0 ? 12
					: ((i % 5) == 1 ? 29
							: ((i % 5) == 2 ? 88 // 88=X
									: ((i % 5) == 3 ? 10
											: 82))))); // 82=R
		}
		return new String(buf).intern();
	}
}
