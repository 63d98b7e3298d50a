/*
 * Builds one S/MIME message whose body is a compressed text part and saves it to a file rather
 * than sending it. A text body part is compressed by BouncyCastle's SMIMECompressedGenerator. Its
 * content and content type then become the body of a new MimeMessage, whose sender, recipient,
 * subject and output path all come from the constants table.
 */
package com.welrelor.mail.crypto;

import java.io.FileOutputStream;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.mail.smime.SMIMECompressedGenerator;

public class CompressedMailSender {
	/**
	 * Filled once at class load: xorChars XORs the first character of a one-character input, then
	 * decodeChars XORs every character with a key chosen by its index modulo 5.
	 */
	private static String[] constants = new String[] {
		decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")),
		decodeChars(xorChars(""))};

	public static void sendCompressed( String[] args ) throws Exception {
		SMIMECompressedGenerator gen = new SMIMECompressedGenerator();

		MimeBodyPart data = new MimeBodyPart();
		data.setText(constants[4]);

		// The generator's second argument names the compression algorithm.
		MimeBodyPart compressedPart = gen.generate(data, constants[1]);

		// create the base for our message
        Session session = Session.getDefaultInstance(System.getProperties(), null);
        InternetAddress from = new InternetAddress(constants[2]);
        InternetAddress to = new InternetAddress(constants[0]);

        MimeMessage body = new MimeMessage(session);
        
        body.setFrom(from);
        body.setRecipient(Message.RecipientType.TO, to);
        body.setSubject(constants[5]);
        body.setContent(compressedPart.getContent(), compressedPart.getContentType());
        // saveChanges refreshes the derived headers before writeTo serialises the message.
        body.saveChanges();
        body.writeTo(new FileOutputStream(constants[3]));
	}

	private static char[] xorChars( String s ) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 0x3f);
		}
		return cs;
	}

	private static String decodeChars( char[] ca ) {
		char[] t = ca;
		for (int i = 0, l = t.length; i < l; i++) {
			t[i] = (char) (t[i] ^ (i % 5 == 0 ? 0x30 : i % 5 == 1 ? 0x56
				: i % 5 == 2 ? 0x6c : i % 5 == 3 ? 0x62 : 0x3f));
		}
		return new String(ca).intern();
	}
}
