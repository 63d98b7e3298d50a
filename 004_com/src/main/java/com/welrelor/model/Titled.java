package com.welrelor.model;

/**
 * Entity holding a title and a summary string, each stored and returned unchanged by its getter
 * and setter.
 */
public class Titled extends Entity {
	private String title;
	private String summary;
	
	public String getTitle() {
		return this.title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getSummary() {
		return this.summary;
	}
	
	public void setSummary(String summary) {
		this.summary = summary;
	}
	
}
