/*
 * Demonstrates PGP key handling and PGP-protected mail building with the project's bundle,
 * encryptor and decryptor types on top of Bouncy Castle and JavaMail. Every path, header value,
 * address and text comes from the static `strings` table, which class initialisation fills through
 * decodeString(toXorChars(...)), and `passphrase` is read from that table. Each mail builder puts
 * a text part and a file attachment into a HeaderRefreshingMultipart, passes it through one or two
 * transform objects, wraps the result in a MimeMessage, and writes two table strings and then the
 * message to a file. runDemo registers the Bouncy Castle provider and then calls only
 * printKeyInfo.
 */
package com.welrelor.mail.crypto;

import com.welrelor.mail.crypto.pgp.AttachmentEncryptor;
import com.welrelor.mail.crypto.pgp.MessageDecryptor;
import com.welrelor.mail.crypto.pgp.PgpKeyGenerator;
import com.welrelor.mail.crypto.pgp.PgpUtils;
import com.welrelor.mail.crypto.pgp.PublicKeyBundle;
import com.welrelor.mail.crypto.pgp.SecretKeyBundle;
import com.welrelor.mail.mime.HeaderRefreshingBodyPart;
import com.welrelor.mail.mime.HeaderRefreshingMultipart;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Date;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class CryptoMailDemo {
	/**
	 * Built during class initialisation, in declaration order, so any static field that reads from
	 * this table must be declared after it.
	 */
	private static String[] strings = new String[] { 
		decodeString(toXorChars("")), // 0
		decodeString(toXorChars("")), // 1
		decodeString(toXorChars("")), // 2
		decodeString(toXorChars("")), // 3
		decodeString(toXorChars("")), // 4
		decodeString(toXorChars("")), // 5
		decodeString(toXorChars("")), // 6
		decodeString(toXorChars("")), // 7
		decodeString(toXorChars("")), // 8
		decodeString(toXorChars("")), // 9
		decodeString(toXorChars("")), // 10
		decodeString(toXorChars("")), // 11
		decodeString(toXorChars("")), // 12
		decodeString(toXorChars("")), // 13
		decodeString(toXorChars("")), // 14
		decodeString(toXorChars("")), // 15
		decodeString(toXorChars("")), // 16
		decodeString(toXorChars("")), // 17
		decodeString(toXorChars("")), // 18
		decodeString(toXorChars("")), // 19
		decodeString(toXorChars("")), // 20
		decodeString(toXorChars("")), // 21
		decodeString(toXorChars("")), // 22
		decodeString(toXorChars("")), // 23
		decodeString(toXorChars("")), // 24
		decodeString(toXorChars("")), // 25
		decodeString(toXorChars("")), // 26
		decodeString(toXorChars("")), // 27
		decodeString(toXorChars("")), // 28
		decodeString(toXorChars("")), // 29
		decodeString(toXorChars("")), // 30
	};
    
    /**
     * Works only because `strings` is declared above; placing this field first would index a null
     * array during class initialisation.
     */
    static String passphrase = strings[30];
    
    /**
     * Loads the secret key bundle from the strings[4] file, using the same table entry as
     * `passphrase` to unlock it, and writes it back out to the strings[6] file through
     * SecretKeyBundle.writeTo.
     */
    static void resaveKeyFile() throws Exception {
    	FileInputStream in = new FileInputStream(strings[4]);
    	SecretKeyBundle k1 = new SecretKeyBundle(in, strings[30]);
    	in.close();
    	FileOutputStream out = new FileOutputStream(strings[6]);
    	k1.writeTo(out);
    	out.close();
    }
    
    /**
     * Generates a fresh secret key bundle, writes it armored to strings[4] and writes its public
     * key to strings[3]. The strings[4] file is the same one that resaveKeyFile and
     * buildEncryptedMail read back.
     */
    static void exportKeys() throws Exception {
        SecretKeyBundle keys = PgpKeyGenerator.create(strings[2], passphrase);
        OutputStream out = new FileOutputStream(strings[4]);
        keys.writeArmored(out);
        out.close();
        out = new FileOutputStream(strings[3]);
        keys.writePublicKey(out);
        out.close();
    }

	/**
	 * Loads a secret key bundle from strings[1], which differs from the strings[4] file the other
	 * methods use. It prints each user ID and then each user attribute as the object's class name,
	 * the strings[0] separator and its text. When SmimeSetup.stopAfterFirst is set, each loop
	 * prints at most one entry.
	 */
	static void printKeyInfo() throws Exception {
        boolean stopAfterFirst = SmimeSetup.stopAfterFirst;
        
        InputStream in = new FileInputStream(strings[1]);
        SecretKeyBundle keys = new SecretKeyBundle(in, passphrase);
        in.close();

        Iterator<?> it = keys.getSecretKey2().getUserIDs();
        while (it.hasNext()) {
            Object uid = it.next();
            System.out.println(uid.getClass().getName() + strings[0] + uid);
            if(stopAfterFirst) break;
        }
        it = keys.getSecretKey2().getUserAttributes();
        while (it.hasNext()) {
            Object uid = it.next();
            System.out.println(uid.getClass().getName() + strings[0] + uid);
            if(stopAfterFirst) break;
        }
    }
 
    /**
     * Builds a text-plus-attachment multipart and passes it first through a MessageDecryptor made
     * from the secret key and then through an AttachmentEncryptor made from the recipient public
     * key in strings[7]. Each call returns a new multipart that replaces wrappedContent, so the
     * encryptor receives the decryptor's output and not the original parts.
     */
    static void buildEncryptedMail() throws Exception {
    	// construct test contents
    	HeaderRefreshingBodyPart textPart = new HeaderRefreshingBodyPart();
    	textPart.setText(strings[22], strings[11]);
    	
    	// load the secret key
    	InputStream in = new FileInputStream(strings[4]);
        SecretKeyBundle skb = new SecretKeyBundle(in, 8268534571054166631L, passphrase);
        in.close();
    	
    	HeaderRefreshingBodyPart filePart = new HeaderRefreshingBodyPart();
        FileDataSource fd = new FileDataSource(strings[21]);
        filePart.setDataHandler(new DataHandler(fd));
        filePart.setFileName(strings[14]);
        // The same attachment name goes into setFileName and, after a table prefix, into two
        // separate headers, so renaming the attachment means changing it in all three places.
        String fileName = strings[14];
        filePart.setHeader(strings[23], strings[16] + fileName + "");
        filePart.setHeader(strings[17], strings[15] + fileName + "");
    	
    	HeaderRefreshingMultipart wrappedContent = new HeaderRefreshingMultipart();
    	wrappedContent.addBodyPart(textPart);
    	wrappedContent.addBodyPart(filePart);
    	
    	MessageDecryptor decrypter = new MessageDecryptor(skb);
    	wrappedContent = decrypter.decryptMessage(wrappedContent);
    	
    	// load the recipient's public key
    	in = new FileInputStream(strings[7]);
    	PublicKeyBundle pbkb = new PublicKeyBundle(in);
    	in.close();
    	
    	// encrypt the content
        AttachmentEncryptor encryptor = new AttachmentEncryptor(pbkb);
        wrappedContent = encryptor.encryptMessage(wrappedContent);
    	
    	// construct the message
        MimeMessage mm = new MimeMessage(Session.getDefaultInstance(System.getProperties(), null));
        mm.setContent(wrappedContent);
        mm.setFrom(new InternetAddress(strings[9], strings[25]));
        mm.addRecipient(MimeMessage.RecipientType.TO,
                        new InternetAddress(strings[28], strings[29]));
        mm.setSubject(strings[27]);
        mm.setSentDate(new Date());
        // saveChanges makes JavaMail recompute headers such as Content-Type and Message-ID from
        // the content just set; writeTo depends on it running first.
        mm.saveChanges();

        // write the message
        FileOutputStream out = new FileOutputStream(strings[26]);
        // Two table strings are written as raw bytes, in the platform default charset, ahead of
        // the MIME text, so the output file does not start with the message headers.
        out.write(strings[24].getBytes()); 
        out.write(strings[19].getBytes()); 
        mm.writeTo(out);
        out.close();
        
        // delete temp files
        encryptor.deleteTempFile();
	}
    
    /**
     * Builds the same text-plus-attachment multipart as buildEncryptedMail but loads no secret key
     * and skips the MessageDecryptor step. It only encrypts for the strings[7] public key and uses
     * different sender, recipient, subject and output path entries.
     */
    static void buildSignedMail() throws Exception {
    	// construct test contents
    	HeaderRefreshingBodyPart textPart = new HeaderRefreshingBodyPart();
    	textPart.setText(strings[22], strings[11]);
    	
    	// get the public key of the recipient
    	InputStream in = new FileInputStream(strings[7]);
    	PublicKeyBundle pbkb = new PublicKeyBundle(in);
    	in.close();
    	
    	HeaderRefreshingBodyPart filePart = new HeaderRefreshingBodyPart();
    	
        FileDataSource fd = new FileDataSource(strings[21]);
        filePart.setDataHandler(new DataHandler(fd));
        filePart.setFileName(strings[14]);
        String fileName = strings[14];
        filePart.setHeader(strings[23], strings[16] + fileName + "");
        filePart.setHeader(strings[17], strings[15] + fileName + "");
    	
    	HeaderRefreshingMultipart wrappedContent = new HeaderRefreshingMultipart();
    	wrappedContent.addBodyPart(textPart);
    	wrappedContent.addBodyPart(filePart);
    	
    	// encrypt the content
        AttachmentEncryptor encryptor = new AttachmentEncryptor(pbkb);
        wrappedContent = encryptor.encryptMessage(wrappedContent);
    	
    	// construct the message
        MimeMessage mm = new MimeMessage(Session.getDefaultInstance(System.getProperties(), null));
        mm.setContent(wrappedContent);
        mm.setFrom(new InternetAddress(strings[10], strings[13]));
        mm.addRecipient(MimeMessage.RecipientType.TO,
                        new InternetAddress(strings[9], strings[18]));
        mm.setSubject(strings[20]);
        mm.setSentDate(new Date());
        mm.saveChanges();

        // write the message
        FileOutputStream out = new FileOutputStream(strings[12]);
        out.write(strings[24].getBytes()); 
        out.write(strings[19].getBytes()); 
        mm.writeTo(out);
        out.close();
        
        // delete temp files
        encryptor.deleteTempFile();
    }
	
	/**
	 * Parses a secret key bundle from strings[6], the file resaveKeyFile writes, and discards the
	 * result. It then passes the strings[5] stream, the strings[8] stream and the first key of the
	 * strings[7] public bundle to PgpUtils.verifyDetached.
	 */
	static void extractKeys() throws Exception {
		InputStream in = new FileInputStream(strings[8]);
		InputStream kin = new FileInputStream(strings[5]);
		InputStream sin = new FileInputStream(strings[6]);
		
		SecretKeyBundle.readFrom(sin);
		
		InputStream pin = new FileInputStream(strings[7]);
    	PublicKeyBundle pbkb = new PublicKeyBundle(pin);
		
		PgpUtils.verifyDetached(kin, in, pbkb.getFirstKey());
	}
	
	/**
	 * Registers the Bouncy Castle provider and prints the key information.
	 */
	public static void runDemo(String[] args) {
		try {
		    // Security.addProvider does nothing when a provider of the same name is already
		    // installed, so repeated calls are harmless.
		    Security.addProvider(new BouncyCastleProvider());
			printKeyInfo();
		}
		catch (Throwable t) {
			// Every Throwable, including Errors, is caught and printed, so runDemo never throws to
			// its caller.
			t.printStackTrace();
		}
	}
	
	/**
	 * Changes only inputs shorter than two characters, XORing the first one with 0x59; longer
	 * inputs pass through unchanged. A one-character input is then XORed again by decodeString
	 * with 7, for a net XOR of 0x5E.
	 */
	private static char[] toXorChars(String input) {
		char[] chars = input.toCharArray();
		if(chars.length < 2) {
			char ch = chars[0];
			chars[0] = (char)(0x59 ^ ch);
		}
		return chars;
	}
	
	/**
	 * XORs each character in place, so the caller's array is modified. The key cycles 7, 63, 67,
	 * 21, 89 by index modulo 5; for example, index 7 gives 7 % 5 = 2 and a key of 67. Because XOR
	 * undoes itself, applying the function twice restores the input. The result is interned.
	 */
	private static String decodeString(char[] input) {
		char[] chars = input;
		int i = 0;
		int length = chars.length;
		while(i < length) {
			int n = 0;
			switch(i % 5) {
			case 0:
				n = 7;
				break;
			case 1:
				n = 63;
				break;
			case 2:
				n = 67;
				break;
			case 3:
				n = 21;
				break;
			default:
				n = 89;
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
