/*
 * Contract shared by the query and update handles for binding values to a prepared statement. The
 * set methods take an explicit 1-based position, and the add methods use the handle's own running
 * position.
 */
package com.welrelor.sql;

import java.util.Date;

/**
 * <p>
 * Common parameter binding methods of prepared statement handles.
 * </p>
 */
public interface ParamBinder {
	// Binding methods.
	void setString(int idx, String val) throws Exception;

	void setInt(int idx, int val) throws Exception;

	void setLong(int idx, long val) throws Exception;

	void setBoolean(int idx, boolean val) throws Exception;

	void setTimestamp(int idx, long val) throws Exception;

	void setDate(int idx, Date val) throws Exception;

	void setBytes(int idx, byte[] val) throws Exception;

	// Binding methods using internal counter.
	void addString(String val) throws Exception;

	void addInt(int val) throws Exception;

	void addLong(long val) throws Exception;

	void addBoolean(boolean val) throws Exception;

	void addTimestamp(long val) throws Exception;

	void addDate(Date val) throws Exception;

	void addBytes(byte[] val) throws Exception;

	/**
	 * What close3 does depends on the implementation: BoundStatement does nothing, CursorQuery
	 * closes its current cursor, and ResultStatement closes the prepared statement.
	 */
	void close3() throws Exception;
}
