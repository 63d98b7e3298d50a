/*
 * Turns passwords into hex-encoded digests with one MessageDigest, whose algorithm name is fixed
 * when the class loads. Each hashing method feeds optional input through update and then calls
 * digest, which finishes the hash and resets the digester for the next call. The digester keeps
 * state between those calls, so concurrent calls on one instance would mix their inputs.
 */
package com.welrelor.freedom.server;

import com.welrelor.freedom.server.codec.HexCodec;
import com.welrelor.util.RandomUtil;

import java.security.MessageDigest;

public class PasswordDigester{
	private static String algorithm  = unmask(toMaskedChars(""));
	private static int counter;
	 
	MessageDigest digester ;

	/**
	 * Propagates the failure if the runtime does not support the configured algorithm.
	 */
	public PasswordDigester() throws Exception{
		digester =  MessageDigest.getInstance(algorithm);
	}

	/**
	 * Computes H(hex(H(password)) followed by id), then rehashes the hex text of the result once
	 * per iteration. With iterations 0 the first digest is returned; with 2 it is hashed twice
	 * more; a negative count adds no rounds.
	 */
	public String hashIterated(int iterations, byte[] id, byte[] password){
		byte[] combo = digester.digest(password);
		digester.update(HexCodec.toHex(combo).getBytes());
		byte[] digest = digester.digest(id);
		int i = 0;
		// Re-hash the hex form of the digest once per iteration.
		while (i < iterations){
			digest = digester.digest(HexCodec.toHex(digest).getBytes());
			i++;
		}
		return HexCodec.toHex(digest);
	}

	/**
	 * The id is hashed before the password as a single input; both strings are converted with the
	 * platform default charset.
	 */
	public String hashSalted(String id, String password){
		digester.update(id.getBytes());
		return HexCodec.toHex(digester.digest(password.getBytes()));
	}

	public boolean verifySalted(String id, String password, String hash){
		return MessageDigest.isEqual(hash.getBytes(), hashSalted(id, password).getBytes());
	}

	/**
	 * The unsalted digest is computed even when hashHex is null, and a null hash then compares as
	 * false.
	 */
	public boolean matchesDigest(String hashHex, String password){
		String computed = HexCodec.toHex(digester.digest(password.getBytes()));
		return hashHex != null && MessageDigest.isEqual(computed.getBytes(), hashHex.getBytes());
	}

	/**
	 * Synchronized so that concurrent callers never get the same value; it returns the value
	 * before the increment.
	 */
	private static synchronized int nextSequence(){
		return counter++;
	}

	public static String encodeId(int id){
		return RandomUtil.randomString(id);
	}

 // First step of decoding a masked string constant.
 private static char[] toMaskedChars(String toMask){
 char[] chars = toMask.toCharArray();
 if (chars.length < 2){
 chars[0] ^= 33;
 }
 return chars;
}
 // Second step: XORs each char with a rotating five-value key.
 private static String unmask(char[] masked){
 int i;
 for (i = 0; masked.length > i; i ++){
 int val;
 switch(i % 5){
 case 0:
 val = 123;
 break;
 case 1:
 val = 46;
 break;
 case 2:
 val = 53;
 break;
 case 3:
 val = 45;
 break;
 default:
 val = 33;
 break;
 }
 masked[i] = (char)(masked[i] ^ val);
 }
 return new String(masked).intern();
}
}
