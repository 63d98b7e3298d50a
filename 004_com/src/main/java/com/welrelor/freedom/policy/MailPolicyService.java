package com.welrelor.freedom.policy;

import com.welrelor.freedom.plugin.FreedomMailPlugin;
import com.welrelor.io.support.MailAddress;
import com.welrelor.io.support.MessageHeader;
import com.welrelor.mail.delivery.io.Envelope;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The mail server as the mail processing code of this package set sees it: it names the
 * messages that are handed on and takes them into the processing queue of the running
 * SMTP/POP3 server (com.welrelor.freedom.plugin.FreedomMailPlugin), whose envelope
 * carries the header's sender and recipients.
 */
public class MailPolicyService {

	private static final MailPolicyService instance = new MailPolicyService();

	public static MailPolicyService getInstance() {
		return instance;
	}

	/** A new message id of the mail server. */
	public String getId() {
		return FreedomMailPlugin.getInstance().getId();
	}

	/** The header that marks a message sent by an authorized local user. */
	public String getSentByAuthorizedMeHeader() {
		return FreedomMailPlugin.getInstance().getSentByAuthorizedMeHeader();
	}

	/** Puts the message, named by the header's subject (its id), into the processing queue. */
	public void addMailToProcessingQueue(MessageHeader header, InputStream stream) throws Exception {
		ArrayList recipients = new ArrayList();
		for (Iterator it = header.getRecipients().iterator(); it.hasNext();) {
			recipients.add(toDeliveryAddress((MailAddress) it.next()));
		}
		Envelope envelope = new Envelope(header.getSubject(), toDeliveryAddress(header.getSender()), recipients);
		FreedomMailPlugin.getInstance().addMailToProcessingQueue(envelope, stream);
	}

	private static com.welrelor.mail.delivery.io.MailAddress toDeliveryAddress(MailAddress address)
			throws Exception {
		if (address == null) {
			return null;
		}
		return new com.welrelor.mail.delivery.io.MailAddress(address.getLocalPart(), address.getDomain());
	}
}
