/*
 * Serializable holder for mail search criteria, filled by one constructor. Its public fields stay
 * writable afterwards. It has four string criteria (sender, to/cc/bcc together, subject, body) and
 * two date criteria.
 */
package com.welrelor.freedom.common;

import java.io.Serializable;

/**
 * Holds the criteria a mail search matches against.
 */
public class MailSearchParameters implements Serializable {
	public StringSearchParameter from;
	public StringSearchParameter toCcBcc;
	public StringSearchParameter subject;
	public StringSearchParameter body;
	public DateSearchParameter date1;
	public DateSearchParameter date2;
	/**
	 * Stores each argument as given; no argument is checked or copied.
	 */
	public MailSearchParameters(StringSearchParameter from,
			StringSearchParameter toCcBcc, StringSearchParameter subject,
			StringSearchParameter body, DateSearchParameter date1,
			DateSearchParameter date2) {
		super();
		this.from = from;
		this.toCcBcc = toCcBcc;
		this.subject = subject;
		this.body = body;
		this.date1 = date1;
		this.date2 = date2;
	}
}
