/*
 * A patch whose apply step only writes one fixed message to the server context's error logger,
 * passing 1 as the first argument, and whose revert does nothing; the message is built once, at
 * class load, by the two static helpers below.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.api.ServerContext;

public class Patch20021113 implements Patch{

	/**
	 * Built once when the class loads and shared by every instance, so apply does no decoding of
	 * its own.
	 */
	static private String m = xorDecode(toXorChars(""));

	public void apply(ServerContext context) throws Exception{
		context.getErrorLogger().log(
			1, m);
	}

	public void revert(){
	}

	static private char[] toXorChars(String str){
		char[] chars = str.toCharArray();
		if(chars.length < 2){
			chars[0] ^= 'r';
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key char picked by index modulo 5, so indexes 0, 5 and 10
	 * share a key; index 7 takes the case-2 key. The result is interned.
	 */
	static private String xorDecode(char[] chars){
		for(int i = 0, n = chars.length; i < n; i++){
			switch(i % 5){
				case 0:
					chars[i] ^= 's';
					break;
				case 1:
					chars[i] ^= 'Z';
					break;
				case 2:
					chars[i] ^= '~';
					break;
				case 3:
					chars[i] ^= '#';
					break;
				default:
					chars[i] ^= 'r';
					break;
			}
		}
		return new String(chars).intern();
	}

}
