/*
 * Exposes the inherited updateHeaders through a public method, which TempFileBody calls before
 * writing.
 */
package com.welrelor.mail.mime;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class RefreshableBodyPart extends HeaderRefreshingBodyPart {

	public void refreshHeaders() throws MessagingException {
		updateHeaders();
	}

}
