/*
 * Loads a keystore whose path is args[0] and password is args[1], and takes the certificate of a
 * private-key entry. That certificate is the recipient of an S/MIME enveloped (encrypted) text
 * part. The encrypted part's content and type become the body of a new MimeMessage, which is
 * written to a file named by a constant rather than sent. The BouncyCastle provider is registered
 * first because the keystore and the generator are both requested by provider name.
 */
package com.welrelor.mail.crypto;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.mail.smime.SMIMEEnvelopedGenerator;

public class EncryptedMailSender {
	private static String[] constants = new String[] {
		decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")),
		decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars("")), decodeChars(xorChars(""))};

	public static void sendEncrypted( String[] args ) throws Exception {
		// Shared flag from SmimeSetup; when it is true, the alias scan below stops after the first
		// alias.
		boolean no = SmimeSetup.stopAfterFirst;

		Security.addProvider(new BouncyCastleProvider());

		// Exactly two arguments are needed; otherwise a usage message is printed and the JVM exits
		// with status 0.
		if (args.length != 2) {
			System.err.println(constants[7]);
			System.exit(0);
		}

		KeyStore ks = KeyStore.getInstance(constants[4], constants[1]);

		ks.load(new FileInputStream(args[0]), args[1].toCharArray());

		String alias = null;

		// searching for a private key
		for (Enumeration e = ks.aliases(); e.hasMoreElements();) {
			String entry = (String) e.nextElement();

			if (ks.isKeyEntry(entry)) {
				alias = entry;
			}
			if (no) {
				break;
			}
		}

		if (alias == null) {
			System.err.println(constants[9]);
			System.exit(0);
		}

		Certificate[] chain = ks.getCertificateChain(alias);

		SMIMEEnvelopedGenerator fact = new SMIMEEnvelopedGenerator();

		// The first certificate in a keystore chain is the entry's own certificate, so the part is
		// encrypted to that key's holder.
		fact.addKeyTransRecipient((X509Certificate) chain[0]);

		MimeBodyPart data = new MimeBodyPart();

		data.setText(constants[3]);

		// constants[1] is the provider name here, as it is in the keystore lookup.
		MimeBodyPart encryptedPart = fact.generate(data, constants[0], constants[1]);

		// create the base for our message
        Session session = Session.getDefaultInstance(System.getProperties(), null);
        InternetAddress from = new InternetAddress(constants[8]);
        InternetAddress to = new InternetAddress(constants[5]);

        MimeMessage body = new MimeMessage(session);
        
        body.setFrom(from);
        body.setRecipient(Message.RecipientType.TO, to);
        body.setSubject(constants[6]);
        body.setContent(encryptedPart.getContent(), encryptedPart.getContentType());
        body.saveChanges();
        body.writeTo(new FileOutputStream(constants[2]));
	}

	private static char[] xorChars( String s ) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 0x12);
		}
		return cs;
	}

	private static String decodeChars( char[] ca ) {
		char[] t = ca;
		for (int i = 0, l = t.length; i < l; i++) {
			t[i] = (char) (t[i] ^ (i % 5 == 0 ? 0x49 : i % 5 == 1 ? 0x57
				: i % 5 == 2 ? 0x5a : i % 5 == 3 ? 0x45 : 0x12));
		}
		return new String(ca).intern();
	}
}
