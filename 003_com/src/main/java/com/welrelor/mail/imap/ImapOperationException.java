/*
 * Checked exception with only a message; ImapFolder throws it when an operation is refused on a
 * closed folder.
 */
package com.welrelor.mail.imap;

public class ImapOperationException extends Exception
{
	public ImapOperationException(final String s) {
		super(s);
	}
}
