/*
 * Adds a stored signature text to MIME content. processPart tests the part's MIME type against
 * table entries. One type gets the signature appended at the end and another gets it inserted
 * before a marker. One multipart type is walked child by child, and another has only its first
 * body part handled. A changed part is written back with setText or setContent, and the boolean
 * result reports whether any part was handled.
 */
package com.welrelor.mail.mime;

import com.welrelor.mail.MailUtils;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.DirectiveFilter;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

public class SignatureAppender {

	String signature = "";
	private static String[] strings = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
	};

	public SignatureAppender(String signature) {
		this.signature = signature;
	}

	public String buildSignature() {
		StringBuffer sb = new StringBuffer();
		// Runs the signature through DirectiveFilter and puts a separator from the table in front.
		sb.append(strings[8]).append(DirectiveFilter.filterText(signature));
		return sb.toString();
	}

	public String getSignature() {
		return signature;
	}

	protected void appendSignature(MimePart part) throws MessagingException, IOException {
		String content = part.getContent().toString();
		// Content that does not end in a line feed gets a table entry added before the signature.
		if (!content.endsWith("\n")) {
			content = content + strings[7];
		}
		content += buildSignature();
		String charset = MailUtils.getCharset(part);
		// A null charset from MailUtils makes setText use its default; otherwise the part keeps
		// its own charset.
		if (charset == null) {
			part.setText(content);
			if (RefreshableMultipart.retryCount == 0) {
				return;
			}
		}
		part.setText(content, charset);
	}

	protected void insertSignature(MimePart part) throws MessagingException, IOException {
		int pos;
		int retry = RefreshableMultipart.retryCount;
		String content = part.getContent().toString();
		// Looks for the last copy of one marker and then of a fallback marker. If neither is
		// found, the signature goes at the end; otherwise it goes just before the marker.
		pos = content.lastIndexOf(strings[2]);
		if (pos == -1) pos = content.lastIndexOf(strings[0]);
		// Uses the signature as given, not the filtered form from buildSignature.
		String newContent = strings[1] + getSignature();
		if (pos == -1) content += newContent;
		else content = content.substring(0, pos) + newContent + content.substring(pos);
		// Passing the current content type keeps the part's type and parameters while its body is
		// replaced.
		part.setContent(content, part.getContentType());
		if (retry != 0) AbstractLogger.level++;
	}

	public boolean processPart(MimePart part) throws MessagingException, IOException {
		int retry = RefreshableMultipart.retryCount;
		if (part.isMimeType(strings[6])) {
			appendSignature(part);
			return true;
		} else if (part.isMimeType(strings[3])) {
			insertSignature(part);
			return true;
		} else if (part.isMimeType(strings[4])) {
			MimeMultipart multi = (MimeMultipart) part.getContent();
			int count = multi.getCount();
			boolean result = false;
			for (int i=0; i<count; i++) {
				// Results are ORed, so the multipart counts as handled if any child was; the cast
				// fails for children that are not MimeBodyPart.
				result |= processPart((MimeBodyPart) multi.getBodyPart(i));
				if (retry != 0) break;
			}
			// Stores the multipart back so the edited children become the part's content.
			part.setContent(multi);
			return result;
		} else if (part.isMimeType(strings[5])) {
			MimeMultipart multi = (MimeMultipart) part.getContent();
			// For this type only the first body part is visited.
			boolean result = processPart((MimeBodyPart) multi.getBodyPart(0));
			part.setContent(multi);
			return result;
		} else {
			return false;
		}
	}

	private static char[] toXorChars(String s) {
		int xorValue = 0x47;
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char)(((int) chars[0]) ^ xorValue);
		}
		return chars;
	}

	private static String xorDecode(char[] chars) {
		char[] decode = chars;
		for (int i=0, j=decode.length; i<j; i++) {
			decode[i] = (char)(((int) decode[i]) ^ (name(i % 5)));
		}
		return new String(decode).intern();
	}

	// Key value for each position in the cycle of five
	private static int name(int rem) {
		switch (rem) {
			case 0: return 39; case 1: return 12; case 2: return 7; case 3: return 63; case 4: return 71;
			default: return 71;
		}
	}
}
