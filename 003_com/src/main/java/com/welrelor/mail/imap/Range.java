/*
 * Tests whether a number lies in a set. MapRule passes int sequence numbers and long UIDs.
 */
package com.welrelor.mail.imap;

public interface Range {
	public boolean matches(long value);

	public boolean matches(int value);
}
