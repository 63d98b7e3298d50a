/*
 * An IOException with a fixed message, thrown by LimitedInputStream when reading goes past its
 * limit. The message is built once in a static field, and every instance shares it.
 */
package com.welrelor.io.support;

import java.io.IOException;

public class LimitExceededException extends IOException {
	/**
	 * Initialised when the class loads, before any instance exists, so the constructor can pass it
	 * to super.
	 */
	private static String message = xorDecode(xorPrepare(""));
	
	public LimitExceededException() {
		super(message);
	}

	private static char[] xorPrepare(String s) {
		char[] b = s.toCharArray();
		if (b.length < 2) {
			b[0] ^= 0x34;
		}
		return b;
	}

	private static String xorDecode(char[] b) {
		char[] t = b;
		for (int i = 0, l = b.length; i < l; i++) {
			t[i] ^= (i % 5 == 0) ? 'h':
					(i % 5 == 1) ? 0x1a:
						(i % 5 == 2) ? '0':
							(i % 5 == 3) ? 'U': 0x34;
		}
		return new String(t).intern();
	}
}
