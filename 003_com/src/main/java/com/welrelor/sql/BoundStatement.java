/*
 * Wraps one JDBC PreparedStatement and binds parameters to it in two ways: at explicit 1-based
 * positions through the set methods, or through the add methods, which use a running position that
 * starts at 1 and grows by one per call. Subclasses reach the statement and its owning
 * BaseStatement through getStatement and getOwner. close3 does nothing here, so each subclass
 * decides what closing means.
 */
package com.welrelor.sql;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

abstract class BoundStatement implements ParamBinder {
	private PreparedStatement statement;
	BaseStatement owner;

	/**
	 * Next parameter position used by the add methods. It is never reset, so binding again for
	 * another execution needs the set methods or a new handle. Example: addString then addInt bind
	 * positions 1 and 2.
	 */
	private int paramIndex = 1;

	BoundStatement(BaseStatement owner, PreparedStatement statement) throws Exception {
		this.statement = statement;
		this.owner = owner;
	}

	protected BaseStatement getOwner() {
		return owner;
	}

	protected PreparedStatement getStatement() {
		return statement;
	}

	public void setString(int pos, String val) throws Exception {
		statement.setString(pos, val);
	}

	public void setInt(int pos, int val) throws Exception {
		statement.setInt(pos, val);
	}

	public void setLong(int pos, long val) throws Exception {
		statement.setLong(pos, val);
	}

	public void setBoolean(int pos, boolean val) throws Exception {
		statement.setBoolean(pos, val);
	}

	/**
	 * Wraps epoch milliseconds in a java.sql.Timestamp, so date values are always sent with their
	 * time of day.
	 */
	public void setTimestamp(int pos, long millis) throws Exception {
		Timestamp ts = new Timestamp(millis);
		statement.setTimestamp(pos, ts);
	}

	/**
	 * d must not be null, because getTime is called on it directly.
	 */
	public void setDate(int pos, Date d) throws Exception {
		setTimestamp(pos, d.getTime());
	}

	public void setBytes(int pos, byte[] buf) throws Exception {
		statement.setBytes(pos, buf);
	}

	/**
	 * The position is incremented before the set call runs, so it advances even if binding throws.
	 */
	public void addString(String val) throws Exception {
		setString(paramIndex++, val);
	}

	public void addInt(int val) throws Exception {
		setInt(paramIndex++, val);
	}

	public void addLong(long val) throws Exception {
		setLong(paramIndex++, val);
	}

	public void addBoolean(boolean val) throws Exception {
		setBoolean(paramIndex++, val);
	}

	public void addTimestamp(long millis) throws Exception {
		setTimestamp(paramIndex++, millis);
	}

	public void addDate(Date d) throws Exception {
		setDate(paramIndex++, d);
	}

	public void addBytes(byte[] buf) throws Exception {
		setBytes(paramIndex++, buf);
	}

	public void close3() throws Exception {
	}
}
