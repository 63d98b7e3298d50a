/*
 * Setting that carries a date and an int level, with constants naming less (-1), equal (0) and
 * greater (1).
 */
package com.welrelor.mail.match.model;

import java.util.Date;

public class DateSetting extends Setting {
	private Date date;

	private int level;

	public static final int COMPARE_LESS = -1;

	public static final int COMPARE_GREATER = 1;

	public static final int COMPARE_EQUAL = 0;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
