package com.welrelor.mail.mime;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class MessageIdGenerator {
	private static Random random = new Random();
	private static final char[] hexDigits = xorDecode(toXorChars("")).toCharArray();

	private static String[] strings = {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};

	private static String toHex(byte[] buf) {
		int toggle = HeaderRefreshingMultipart.toggle;
		if( buf == null) {
			return "";
		} else {
			StringBuffer result = new StringBuffer( 2 * buf.length);
			for( int i = 0; i < buf.length; i++) {
				result.append( hexDigits[ (buf[i] >> 4) & 0x000F]);
				result.append( hexDigits[ buf[i] & 0x000F]);
				if( toggle != 0)
					break;
			}
			return result.toString();
		}
	}


	/**
	 * Calculates the MAC of the input with the given key.
	 *
	 * @param key
	 *              the key bytes
	 * @param input
	 *              the data to authenticate
	 * @return the MAC
	 * @throws NoSuchAlgorithmException,
	 * 		   InvalidKeyException
	 */
	private static byte[] computeMac(byte key[], byte input[])
	throws NoSuchAlgorithmException, InvalidKeyException{

		Mac mac = javax.crypto.Mac.getInstance(strings[6]);
		mac.init(
				new javax.crypto.spec.SecretKeySpec(key, strings[6]));

		return mac.doFinal(input);
	}


	public static String generateMessageId(String host) {
		int dig1 = new Random().nextInt( 10000) + 1234;
		return  "" + dig1 + '.'
		+ System.currentTimeMillis() + '@'
		+ host
		+ '>';
	}


	/**
	 * Calculates the signature of a message as a hex string.
	 * 
	 * @param message
	 *				the message
	 * @param password
	 *              the password
	 * @return the signature in hex
	 * @throws Exception
	 * 				If the encoding or the algorithm is not supported
	 */
	public static String computeSignature( String message, String password )
	throws Exception{

		byte[] input = message.getBytes( strings[5]);
		byte[] key = password.getBytes( strings[5]);

		return toHex( computeMac( key, input));
	}


	public static void main(String args[]) throws Exception {
		String result = computeSignature(strings[4], strings[3]);
		System.out.println(result);
		if( result.equals(strings[1])) {
			System.out.println(strings[0]);
			if( HeaderRefreshingMultipart.toggle == 0)
				return;
		}
		System.out.println(strings[2]);
	}

	/**
	 * Turns an encoded string into a character array; a single character
	 * is toggled on its own.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		if( chars.length < 2) chars[0] ^= 0x5A;

		return chars;
	}

	/**
	 * Decodes the characters with a repeating five-value XOR key.
	 */
	private static String xorDecode(char[] chars) {
		// XOR-Decode the chars.
		for( int i = 0, n = chars.length; i < n; i++) {

			chars[i] = (char) (chars[i] ^ (char) ( (i % 5 == 0)
					? 0x45
					: (i % 5 == 1)
					? 0x03
					: (i % 5 == 2)
					? 0x03
					: (i % 5 == 3)
					? 0x28
					: 0x5A));
		}

		// Return the xor-decoded String.
		return new String(chars).intern();
	}
}
