/*
 * Records parameters by index instead of binding them at once, then binds them all onto the
 * prepared statement each time executeUpdate runs. This lets executeOnCommit hand the statement to
 * the session, so that when the callback is saved it binds whatever values are current then.
 */
package com.welrelor.persistency.query;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

class UpdateStatement extends BaseStatement implements UpdateQuery {
	/**
	 * Slot i-1 holds the value for 1-based index i; indexes above 32 are rejected.
	 */
	private Object[] params = new Object[MAX_PARAMS];
	private int paramCount;
	/**
	 * Sentinels that remember a null together with its type, so executeUpdate still calls setBytes
	 * or setString with null.
	 */
	private static final Object NULL_BYTES = new Object();
	private static final Object NULL_STRING = new Object();
	private static final int MAX_PARAMS = 32;

	public void setBytes(int index, byte[] value) throws Exception {
		if (value == null)
			bind(index, NULL_BYTES);
		else
			bind(index, value);
	}

	/**
	 * Also reached by the inherited setDate.
	 */
	public void setTimestamp(int index, long value) throws Exception {
		bind(index, new Timestamp(value));
	}

	public void setBoolean(int index, boolean value) throws Exception {
		bind(index, new Boolean(value));
	}

	public void setLong(int index, long value) throws Exception {
		bind(index, new Long(value));
	}

	public void setInt(int index, int value) throws Exception {
		bind(index, new Integer(value));
	}

	public void setString(int index, String value) throws Exception {
		if (value == null)
			bind(index, NULL_STRING);
		else
			bind(index, value);
	}

	private void bind(int index, Object value) {
		if (index > MAX_PARAMS)
			throw new RuntimeException("Max " + MAX_PARAMS + " params allowed");
		params[index - 1] = value;
		// paramCount is the highest index bound, so binding 3 then 1 leaves it at 3; slots never
		// bound stay null and match no branch below, so nothing is set for them.
		paramCount = Math.max(paramCount, index);
	}

	public void executeOnCommit() throws Exception {
		getQuery().getSession().insert(new UpdateCallback(this, null));
	}

	public void execute() throws SQLException {
		executeUpdate();
	}

	public int executeUpdate() throws SQLException {
		PreparedStatement stmt = getStatement();
		// Values persist across runs, so a second call reuses earlier bindings unless they are
		// replaced.
		for (int i = 0; i < paramCount; i++) {
			final Object object = params[i];
			if (object instanceof String) {
				stmt.setString(i + 1, (String) object);
			} else if (object instanceof Long) {
				stmt.setLong(i + 1, ((Long) object).longValue());
			} else if (object instanceof Integer) {
				stmt.setInt(i + 1, ((Integer) object).intValue());
			} else if (object instanceof Boolean) {
				stmt.setBoolean(i + 1, ((Boolean) object).booleanValue());
			} else if (object instanceof Timestamp) {
				stmt.setTimestamp(i + 1, (Timestamp) object);
			} else if (object instanceof byte[]) {
				stmt.setBytes(i + 1, (byte[]) object);
			} else if (object == NULL_STRING) {
				stmt.setString(i + 1, null);
			} else if (object == NULL_BYTES) {
				stmt.setBytes(i + 1, null);
			}
		}
		return stmt.executeUpdate();
	}

	UpdateStatement(StatementQuery query, PreparedStatement stmt) throws Exception {
		super(query, stmt);
	}
}
