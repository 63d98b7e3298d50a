/*
 * Adapts a ParamSetter to ValueSetter by tracking the next index, starting at 1 unless given. Each
 * setter binds at the current index and then increments it, so setString followed by setLong binds
 * at 1 and then at 2.
 */
package com.welrelor.db.query;

import java.util.Date;

public class PositionalBinder implements ValueSetter
{
	private ParamSetter target;
	/**
	 * Never reset, so a new statement needs a new binder.
	 */
	private int index;
	
	public PositionalBinder(ParamSetter target, int index)
	{
		this.target = target;
		this.index = index;
	}
	
	public PositionalBinder(ParamSetter target)
	{
		this(target, 1);
	}
	
	public void setString(String value) throws Exception
	{
		target.setString(index++, value);
	}
	
	public void setInt(int value) throws Exception
	{
		target.setInt(index++, value);
	}
	
	public void setLong(long value) throws Exception
	{
		target.setLong(index++, value);
	}
	
	public void setBoolean(boolean value) throws Exception
	{
		target.setBoolean(index++, value);
	}
	
	public void setLongNext(long value) throws Exception
	{
		// setLongNext maps to setLongAt, not setLong.
		target.setLongAt(index++, value);
	}
	
	public void setDate(Date value) throws Exception
	{
		target.setDate(index++, value);
	}
	
	public void setBytes(byte[] value) throws Exception
	{
		target.setBytes(index++, value);
	}
}
