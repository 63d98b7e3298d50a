/*
 * Setting that holds one string of text, null until set.
 */
package com.welrelor.mail.match.model;

public class TextSetting extends Setting {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
