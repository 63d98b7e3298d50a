/*
 * Mail message built by copying fields from another message, including its attachments.
 */
package com.welrelor.freedom.model;

public class MessageCopy extends MailMessage
{

	public MessageCopy(MailMessage i)
	{
		senderAddress = i.senderAddress;
		bccAddresses = i.bccAddresses;
		subject = i.subject;
		encoding = i.encoding;
		date = i.date;
		draft = i.draft;
		setAttachments(i.getAttachments());
		// The node id is taken from the source's `getContent()`.
		setNodeId(i.getContent());
	}

	public MessageCopy()
	{
	}
}
