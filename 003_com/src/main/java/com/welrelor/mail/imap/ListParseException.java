/*
 * Checked exception with only a message, thrown by ParenList's string constructor when it cannot
 * parse its input.
 */
package com.welrelor.mail.imap;

public class ListParseException extends Exception
{
	public ListParseException(final String s) {
		super(s);
	}
}
