/*
 * Writes a run of parameters through any ParamBinder's positional set methods while keeping its
 * own counter. This lets a group of values start at a chosen position, independent of the binder's
 * internal add counter.
 */
package com.welrelor.sql;

import java.util.Date;

/**
 * <p>
 * Helper intended to separate binding of a set of parameters.
 * </p>
 */
public class ParamWriter implements ParamAdder {
	private ParamBinder binder;
	/**
	 * Next position to write, 1 by default. Example: new ParamWriter(b, 3) followed by addInt and
	 * addString binds positions 3 and 4 on b.
	 */
	private int index;

	public ParamWriter(ParamBinder binder, int index) {
		this.binder = binder;
		this.index = index;
	}

	public ParamWriter(ParamBinder binder) {
		this(binder, 1);
	}

	public void addString(String val) throws Exception {
		binder.setString(index++, val);
	}

	public void addInt(int val) throws Exception {
		binder.setInt(index++, val);
	}

	public void addLong(long val) throws Exception {
		binder.setLong(index++, val);
	}

	public void addBoolean(boolean val) throws Exception {
		binder.setBoolean(index++, val);
	}

	public void addTimestamp(long val) throws Exception {
		binder.setTimestamp(index++, val);
	}

	public void addDate(Date val) throws Exception {
		binder.setDate(index++, val);
	}

	public void addBytes(byte[] val) throws Exception {
		binder.setBytes(index++, val);
	}
}
