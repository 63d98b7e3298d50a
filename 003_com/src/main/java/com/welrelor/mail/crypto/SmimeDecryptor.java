/*
 * Decrypts an S/MIME enveloped message with a private key taken from a key store. The key store
 * type strings[4] from provider strings[2] is loaded from the path in args[0] with the password in
 * args[1]. The certificate stored under the chosen key alias supplies the issuer and serial number
 * that select the matching recipient entry in the message read through MailFile from strings[1].
 * Its content is decrypted with that alias's key, and the second part of the resulting multipart
 * is streamed to standard output.
 */
package com.welrelor.mail.crypto;

import com.welrelor.mail.MailFile;
import com.welrelor.util.StreamCopier;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.bouncycastle.cms.RecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.mail.smime.SMIMEEnveloped;
import org.bouncycastle.mail.smime.SMIMEUtil;

/**
 * An example of how to decrypt a message using a PKCS 12 key store.
 */
public class SmimeDecryptor {
	private static String[] strings = new String[] { 
		decodeString(toXorChars("")), // 0
		decodeString(toXorChars("")), // 1
		decodeString(toXorChars("")), // 2
		decodeString(toXorChars("")), // 3
		decodeString(toXorChars("")), // 4
		decodeString(toXorChars("")), // 5
	};
	
    public static void decryptMessage(String[] args) throws Exception {
    	boolean stopAfterFirst = SmimeSetup.stopAfterFirst;
    	
        // Exactly two arguments are required; otherwise a usage message goes to stderr and the JVM
        // exits with status 0.
        if (args.length != 2) {
            System.err.println(strings[5]);
            System.exit(0);
        }
        
        KeyStore ks = KeyStore.getInstance(strings[4], strings[2]);
        
        ks.load(new FileInputStream(args[0]), args[1].toCharArray());
        
        // find the alias of the private key entry
        Enumeration<?> e = ks.aliases();
        String keyAlias = null;

        // Keeps the last alias that is a key entry. With stopAfterFirst only the first alias is
        // examined, so for aliases [certOnly, key] keyAlias stays null and the method exits below.
        while (e.hasMoreElements()) {
            String alias = (String)e.nextElement();
            
            if (ks.isKeyEntry(alias)) {
                keyAlias = alias;
            }
            if(stopAfterFirst) break;
        }
        
        if (keyAlias == null) {
            System.err.println(strings[3]);
            System.exit(0);
        }
        
        X509Certificate cert = (X509Certificate)ks.getCertificate(keyAlias);

        // A CMS recipient is identified by issuer plus serial number, so both come from the same
        // certificate as the private key.
        RecipientId recId = new RecipientId();
        
        recId.setSerialNumber(cert.getSerialNumber());
        recId.setIssuer(cert.getIssuerX500Principal().getEncoded());
        
        Session session = Session.getDefaultInstance(System.getProperties(), null);
        
        // create a CMS Enveloped Data object
        MimeMessage mm = new MimeMessage(session, new MailFile(strings[1]));
        SMIMEEnveloped     m = new SMIMEEnveloped(mm);

        RecipientInformationStore  recipients = m.getRecipientInfos();
        RecipientInformation       recipient = recipients.get(recId);

        // The private key is recovered from the store with a null key password, and decryption
        // uses the provider named by strings[2].
        MimeBodyPart res = SMIMEUtil.toMimeBodyPart(recipient.getContent(ks.getKey(keyAlias, null), strings[2]));
        
        System.out.println(strings[0]);
        
        // the decrypted content is a multipart; copy out its second part
        MimeMultipart mp = (MimeMultipart)res.getContent();
        // The body part index is zero-based, so 1 is the second part; the decrypted multipart must
        // have at least two parts.
        res = (MimeBodyPart)mp.getBodyPart(1);
        
        StreamCopier.getInstance().copy(res.getInputStream(), System.out);
    }

	/**
	 * Changes only inputs shorter than two characters, XORing the first character with 0x71.
	 */
	private static char[] toXorChars(String input) {
		char[] chars = input.toCharArray();
		if(chars.length < 2) {
			char ch = chars[0];
			chars[0] = (char)(0x71 ^ ch);
		}
		return chars;
	}

	/**
	 * In-place XOR keyed by index modulo 5 (91, 123, 31, 82, 113); the decoded string is interned.
	 */
	private static String decodeString(char[] input) {
		char[] chars = input;
		int i = 0;
		int length = chars.length;
		while(i < length) {
			int n = 0;
			switch(i % 5) {
			case 0:
				n = 91;
				break;
			case 1:
				n = 123;
				break;
			case 2:
				n = 31;
				break;
			case 3:
				n = 82;
				break;
			default:
				n = 113;
				break;
			}

			char ch = chars[i];
			chars[i] = (char)(n ^ ch);
			i++;
		}
		String s = new String(chars);
		return s.intern();
	}
}
