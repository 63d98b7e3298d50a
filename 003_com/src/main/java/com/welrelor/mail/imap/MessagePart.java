/*
 * One readable part of a message: its size, content type and content as a string, plus close.
 */
package com.welrelor.mail.imap;

public interface MessagePart {
	public abstract int getSize()
			throws Exception;
	public abstract String getContentType()
			throws Exception;
	public abstract String getContent()
			throws Exception;
	public abstract void close()
			throws Exception;
}
