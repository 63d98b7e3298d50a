/*
 * Incoming mail datum. Its copy constructor copies from, to, object, message, date, read,
 * attachments and id from any MailDatum.
 */
package com.welrelor.freedom.common;

public class MailInDatum extends MailDatum {
	public MailInDatum() {
		super();
	}
	public MailInDatum(MailDatum datum) {
		this.from = datum.from;
		this.to = datum.to;
		this.object = datum.object;
		this.message = datum.message;
		this.date = datum.date;
		this.read = datum.read;
		this.setAttachments(datum.getAttachments());
		this.setId(datum.getId());
	}
	
}
