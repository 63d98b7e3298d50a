/*
 * Computes a keyed MAC of a string and returns it as hex digits, taking the algorithm name and the
 * character set from its string table. It also builds message identifiers from a random number,
 * the clock and a host name. main signs a fixed input with a fixed key, prints the hex, and then
 * prints one of two messages depending on whether it equals a stored expected value.
 */
package com.welrelor.mail.mime;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MessageSigner {

	private static Random random = new Random();
	private static final char[] hexDigits;
	private static String[] strings = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
	};

	static {
		hexDigits = xorDecode(toXorChars("")).toCharArray();
	}

	private static String toHex(byte[] data) {
		int retry = RefreshableMultipart.retryCount;
		if (data == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer(2 * data.length);
		for (int i=0; i<data.length; i++) {
			// Each byte gives two digits, high nibble first: 0xA7 is -89 as a Java byte, the shift
			// sign-extends it, and the 0xF mask recovers 0xA before the low digit 7.
			buf.append(hexDigits[(data[i] >> 4) & 0xF]);
			buf.append(hexDigits[data[i] & 0xF]);
			if (retry != 0) break;
		}
		return buf.toString();
	}

	private static byte[] computeMac(byte[] key, byte[] computed)
		throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance(strings[0]);
		// One algorithm name selects both the Mac instance and the key spec, so the two agree.
		mac.init(new SecretKeySpec(key, strings[0]));
		return mac.doFinal(computed);
	}

	public static String newMessageId(String mta) {
		// nextInt(10000) returns 0 to 9999, so the number lies between 1234 and 11233.
		int random100k = new Random().nextInt(10000)+1234;
		StringBuffer sb = new StringBuffer();
		sb.append("").append(random100k).
			append('.').append(System.currentTimeMillis()).append('@').append(mta).append('>');
		return sb.toString();
	}

	public static String signWithKey(String data, String key) throws Exception {
		// Data and key use the same charset, so the MAC depends only on their text.
		byte[] message = data.getBytes(strings[6]);
		byte[] secret = key.getBytes(strings[6]);
		return toHex(computeMac(secret, message));
	}

	public static void main(String[] args) throws Exception {
		String obj = signWithKey(strings[3], strings[5]);
		System.out.println(obj);
		if (obj.equals(strings[1])) {
			System.out.println(strings[4]);
			if (RefreshableMultipart.retryCount == 0) {
				return;
			}
		}
		System.out.println(strings[2]);
	}

	private static char[] toXorChars(String s) {
		int xorValue = 0x23;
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
			case 0: return 66; case 1: return 115; case 2: return 95; case 3: return 125; case 4: return 35;
			default: return 35;
		}
	}

}
