package com.welrelor.model;

/**
 * Entity holding one text string through a plain getter and setter.
 */
public class Textual extends Entity {
	private String text;

	public String getText() {
		return this.text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
