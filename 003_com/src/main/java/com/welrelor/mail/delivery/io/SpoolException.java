/*
 * A MessagingException that carries only a text message.
 */
package com.welrelor.mail.delivery.io;

import javax.mail.MessagingException;

public class SpoolException extends MessagingException {

	public SpoolException( String message ) {
		super(message);
	}

}
