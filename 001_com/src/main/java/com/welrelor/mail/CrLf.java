package com.welrelor.mail;

/**
 * Line ends of the mail protocols.
 */
public class CrLf {

	/** the line end of SMTP and POP3 */
	public static final byte[] CRLF = { 13, 10 };

	/** the line that ends a multi-line reply or the DATA of a message */
	public static final byte[] MESSAGE_END = { '.', 13, 10 };
}
