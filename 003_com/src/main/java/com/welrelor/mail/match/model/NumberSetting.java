/*
 * Setting carrying a long value and an int kind, with constants naming descending (-1) and
 * ascending (1) sort order.
 */
package com.welrelor.mail.match.model;

public class NumberSetting extends Setting {
	private long value;
	private int kind;

	public static final int SORT_DESCENDING = -1;
	public static final int SORT_ASCENDING = 1;

	public long getValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}

	public int getKind() {
		return kind;
	}

	public void setKind(int kind) {
		this.kind = kind;
	}
}
