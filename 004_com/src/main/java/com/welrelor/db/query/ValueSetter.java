/*
 * Index-free setters that bind each value at the implementer's next position; PositionalBinder
 * tracks that position over a ParamSetter.
 */
package com.welrelor.db.query;

import java.util.Date;

public interface ValueSetter
{
	void setString(String v) throws Exception;
	void setInt(int v) throws Exception;
	void setLong(long v) throws Exception;
	void setBoolean(boolean v) throws Exception;
	void setLongNext(long v) throws Exception;
	void setDate(Date v) throws Exception;
	void setBytes(byte[] v) throws Exception;
}
