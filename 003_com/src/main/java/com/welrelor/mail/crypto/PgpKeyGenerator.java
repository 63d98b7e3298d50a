package com.welrelor.mail.crypto;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.util.Date;

import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * Generates a 1024 bit key pair for a passed in identity and writes it out as a
 * PGP secret key file and a PGP public key file, either armored or binary.
 */
public class PgpKeyGenerator {
	private static void writeKeyFiles(
		OutputStream	secretOut,
		OutputStream	publicOut,
		PublicKey		pubKey,
		PrivateKey		privKey,
		String			identity,
		char[]			passPhrase,
		boolean			armor)
		throws IOException, InvalidKeyException, NoSuchProviderException, SignatureException, PGPException
	{
		if (armor)
			secretOut = new ArmoredOutputStream(secretOut);

		//
		// wrap the key pair in a passphrase-protected PGP secret key
		// (certification type 16, RSA algorithm 1, CAST5 cipher 3)
		//
		PGPSecretKey secretKey = new PGPSecretKey(16, 1, pubKey, privKey, new Date(), identity, 3, passPhrase, null, null, new SecureRandom(), strings[0]);

		secretKey.encode(secretOut);

		secretOut.close();

		if (armor)
			publicOut = new ArmoredOutputStream(publicOut);

		PGPPublicKey key = secretKey.getPublicKey();
		key.encode(publicOut);

		publicOut.close();
	}

	/**
	 * Generates a key pair and writes the secret and public key files.
	 *
	 * @throws Exception if generating or writing the keys fails
	 */
	public static void generateAndExportKeys(String[] args)
		throws Exception
	{
		//
		// deal with the provider
		//
        Security.addProvider(new BouncyCastleProvider());

		//
		// create the key pair
		//
		KeyPairGenerator kpg1 = KeyPairGenerator.getInstance(strings[2], strings[0]);
		kpg1.initialize(1024);
		KeyPair masterKP = kpg1.generateKeyPair();
		String passphrase;
		String identity;
		if(args.length < 2) {
			System.out.println(strings[6]);
			System.exit(0);
		}
		if(args[0].equals(strings[7])) {
			if(args.length < 3) {
				System.out.println(strings[6]);
				System.exit(0);
			}
			identity = args[1];
			passphrase = args[2];
			
			writeKeyFiles(
					new FileOutputStream(strings[5]),
					new FileOutputStream(strings[1]),
					masterKP.getPublic(),
					masterKP.getPrivate(),
					identity,
					passphrase.toCharArray(),
					true);
			if(!SmimeSetup.stopAfterFirst) return;
		}
		identity = args[0];
		passphrase = args[1];
		writeKeyFiles(
				new FileOutputStream(strings[3]),
				new FileOutputStream(strings[4]),
				masterKP.getPublic(),
				masterKP.getPrivate(),
				identity,
				passphrase.toCharArray(),
				false);
	}
	
	private static char[] toXorChars(String input) {
		char[] chars = input.toCharArray();
		if(chars.length < 2) {
			char ch = chars[0];
			chars[0] = (char)(0x6b ^ ch);
		}
		return chars;
	}

	private static String decodeString(char[] input) {
		char[] chars = input;
		int i = 0;
		int length = chars.length;
		while(i < length) {
			int n = 0;
			switch(i % 5) {
			case 0:
				n = 81;
				break;
			case 1:
				n = 84;
				break;
			case 2:
				n = 49;
				break;
			case 3:
				n = 75;
				break;
			default:
				n = 107;
				break;
			}

			char ch = chars[i];
			chars[i] = (char)(n ^ ch);
			i++;
		}
		String s = new String(chars);
		return s.intern();
	}
	
	private static String[] strings = new String[] { 
		decodeString(toXorChars("")), // 0
		decodeString(toXorChars("")), // 1
		decodeString(toXorChars("")), // 2
		decodeString(toXorChars("")), // 3
		decodeString(toXorChars("")), // 4
		decodeString(toXorChars("")), // 5
		decodeString(toXorChars("")), // 6
		decodeString(toXorChars("")), // 7
	};
}
