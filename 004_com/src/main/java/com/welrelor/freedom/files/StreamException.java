/*
 * An IOException that keeps its detail string separately, with a fixed prefix added to the
 * message. StagedFileOutput catches it from the quota check and discards the staged file.
 */
package com.welrelor.freedom.files;

import java.io.IOException;

public class StreamException extends IOException {
	public String detail;
	/**
	 * The prefix is built once, when the class loads, and is shared by all instances.
	 */
	private static String messagePrefix = xorDecode(toCharBuffer(""));
	
	public StreamException(String detail) {
		super(messagePrefix + detail + "");
		this.detail = detail;
	}
	
	private static char[] toCharBuffer(String symbols) {
		char[] X = symbols.toCharArray();
		if (X.length < 2)
			X[0] ^= 0x74;
		
		return X;
	}
	
	/*
	 * Decodes an obfuscated string constant with a repeating five-value XOR key.
	 */
	private static String xorDecode(char[] X) {
		for (int i = 0; X.length > i; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 70;
					break;
				case 1:
					key = 71;
					break;
				case 2:
					key = 8;
					break;
				case 3:
					key = 83;
					break;
				default:
					key = 116;
					break;
			}
			X[i] ^= key;
		}
		return new String(X).intern();
	}
}
