/*
 * Holds one PreparedStatement and the BaseQuery it came from, and forwards each typed parameter
 * setter straight to JDBC; subclasses may override setters to capture values instead.
 */
package com.welrelor.persistency.query;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Date;

abstract class BaseStatement implements ParamSetter {
	/**
	 * Subclasses cast it to the owning query type and read its statement text for error messages.
	 */
	BaseQuery query;
	private PreparedStatement statement;

	public void flush() throws Exception {
	}

	public void setBytes(int index, byte[] value) throws Exception {
		statement.setBytes(index, value);
	}

	/**
	 * Goes through setTimestamp, so overriding that also captures dates; the date must not be
	 * null.
	 */
	public void setDate(int index, Date date) throws Exception {
		setTimestamp(index, date.getTime());
	}

	public void setTimestamp(int index, long date) throws Exception {
		statement.setTimestamp(index, new Timestamp(date));
	}

	public void setBoolean(int index, boolean value) throws Exception {
		statement.setBoolean(index, value);
	}

	public void setLong(int index, long value) throws Exception {
		statement.setLong(index, value);
	}

	public void setInt(int index, int value) throws Exception {
		statement.setInt(index, value);
	}

	public void setString(int index, String value) throws Exception {
		statement.setString(index, value);
	}

	protected PreparedStatement getStatement() {
		return statement;
	}

	protected BaseQuery getQuery() {
		return query;
	}

	BaseStatement(BaseQuery bq, PreparedStatement stmt) throws Exception {
		this.statement = stmt;
		this.query = bq;
	}
}
