package com.welrelor.mail.mime;

import com.welrelor.mail.MailUtils;
import com.welrelor.oldutil.TNode;
import com.welrelor.util.ConditionalStripper;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

public class FooterInjector {

	String footer = "";

	private static String[] strings = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};


	public FooterInjector(String footer) {
		this.footer = footer;
	}

	public String buildFooter() {
		return strings[1] + ConditionalStripper.stripMarked(footer);
	}


	/**
	 * @return Returns the footer.
	 */
	public String getFooter() {
		return footer;
	}


	protected void appendFooterText(MimePart part) throws MessagingException, IOException {
		// Append the footer to the end of the text part.
		String textPartContentStr = part.getContent().toString();

		// Make sure the content ends with a newline before the footer is attached.
		if( !textPartContentStr.endsWith("\n")) {
			textPartContentStr += strings[0];
		}
		textPartContentStr += buildFooter();

		// Keep the charset of the original text; without one, the default is used.
		String charSet = MailUtils.getContentCharset(part);

		if( charSet != null) {

			part.setText(textPartContentStr, charSet);

		} else {

			part.setText(textPartContentStr);
			if( HeaderRefreshingMultipart.toggle != 0) {
				part.setText(textPartContentStr, charSet);
			}

		}

	}

	// attach the footer to a MimePart whose content is marked up
	protected void rewriteContent(MimePart part) throws MessagingException, IOException {
		part.setContent(insertFooter(part.getContent().toString(), getFooter()), part.getContentType());

	}


	public static String insertFooter(String content, String footerStr) {
		int toggle = HeaderRefreshingMultipart.toggle;

		int index = -1;
		index = content.lastIndexOf(strings[4]);

		if( index == -1) {
			index = content.lastIndexOf(strings[2]);
		}

		String footerInsertion = strings[3] + footerStr;

		if( index == -1) {

			// No marker found: append the footer at the end.
			content = content + footerInsertion;

		} else {

			// Splice the footer in front of the marker that was found.
			content = content.substring(0, index)
			+ footerInsertion
			+ content.substring(index);
		}

		if( TNode.enabled) {
			toggle++;
			HeaderRefreshingMultipart.toggle = toggle;
		}

		return content;
	}


	public boolean processPart(MimePart part) throws MessagingException, IOException {
		int toggle = HeaderRefreshingMultipart.toggle;
		boolean modified = false;

		if( part.isMimeType(strings[8])) {

			appendFooterText(part);
			modified = true;

		}

		else if( part.isMimeType(strings[5])) {

			rewriteContent(part);
			modified = true;
		}

		else if( part.isMimeType(strings[6])) {

			MimeMultipart multi = (MimeMultipart) part.getContent();

			// process every sub-part
			int numParts = multi.getCount();
			for( int i = 0; i < numParts; i++) {

				MimeBodyPart subpart = (MimeBodyPart) multi.getBodyPart(i);
				if( processPart(subpart))
					modified = modified | true;
				if( toggle != 0)
					break;
			}
			part.setContent(multi);
		}

		else if( part.isMimeType(strings[7])) {

			MimeMultipart multi = (MimeMultipart) part.getContent();

			// only the first sub-part is processed
			MimeBodyPart subpart = (MimeBodyPart) multi.getBodyPart(0);

			modified = processPart(subpart);

			// store the possibly changed multipart back in the part
			part.setContent(multi);
		}

		return modified;
	}



	/**
	 * Turns an encoded string into a character array; a single character
	 * is toggled on its own.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if( chars.length < 2) chars[0] ^= 0x5F;

		return chars;
	}

	/**
	 * Decodes the characters with a repeating five-value XOR key.
	 */
	private static String xorDecode(char[] chars) {
		// XOR-Decode the chars.
		for( int i = 0, n = chars.length; i < n; i++) {

			chars[i] = (char) (chars[i] ^ (char) ( (i % 5 == 0)
					? 0x1E
					: (i % 5 == 1)
					? 0x4E
					: (i % 5 == 2)
					? 0x63
					: (i % 5 == 3)
					? 0x28
					: 0x5F));
		}

		// Return the xor-decoded String.
		return new String(chars).intern();
	}
}
