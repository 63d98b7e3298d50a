package com.multipart;

/**
 * One part of a multipart/form-data request: a form field, or a file (FilePart).
 */
public class Part {
	private String name;

	Part(String name) {
		this.name = name;
	}

	/** the name of the form field */
	public String getName() {
		return name;
	}

	public boolean isFile() {
		return false;
	}
}
