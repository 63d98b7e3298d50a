/*
 * Wraps one message file and parses it into a JavaMail MimeMessage only when first needed. It
 * renders the message two ways, and each rendering is computed once and kept. readLine and
 * readFully both go through parseMessage. close releases the file segment only if parsing
 * happened.
 */
package com.welrelor.folders;

import com.welrelor.mimedump.MessageDumper;
import com.welrelor.freedom.common.UserKey;

import java.io.File;
import java.io.Serializable;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

/**
 * A mail message stored in a file
 */
public class MailMessage implements MessageBody, Serializable {

	private String plainText;

	private String htmlText;

	private int size;

	private File file;

	private MimeMessage mimeMessage;

	private com.welrelor.mail.FileSegment messageSource;

	private UserKey user;

	private long messageId;

	private MailFolder folder;

	MailMessage(MailFolder folder, long messageId, File file, UserKey user) {
		this.file = file;
		// The length is read once here, so later changes to the file do not update the reported
		// size.
		this.size = (int) file.length();
		this.user = user;
		this.messageId = messageId;
		this.folder = folder;
	}


	/**
	 * Renders the message with a HeaderWriter, caching the result
	 */
	public String readLine() throws Exception {
		if (htmlText == null) {
			parseMessage();
			com.welrelor.mimedump.HeaderWriter hd = new com.welrelor.mimedump.HeaderWriter();
			htmlText = hd.dumpMessage(mimeMessage);
		}
		return htmlText;
	}


	/**
	 * Renders the message with a MessageDumper, caching the result
	 */
	public String readFully() throws Exception {
		if (plainText == null) {
			parseMessage();
			MessageDumper md = new MessageDumper();
			plainText = md.dumpMessage(mimeMessage);
		}
		return plainText;
	}


	private void parseMessage() throws Exception {
		// The guard makes parsing happen at most once, no matter which rendering is requested
		// first.
		if (mimeMessage == null) {

			messageSource = new com.welrelor.mail.FileSegment(file.getAbsolutePath());

			Properties props = new Properties();
			// Session.getInstance returns a new, unshared session built from these empty
			// properties, used only for parsing.
			Session sess = Session.getInstance(props);
			mimeMessage = new MimeMessage(sess, messageSource);
		}
	}


	/**
	 * Get the size of the message in bytes
	 */
	public int read() {
		return size;
	}


	/**
	 * Does nothing if neither rendering was requested, since the segment is created only in
	 * parseMessage.
	 */
	public void close() throws Exception {
		if(messageSource!=null)
			messageSource.release();
	}
}
