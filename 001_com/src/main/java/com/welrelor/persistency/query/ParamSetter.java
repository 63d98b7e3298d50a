package com.welrelor.persistency.query;

import java.util.Date;

/**
 * The methods that are common to all kinds of statements (read and update) are collected here.
 */

public interface ParamSetter {
	void flush() throws Exception;

	/**
	 * Indexes are 1-based, as in JDBC.
	 */
	void setBytes(int index, byte[] value) throws Exception;

	/**
	 * date must not be null.
	 */
	void setDate(int index, Date date) throws Exception;

	void setTimestamp(int index, long date) throws Exception;

	void setBoolean(int index, boolean value) throws Exception;

	void setLong(int index, long value) throws Exception;

	void setInt(int index, int value) throws Exception;

	void setString(int index, String value) throws Exception;

	/** The same setters under the name that the list loaders call. */
	default void setParameter(int index, long value) throws Exception {
		setLong(index, value);
	}

	default void setParameter(int index, int value) throws Exception {
		setInt(index, value);
	}
}
