package com.welrelor.db.query;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

/**
 * The parameters of a prepared statement, set by index (the first is 1) or one after the other.
 */
public abstract class StatementParams implements ParamSetter
{
	private PreparedStatement statement;
	private int next = 1;

	protected StatementParams(PreparedStatement statement)
	{
		this.statement = statement;
	}

	protected PreparedStatement getStatement()
	{
		return statement;
	}

	public void setString(int idx, String v) throws Exception
	{
		statement.setString(idx, v);
	}

	public void setInt(int idx, int v) throws Exception
	{
		statement.setInt(idx, v);
	}

	public void setLong(int idx, long v) throws Exception
	{
		statement.setLong(idx, v);
	}

	public void setBoolean(int idx, boolean v) throws Exception
	{
		statement.setBoolean(idx, v);
	}

	/**
	 * Sets a time given in milliseconds.
	 */
	public void setLongAt(int idx, long v) throws Exception
	{
		statement.setTimestamp(idx, new Timestamp(v));
	}

	public void setDate(int idx, Date v) throws Exception
	{
		if (v == null)
			statement.setNull(idx, Types.TIMESTAMP);
		else
			setLongAt(idx, v.getTime());
	}

	public void setBytes(int idx, byte[] v) throws Exception
	{
		statement.setBytes(idx, v);
	}

	public void setString(String v) throws Exception
	{
		setString(next++, v);
	}

	public void setInt(int v) throws Exception
	{
		setInt(next++, v);
	}

	public void setLong(long v) throws Exception
	{
		setLong(next++, v);
	}

	public void setBoolean(boolean v) throws Exception
	{
		setBoolean(next++, v);
	}

	public void setLongNext(long v) throws Exception
	{
		setLongAt(next++, v);
	}

	public void setDate(Date v) throws Exception
	{
		setDate(next++, v);
	}

	public void setBytes(byte[] v) throws Exception
	{
		setBytes(next++, v);
	}

	/**
	 * Clears the parameters; the next one set without an index is the first again.
	 */
	public void clear() throws Exception
	{
		statement.clearParameters();
		next = 1;
	}
}
