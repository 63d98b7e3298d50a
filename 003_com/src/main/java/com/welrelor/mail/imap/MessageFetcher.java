/*
 * A single callback that builds a MessageContext for one message of a folder.
 */
package com.welrelor.mail.imap;

import com.welrelor.mail.format.MessageContext;

public interface MessageFetcher
{
	MessageContext fetchPart(Mailbox folder, final MessageInfo messageInfo) throws Exception;
}
