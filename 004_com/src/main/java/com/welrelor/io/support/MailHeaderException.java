/*
 * A MessagingException subtype that carries only a text message.
 */
package com.welrelor.io.support;

import javax.mail.MessagingException;

public class MailHeaderException extends MessagingException {
	public MailHeaderException(String message){
		super(message);
	}
}
