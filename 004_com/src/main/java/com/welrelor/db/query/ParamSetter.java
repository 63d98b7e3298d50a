/*
 * Binds statement parameters either at an explicit 1-based index or at an implicit next position,
 * and clear resets the setter. The default methods are aliases that forward to these two sets of
 * setters, so an implementer supplies only the abstract methods.
 */
package com.welrelor.db.query;

import com.welrelor.freedom.common.UserKey;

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
	/**
	 * A separate long setter from setLong; setTimestamp forwards here, not to setLong.
	 */
	void setLongAt(int idx, long v) throws Exception;
	void setDate(int idx, Date v) throws Exception;
	void setBytes(int idx, byte[] v) throws Exception;
	
	/**
	 * These index-free forms bind at a position the implementer keeps.
	 */
	void setString(String v) throws Exception;
	void setInt(int v) throws Exception;
	void setLong(long v) throws Exception;
	void setBoolean(boolean v) throws Exception;
	void setLongNext(long v) throws Exception;
	void setDate(Date v) throws Exception;
	void setBytes(byte[] v) throws Exception;
	 
	void clear() throws Exception;

	// the same setters under the names that some callers use

	default void setTimestamp(int idx, long time) throws Exception
	{
		setLongAt(idx, time);
	}

	default void bind(int idx, String v) throws Exception
	{
		setString(idx, v);
	}

	default void bind(int idx, long v) throws Exception
	{
		setLong(idx, v);
	}

	/**
	 * Same as bind(int, long): both forward to setLong at the given index.
	 */
	default void bindLong(int idx, long v) throws Exception
	{
		setLong(idx, v);
	}

	default void bind(long v) throws Exception
	{
		setLong(v);
	}

	default void bind(boolean v) throws Exception
	{
		setBoolean(v);
	}

	default void addInt(int v) throws Exception
	{
		setInt(v);
	}

	default void addLong(long v) throws Exception
	{
		setLong(v);
	}

	default void appendLong(long v) throws Exception
	{
		setLong(v);
	}

	/**
	 * Binds the user's id.
	 */
	default void bind(UserKey user) throws Exception
	{
		// Binds only userID at the next position; a null user throws NullPointerException.
		setLong(user.userID);
	}
}
