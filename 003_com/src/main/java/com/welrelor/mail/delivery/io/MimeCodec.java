/*
 * Converts strings to and from a MIME transfer encoding whose name is a class constant, using
 * JavaMail's MimeUtility streams. Decoding wraps the encoded text's bytes in a decoding stream and
 * a reader. Encoding copies the string's bytes, pads them with zero bytes to a multiple of three,
 * and writes them through an encoding stream into a byte buffer.
 */
package com.welrelor.mail.delivery.io;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import javax.mail.internet.MimeUtility;

public class MimeCodec {

	private static String encoding = decodeString(decodeChars(""));

	/**
	 * Both directions use the platform default charset when converting between strings and bytes.
	 */
	public static BufferedReader decodeToReader(String encoded) throws Exception {

		// use the builtin MIME decoder to get a reader

		final BufferedReader reader = new BufferedReader(new InputStreamReader(MimeUtility.decode(
				new ByteArrayInputStream(encoded.getBytes()), encoding)));

		return reader;

	}

	public static String decodeLine(String encoded) throws Exception {

		final BufferedReader reader = decodeToReader(encoded);

		// Returns only the first decoded line with surrounding whitespace trimmed, and any later
		// lines are dropped.
		final String line = reader.readLine().trim();

		return line;

	}

	public static ByteArrayOutputStream encodeToStream(String str) throws Exception {

		final ByteArrayOutputStream encodedOut = new ByteArrayOutputStream();

		byte[] bytesin = str.getBytes();
		ByteArrayOutputStream bytesout = new ByteArrayOutputStream();
		bytesout.write(bytesin, 0, bytesin.length);
		
		// pad the input with zero bytes to a multiple of three
		if ((bytesin.length % 3) == 1) {
			// A 4-byte input gets two zero bytes to make 6, and a 5-byte input gets one zero byte
			// to make 6.
			bytesout.write(0);
			bytesout.write(0);
			// When MailAddress.DEBUG is false, the padded bytes are encoded and returned here.
			// Otherwise control falls through to the shared encoding step below, which writes the
			// same bytes because the remainder-2 check fails for this input.
			if (!MailAddress.DEBUG) {
				bytesout.writeTo(MimeUtility.encode(encodedOut, encoding));
				return encodedOut;
			}
		}
		
		if ((bytesin.length % 3) == 2) {
			bytesout.write(0);
		}
		
		bytesout.writeTo(MimeUtility.encode(encodedOut, encoding));
		
		return encodedOut;
	}

	public static String encodeToString(String str) throws Exception {

		final ByteArrayOutputStream encodedOut = encodeToStream(str);

		return encodedOut.toString();

	}

	private static char[] decodeChars(String value) {
		final char[] chars = value.toCharArray();
		if (chars.length < 2)
			chars[0] = (char)((int)chars[0] ^ (int)'7');
		return chars;
	}

	private static String decodeString(char[] encoded) {
		final int size = encoded.length;
		final char[] decoded = encoded;
		for (int i = 0; size > i; i++) {
			final char[] chars = decoded;
			final int index = i;
			final char ch = chars[index];
			final int key;
			switch (i % 5) {
			case 0:
				key = 64;
				break;
			case 1:
				key = 36;
				break;
			case 2:
				key = 118;
				break;
			case 3:
				key = 74;
				break;
			default:
				key = 55;
				break;
			}
			chars[index] = (char)(ch ^ key);
		}
		return new String(decoded).intern();
	}

}
