package com.welrelor.mail.delivery;

import com.welrelor.mail.delivery.io.Envelope;
import com.welrelor.mail.delivery.io.MailAddress;
import com.welrelor.mail.delivery.io.SpoolMessage;
import com.welrelor.util.AbstractLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

class MessageDelivery {

	private SpoolMessage parsedMessage;
	private Envelope envelope;
	private MailServer session;
	private boolean skipFilter;
	private static String[] strings = new String[] {
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")) };

	MessageDelivery(TempFileSource evt) throws Exception {

		final boolean LOG_DELIVERY = MailServer.breakLoops;

		File messageFile = evt.getFile();

		MailServer server = session = MailServer.getInstance();
		FileCache msgStore = server.messageStore;

		try {

			// parse the message file
			parsedMessage = msgStore.readEntry(messageFile);
			envelope = parsedMessage.getInfo();

			skipFilter = envelope.isPreAuthorized();

			AbstractLogger.getInstance().logMessageAt(152,
					strings[9] + envelope.getMessageId());

			// get list of recipients

			Collection<MailAddress> recipients = envelope.getRecipients();

			// unless filtering is skipped, check the recipients against the filter lists

			String rejectMessage;

			if (!skipFilter && envelope.getSender() != null) {

				rejectMessage = server.host.filterAddresses(false, recipients, envelope.getSender().getAddress());

				// if the message was rejected, then create a reject message.

				if (rejectMessage != null) {

					rejectMessage = strings[2] + rejectMessage;

					saveCopy(rejectMessage);

					// copy the rejected message file aside and log where it went.

					File rejectFile = server.messageStore.copyIntoDir(messageFile, 11);

					AbstractLogger.getInstance().logMessageAt(3,
							strings[8] + parsedMessage.getInfo().getMessageId() + strings[7] +
									parsedMessage.getInfo().getRemoteAddress() + strings[6] +
									parsedMessage.getInfo().getSender() + strings[1] +
									rejectFile.getAbsolutePath() + strings[5] + rejectMessage);

					// quit processing this message.

					return;
				}

			}

			// either one copy goes to all recipients, or one copy is made for each recipient.

			ArrayList<Collection<MailAddress>> singles = new ArrayList<>();

			addCopies: {

				if ((MailServer.getInstance().pop3Server.smartHost != null) && (session.pop3Server.aliases.isEmpty())) {

					// all mail goes to the smart host and no domain has a route of its own: a single copy for all recipients.

					singles.add(recipients);

					if (!LOG_DELIVERY) {
						break addCopies;
					}

				}

				// for each recipient, add a collection of recipients that contains only the single
				// destination.  each of these collections will then be put into a separate copy.

				for (MailAddress single : recipients) {

					Collection<MailAddress> singleRecipient = new ArrayList<>(1);

					singleRecipient.add(single);

					singles.add(singleRecipient);

					if (LOG_DELIVERY) {
						break;
					}
				}
			}

			String msgId = envelope.getMessageId();

			int index = 1;

			for (Collection<MailAddress> singleRecipient : singles) {

				// save a copy of the message for these recipients into the queue.

				AbstractLogger.getInstance().logMessageAt(152,
						strings[4] + singleRecipient);

				envelope.setRecipients(singleRecipient);

				// set a unique ID number for each copy being sent

				envelope.setMessageId(msgId + '-' + index++);

				InputStream messageStream = null;

				try {

					messageStream = parsedMessage.openStream();
					msgStore.saveEntry(1, envelope, messageStream);

				} finally {

					if (messageStream != null) {

						try { messageStream.close(); } catch (IOException ignore) { }

						messageStream = null;
					}

				}

				if (LOG_DELIVERY) {

					return;

				}

			}

		} catch (Throwable ex) {

			AbstractLogger.getInstance().logErrorAt(0, ex);

			try {

				// copy the failed message file aside
				File trashFile = msgStore.copyIntoDir(messageFile, 10);

				AbstractLogger.getInstance().logMessageAt(0,
						strings[0] + trashFile.getAbsolutePath());

			} catch (Throwable ex2) {

				AbstractLogger.getInstance().logErrorAt(0, ex2);

			}

		} finally {

			MailServer.getInstance().host.releaseResources();

			// delete the original file

			if ((messageFile != null) && messageFile.exists()) {

				if (!messageFile.delete()) {
					AbstractLogger.getInstance().logMessageAt(0,
							strings[3] + messageFile.getAbsolutePath());
				}

			}

			MailServer.getInstance().pop3Server.wakeUp();

		}

	}

	private void saveCopy(String reason) {

		ReportMailer.sendReport(parsedMessage, reason, envelope.getRecipients());

	}

	private static char[] decodeChars(String value) {
		final char[] chars = value.toCharArray();
		if (chars.length < 2)
			chars[0] = (char)((int)chars[0] ^ (int)'&');
		return chars;
	}

	private static String decodeString(char[] encoded) {
		final int size = encoded.length;
		final char[] decoded = encoded;
		for (int i = 0; size > i; i++) {
			final char[] chars = decoded;
			final int index = i;
			final char ch = chars[index];
			final int key;
			switch (i % 5) {
			case 0:
				key = 72;
				break;
			case 1:
				key = 25;
				break;
			case 2:
				key = 63;
				break;
			case 3:
				key = 89;
				break;
			default:
				key = 38;
				break;
			}
			chars[index] = (char)(ch ^ key);
		}
		return new String(decoded).intern();
	}

}
