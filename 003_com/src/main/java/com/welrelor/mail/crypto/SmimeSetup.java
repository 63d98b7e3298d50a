/*
 * Creates process-wide crypto objects once, when the class loads: a SecureRandom, a key pair
 * generator set to 1024-bit keys with that random source, and a certificate factory. Any failure
 * is wrapped in WrappedException2, which makes class initialisation fail.
 */
package com.welrelor.mail.crypto;

import com.welrelor.util.WrappedException2;

import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;

public class SmimeSetup {

	public static KeyPairGenerator keyPairGenerator;
	public static SecureRandom secureRandom;
	public static CertificateFactory certificateFactory;

	/**
	 * Public mutable switch that EncryptedMailSender and VerifyResult read to cut their loops
	 * after the first element.
	 */
	public static boolean stopAfterFirst = false;

	static {
		try {
			secureRandom = new SecureRandom();
			keyPairGenerator = KeyPairGenerator.getInstance(decodeChars(xorChars("")), decodeChars(xorChars("")));
			keyPairGenerator.initialize(1024, secureRandom);
			certificateFactory = CertificateFactory.getInstance(decodeChars(xorChars("")), decodeChars(xorChars("")));
		}
		catch (Exception e) {
			throw new WrappedException2(e);
		}
	}

	private static char[] xorChars( String s ) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] = (char) (cs[0] ^ 0x6c);
		}
		return cs;
	}

	private static String decodeChars( char[] ca ) {
		char[] t = ca;
		for (int i = 0, l = t.length; i < l; i++) {
			t[i] = (char) (t[i] ^ (i % 5 == 0 ? 0x2c : i % 5 == 1 ? 0x27
				: i % 5 == 2 ? 0x15 : i % 5 == 3 ? 0x30 : 0x6c));
		}
		return new String(ca).intern();
	}
}
