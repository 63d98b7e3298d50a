package com.welrelor.sql;

import java.util.Date;

/**
 * Interface defining parameter binding methods.
 */
public interface ParamAdder {
	// Binding methods using internal counter.
	void addString(String val) throws Exception;

	void addInt(int val) throws Exception;

	void addLong(long val) throws Exception;

	void addBoolean(boolean val) throws Exception;

	void addTimestamp(long val) throws Exception;

	void addDate(Date val) throws Exception;

	void addBytes(byte[] val) throws Exception;
}
