package com.welrelor.freedom.packet;

import com.welrelor.freedom.server.Connection2;

public class NamedDocumentRef implements Documented {
	private Connection2 document;
	private String text;

	public NamedDocumentRef(Connection2 document, String text) {
		this.document = document;
		this.text = text;
	}

	public Connection2 getDocument() {
		return document;
	}

	public String toString() {
		return text;
	}
}
