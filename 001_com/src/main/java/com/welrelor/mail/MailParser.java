package com.welrelor.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;

/**
 * Splits a MIME message into its text body and its other parts (attachments, inline resources).
 */
public class MailParser {

	/** when a text part names a charset that Java lacks: true keeps its bytes as ISO-8859-1 */
	public static boolean leaveRawBytesIfUnknownEncoding = false;
	/** the charset of text parts that name none */
	public static String inputCharset = "ISO-8859-1";

	/**
	 * Appends the text of the first plain text parts (not attachments) to body and puts every other
	 * leaf part in parts, with its MIME type in types.
	 */
	public static void collectParts(Part p, StringBuffer body, Vector parts, Vector types)
			throws MessagingException, IOException {
		walk(p, body, parts, types, null);
	}

	/**
	 * As collectParts; the parts that carry a Content-ID (inline images of an HTML body) are also
	 * put in inlineResources.
	 */
	public static void parseMessage(Part m, StringBuffer body, Vector parts, Vector inlineResources)
			throws MessagingException, IOException {
		walk(m, body, parts, null, inlineResources);
	}

	private static void walk(Part p, StringBuffer body, Vector parts, Vector types, Vector inline)
			throws MessagingException, IOException {
		ContentType type = getContentType(p);
		if (type.match("multipart/*")) {
			Object content = p.getContent();
			if (content instanceof Multipart) {
				Multipart mp = (Multipart) content;
				boolean alternative = type.match("multipart/alternative");
				for (int i = 0; i < mp.getCount(); i++) {
					Part child = mp.getBodyPart(i);
					// of the alternatives, the plain text goes to the body and the others are kept
					if (alternative && body.length() > 0 && getContentType(child).match("text/plain"))
						continue;
					walk(child, body, parts, types, inline);
				}
				return;
			}
		}
		String disposition = p.getDisposition();
		boolean attached = Part.ATTACHMENT.equalsIgnoreCase(disposition) || getPartName(p) != null;
		if (type.match("text/plain") && !attached && body.length() == 0) {
			body.append(getText(p, type));
			return;
		}
		parts.add(p);
		if (types != null)
			types.add(type.getBaseType().toLowerCase());
		if (inline != null && p instanceof MimePart && ((MimePart) p).getContentID() != null)
			inline.add(p);
	}

	private static String getText(Part p, ContentType type) throws MessagingException, IOException {
		String charset = type.getParameter("charset");
		if (charset == null)
			charset = inputCharset;
		InputStream in = p.getInputStream();
		try {
			byte[] data = in.readAllBytes();
			try {
				return new String(data, MimeUtility.javaCharset(charset));
			} catch (UnsupportedEncodingException e) {
				if (!leaveRawBytesIfUnknownEncoding)
					throw e;
				return new String(data, "ISO-8859-1");
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The decoded file name of a part, or null when it has none.
	 */
	public static String getPartName(Part p) throws MessagingException {
		String name = p.getFileName();
		if (name == null)
			return null;
		try {
			return MimeUtility.decodeText(name);
		} catch (UnsupportedEncodingException e) {
			return name;
		}
	}

	/**
	 * The content type of a part; text/plain when the header is missing or broken.
	 */
	public static ContentType getContentType(Part p) throws MessagingException {
		String type = p.getContentType();
		try {
			if (type != null)
				return new ContentType(type);
		} catch (ParseException e) {
		}
		return new ContentType("text", "plain", null);
	}

	/**
	 * The charset of an HTML part: the charset parameter of its type, else the one its META tag
	 * names, else null.
	 */
	public static String getHtmlText(Part p) throws MessagingException, IOException {
		String charset = getContentType(p).getParameter("charset");
		if (charset != null)
			return charset;
		InputStream in = p.getInputStream();
		String html;
		try {
			html = new String(in.readAllBytes(), "ISO-8859-1");
		} finally {
			in.close();
		}
		String lower = html.toLowerCase();
		int meta = lower.indexOf("<meta");
		while (meta != -1) {
			int end = lower.indexOf('>', meta);
			if (end == -1)
				break;
			int at = lower.indexOf("charset=", meta);
			if (at != -1 && at < end) {
				int from = at + "charset=".length();
				int to = from;
				while (to < end && " \"';/>".indexOf(lower.charAt(to)) == -1)
					to++;
				if (to > from)
					return html.substring(from, to);
			}
			meta = lower.indexOf("<meta", end);
		}
		return null;
	}

	/**
	 * The addresses as one comma separated text, each as its unicode form.
	 */
	public static String joinAddresses(Address[] a) {
		if (a == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < a.length; i++) {
			if (i > 0)
				sb.append(", ");
			if (a[i] instanceof InternetAddress)
				sb.append(((InternetAddress) a[i]).toUnicodeString());
			else
				sb.append(a[i].toString());
		}
		return sb.toString();
	}
}
