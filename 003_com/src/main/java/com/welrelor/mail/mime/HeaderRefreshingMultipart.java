/*
 * Exposes the multipart's protected header update publicly and holds one static int shared with
 * other classes.
 */
package com.welrelor.mail.mime;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class HeaderRefreshingMultipart extends MimeMultipart {

	/**
	 * Other classes read this at the start of their methods and sometimes increment it. When it is
	 * nonzero, some of their loops stop after one pass.
	 */
	public static int toggle = 0;
	
	
	public void refreshHeaders() throws MessagingException {
		super.updateHeaders();
	}
}
