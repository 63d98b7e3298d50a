/*
 * The same public refreshHeaders wrapper for a multipart, plus a static counter that other classes
 * in this package read and change.
 */
package com.welrelor.mail.mime;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;

public class RefreshableMultipart extends HeaderRefreshingMultipart {

	public static int retryCount;

	public void refreshHeaders() throws MessagingException {
		updateHeaders();
	}

}
