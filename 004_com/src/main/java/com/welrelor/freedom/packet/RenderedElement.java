package com.welrelor.freedom.packet;

import com.welrelor.freedom.server.Connection2;
import com.welrelor.freedom.server.Jid;

public class RenderedElement implements Documented
{
	private Connection2 document;
	private String text;

	public RenderedElement(
		Connection2 document, XmlElement e)
	{
		this.document = document;
		Jid jid = document.getUserKey();
		text = e.toXml(jid == null ? null : jid.toString());
	}

	public Connection2 getDocument() {
		return document;
	}

	public String toString() {
		return text;
	}
}
