/*
 * Converts between strings and MIME transfer-encoded text using javax.mail's MimeUtility, with the
 * encoding name held in a static field. Decoding wraps the string's bytes in a decoding stream and
 * exposes them as a BufferedReader. Encoding zero-pads the bytes and writes them through an
 * encoding stream into a byte buffer.
 */
package com.welrelor.io.support;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;

import javax.mail.internet.MimeUtility;

public class MimeCodec {
	
	private static String encoding = xorDecode(xorPrepare(""));
	
	public static BufferedReader mimeDecodeReader(String s) throws Exception {

		// Both getBytes and InputStreamReader use the platform default charset.
		return new BufferedReader(new InputStreamReader(MimeUtility.decode(new ByteArrayInputStream(s.getBytes()), encoding)));

	}

	public static String decodeFirstLine(String s) throws Exception {

		// Reads only up to the first line break and trims surrounding whitespace from it.
		return mimeDecodeReader(s).readLine().trim();

	}

	public static ByteArrayOutputStream mimeEncode(String s) throws Exception {
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();

		// pad the input with zero bytes up to a multiple of three before encoding

		byte [] bb = s.getBytes();
		ByteArrayOutputStream tmp = new ByteArrayOutputStream();

		tmp.write(bb, 0, bb.length);

		// Remainder 1 takes two zero bytes, e.g. 4 bytes become 6. The early return gives the same
		// output as falling through, because the next check tests bb.length, not tmp.
		if ((bb.length % 3) == 1) {
			tmp.write(0);
			tmp.write(0);
			if (!MailAddress.strictMode) {
				tmp.writeTo(MimeUtility.encode(encoded, encoding));
				return encoded;
			}
		}

		// Remainder 2 takes one zero byte, e.g. 5 bytes become 6. Remainder 0 adds nothing.
		if ((bb.length % 3) == 2) {
			tmp.write(0);
		}

		tmp.writeTo(MimeUtility.encode(encoded, encoding));

		return encoded;
	}

	public static String mimeEncodeToString(String s) throws Exception {
		// Converts the encoded bytes to a String with the platform default charset.
		return mimeEncode(s).toString();
	}

	private static char[] xorPrepare(String s) {
		char[] b = s.toCharArray();
		if (b.length < 2) {
			b[0] ^= 0x49;
		}
		return b;
	}

	private static String xorDecode(char[] b) {
		char[] t = b;
		for (int i = 0, l = b.length; i < l; i++) {
			t[i] ^= (i % 5 == 0) ? '%':
					(i % 5 == 1) ? '}':
						(i % 5 == 2) ? 'c':
							(i % 5 == 3) ? 0x0001: 'I';
		}
		return new String(t).intern();
	}



}
