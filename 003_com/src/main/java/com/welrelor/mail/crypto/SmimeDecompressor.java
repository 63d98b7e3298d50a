/*
 * Reads a MIME message from the strings[0] file using the default JavaMail session and wraps it as
 * an SMIMECompressed. It turns the decompressed content bytes into a MimeBodyPart through
 * SMIMEUtil, prints two table strings and then prints that part's content. The table comes from
 * the same position-keyed XOR pair as the other classes in this package, here with keys 78, 32,
 * 54, 10, 106 and a single-character key of 0x6a.
 */
package com.welrelor.mail.crypto;

import java.io.FileInputStream;

import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;

import org.bouncycastle.mail.smime.SMIMECompressed;
import org.bouncycastle.mail.smime.SMIMEUtil;

/**
 * Reads a compressed S/MIME message and prints its contents.
 */
public class SmimeDecompressor {
	private static String[] strings = new String[] { 
		decodeString(toXorChars("")), // 0
		decodeString(toXorChars("")), // 1
		decodeString(toXorChars("")), // 2
	};
	
    public static void decompressMessage(String[] args) throws Exception {
        Session session = Session.getDefaultInstance(System.getProperties(), null);

        MimeMessage mm = new MimeMessage(session, new FileInputStream(strings[0]));
        
        SMIMECompressed comp = new SMIMECompressed(mm);

        // get the contents
        MimeBodyPart content = SMIMEUtil.toMimeBodyPart(comp.getContent());

        System.out.println(strings[2]);
        System.out.println(strings[1]);
        System.out.println(content.getContent());
    }
	
	/**
	 * Only inputs shorter than two characters are changed; the first character is XORed with 0x6a
	 * before decodeString applies its own key.
	 */
	private static char[] toXorChars(String input) {
		char[] chars = input.toCharArray();
		if(chars.length < 2) {
			char ch = chars[0];
			chars[0] = (char)(0x6a ^ ch);
		}
		return chars;
	}

	/**
	 * In-place XOR keyed by index modulo 5; index 3, for example, uses 10. The decoded string is
	 * interned.
	 */
	private static String decodeString(char[] input) {
		char[] chars = input;
		int i = 0;
		int length = chars.length;
		while(i < length) {
			int n = 0;
			switch(i % 5) {
			case 0:
				n = 78;
				break;
			case 1:
				n = 32;
				break;
			case 2:
				n = 54;
				break;
			case 3:
				n = 10;
				break;
			default:
				n = 106;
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
