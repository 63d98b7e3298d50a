/*
 * Makes the protected MIME header update of a body part callable from other classes.
 */
package com.welrelor.mail.mime;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

/**
 * Callers use refreshHeaders before writing the part out, so the Content-Type and encoding headers
 * match the current content.
 */
public class HeaderRefreshingBodyPart extends MimeBodyPart {

	
	public void refreshHeaders() throws MessagingException {
		super.updateHeaders();
	}	
}
