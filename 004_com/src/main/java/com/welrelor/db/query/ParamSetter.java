package com.welrelor.db.query;

import java.util.Date;

/**
 * Sets parameters by index. The first index is 1, not 0.
 */
 
public interface ParamSetter
{
	void setString(int idx, String v) throws Exception;
	void setInt(int idx, int v) throws Exception;
	void setLong(int idx, long v) throws Exception;
	void setBoolean(int idx, boolean v) throws Exception;
	void setLongAt(int idx, long v) throws Exception;
	void setDate(int idx, Date v) throws Exception;
	void setBytes(int idx, byte[] v) throws Exception;
	
	void setString(String v) throws Exception;
	void setInt(int v) throws Exception;
	void setLong(long v) throws Exception;
	void setBoolean(boolean v) throws Exception;
	void setLongNext(long v) throws Exception;
	void setDate(Date v) throws Exception;
	void setBytes(byte[] v) throws Exception;
	 
	void clear() throws Exception;
}
