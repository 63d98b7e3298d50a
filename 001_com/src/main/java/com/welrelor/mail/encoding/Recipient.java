package com.welrelor.mail.encoding;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.ParseException;

/**
 * One mailbox of a message envelope, user@domain. Two recipients are equal when their addresses
 * are, ignoring the case of the domain.
 */
public class Recipient {

	private String user;
	private String domain;

	/**
	 * Takes "user@domain", "<user@domain>" or a whole address with a name, "Name <user@domain>".
	 * An address without domain or user is refused.
	 */
	public Recipient(String address) throws ParseException {
		String a = address == null ? "" : address.trim();
		int lt = a.lastIndexOf('<');
		int gt = a.lastIndexOf('>');
		if (lt != -1 && gt > lt)
			a = a.substring(lt + 1, gt).trim();
		int at = a.lastIndexOf('@');
		if (at <= 0 || at == a.length() - 1)
			throw new ParseException("Invalid address: " + address);
		user = a.substring(0, at);
		domain = a.substring(at + 1);
	}

	public String getUser() {
		return user;
	}

	public String getDomain() {
		return domain;
	}

	public InternetAddress getAddress() {
		try {
			return new InternetAddress(toString());
		} catch (AddressException e) {
			// the parts were checked when the recipient was made; keep the address as given
			InternetAddress result = new InternetAddress();
			result.setAddress(toString());
			return result;
		}
	}

	public InternetAddress toAddress() {
		return getAddress();
	}

	public String toString() {
		return user + '@' + domain;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Recipient))
			return false;
		Recipient r = (Recipient) o;
		return user.equals(r.user) && domain.equalsIgnoreCase(r.domain);
	}

	public int hashCode() {
		return user.hashCode() ^ domain.toLowerCase().hashCode();
	}

	/**
	 * Writes a flag, then the address; a null recipient (the sender "<>") is the flag alone.
	 */
	public static void write(Recipient r, DataOutputStream out) throws IOException {
		out.writeBoolean(r != null);
		if (r != null)
			out.writeUTF(r.toString());
	}

	public static Recipient read(DataInputStream in) throws IOException, ParseException {
		if (!in.readBoolean())
			return null;
		return new Recipient(in.readUTF());
	}
}
