/*
 * A MessagingException that carries only a message text.
 */
package com.welrelor.mail.encoding;

import javax.mail.MessagingException;

public class EncodingException extends MessagingException {
	public EncodingException(String msg) {
		super(msg);
	}
}
