package com.welrelor.mail.mime;

import com.welrelor.mail.MailFile;
import com.welrelor.util.Log;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.mozilla.intl.chardet.nsDetector;

/**
 * Attempts to determine and apply the encoding that was used to encode a
 * string of text.
 */
public class CharsetDetector {


	String charset;

	private static String[] strings = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
	};
	
	
	public CharsetDetector() {
	}
	
	
	/**
	 * Determines the encoding of a string of text and applies it.
	 *
	 * @return The text decoded with the detected charset, or the given text
	 *         if none was detected.
	 */
	public String decodeText(String text) {
		try {

			nsDetector det = new nsDetector();
			det.Init(new DetectorObserver(this));
				
			byte[] b = text.getBytes();
			int len = b.length;
			boolean done = false, isAscii = true;
			if( isAscii) isAscii = det.isAscii(b, len);
			if( !isAscii && !done) {
				// DoIt if non-ascii and not done yet.
				done = det.DoIt(b, len, false);
			}
			det.DataEnd();
				
			if( charset != null) {
				Log.logLevel(141, strings[3] + charset);
				text = new String(b, charset);
			}
				
			return text;
		} catch (Throwable t) {
			Log.logErrorAtLevel(141, t);
			return text;
		}
	}
	

	/**
	 * A very simple test procedure.
	 */
	public static void main(String[] args) {
		try {
			Session session = Session.getDefaultInstance(System.getProperties(), null);
			session.setDebug(false);
	
			MailFile file = new MailFile(strings[0]);
			MimeMessage msg = new MimeMessage( session, file);
			
			String subject = msg.getSubject();
			System.out.println(strings[2] + subject);
			subject = new CharsetDetector().decodeText(subject);
			System.out.println(strings[1] + subject);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Turns an encoded string into a character array; a single character
	 * is toggled on its own.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if( chars.length < 2) chars[0] ^= 0x37;

		return chars;
	}

	/**
	 * Decodes the characters with a repeating five-value XOR key.
	 */
	private static String xorDecode(char[] chars) {
		// XOR-Decode the chars.
		for( int i = 0, n = chars.length; i < n; i++) {

			chars[i] = (char) (chars[i] ^ (char) ( (i % 5 == 0)
					? 0x4F
					: (i % 5 == 1)
					? 0x61
					: (i % 5 == 2)
					? 0x63
					: (i % 5 == 3)
					? 0x47
					: 0x37));
		}

		// Return the xor-decoded String.
		return new String(chars).intern();
	} 
}
