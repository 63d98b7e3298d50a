/*
 * Entity holding a date and an integer size through plain getters and setters, plus constants
 * LESS, GREATER and EQUAL naming comparison outcomes.
 */
package com.welrelor.model;

import java.util.Date;

public class Dated extends Entity {
	private Date date;
	
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public static final int LESS = -1, GREATER = 1, EQUAL = 0;

	private int size;
}
