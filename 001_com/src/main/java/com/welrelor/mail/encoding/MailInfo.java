/*
 * Holds the envelope data of one message (envelope sender, From recipient, recipients, client host
 * name, IP address and date) and writes it to or reads it from a binary stream. The layout is
 * version 2, From, recipient count, each recipient, envelope sender, host name, IP address, then
 * the date in milliseconds. read must take the fields in the same order that write puts them, and
 * any other version is rejected with an IOException.
 */
package com.welrelor.mail.encoding;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.mail.internet.ParseException;

public class MailInfo {

	// Referenced classes of package com.welrelor.mail.encoding:
	// Recipient

	private Date date;
	private String ipAddress;
	private String hostname;
	private String envelopeSender;
	private Collection recipients;
	private Recipient from;
	private static final int VERSION = 2;

	public Date getDate() {
		return date;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getHostname() {
		return hostname;
	}

	public Recipient getFrom() {
		return from;
	}

	public Collection getRecipients() {
		return recipients;
	}

	public String getEnvelopeSender() {
		return envelopeSender;
	}

	public void setEnvelopeSender(String inEnvelopeSender) {
		envelopeSender = inEnvelopeSender;
	}

	public void setDate(Date inDate) {
		date = inDate;
	}

	public void setIpAddress(String inIpAddress) {
		ipAddress = inIpAddress;
	}

	public void setHostname(String inHostname) {
		hostname = inHostname;
	}

	public void setFrom(Recipient inFrom) {
		from = inFrom;
	}

	public void setRecipients(Collection inRecipients) {
		recipients = inRecipients;
	}

	public void write(DataOutputStream out) throws IOException {
		// The date is set to the current time here, so the stored date is the time of writing, not
		// any earlier setDate value.
		date = new Date();
		out.writeInt(VERSION);
		Recipient.write(from, out);
		out.writeInt(recipients.size());
		Iterator i = recipients.iterator();
		for (; i.hasNext();)
			Recipient.write((Recipient) i.next(), out);

		// writeUTF needs the envelope sender, host name and IP address to be non-null.
		out.writeUTF(envelopeSender);
		out.writeUTF(hostname);
		out.writeUTF(ipAddress);
		out.writeLong(date.getTime());
	}

	public static MailInfo read(DataInputStream in) throws IOException,
			ParseException {
		int version = in.readInt();
		if (version != 2)
			throw new IOException("Wrong mail version");
		Recipient from = Recipient.read(in);
		int count = in.readInt();
		ArrayList recipients = new ArrayList();
		for (int x = 0; x < count; x++)
			recipients.add(Recipient.read(in));

		String envelopeSender = in.readUTF();
		String hostname = in.readUTF();
		String ipAddress = in.readUTF();
		long date = in.readLong();
		MailInfo info = new MailInfo(envelopeSender, from, recipients,
				hostname, ipAddress);
		// The constructor stamps the current time, so the stored date is applied afterwards.
		info.date = new Date(date);
		return info;
	}

	public MailInfo(String inEnvelopeSender, Recipient inFrom,
			Collection inRecipients, String inHostname,
			String inIpAddress)
	{
		hostname = "localhost";
		ipAddress = "127.0.0.1";
		date = new Date();
		envelopeSender = inEnvelopeSender;
		from = inFrom;
		recipients = inRecipients;
		hostname = inHostname;
		ipAddress = inIpAddress;
	}
}
