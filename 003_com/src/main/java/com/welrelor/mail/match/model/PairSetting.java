/*
 * Setting holding two strings, first and second, each set and read on its own.
 */
package com.welrelor.mail.match.model;

public class PairSetting extends Setting {
	private String first;
	private String second;

	public String getFirst() {
		return first;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public String getSecond() {
		return second;
	}

	public void setSecond(String second) {
		this.second = second;
	}
}
