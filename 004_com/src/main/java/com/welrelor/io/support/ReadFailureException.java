/*
 * An IOException with a fixed message built once in a static field. Every instance shares that
 * message, so the exception carries no per-failure detail.
 */
package com.welrelor.io.support;

import java.io.IOException;

public class ReadFailureException extends IOException {

	/**
	 * Initialised when the class loads, before any instance exists, so the constructor can pass it
	 * to super.
	 */
	private static String message = xorDecode(xorPrepare(""));
		
	public ReadFailureException() {

		super(message);

	}

	private static char[] xorPrepare(String s) {
		char[] b = s.toCharArray();
		if (b.length < 2) {
			b[0] ^= 0x78;
		}
		return b;
	}

	private static String xorDecode(char[] b) {
		char[] t = b;
		for (int i = 0, l = b.length; i < l; i++) {
			t[i] ^= (i % 5 == 0) ? 0x000d:
					(i % 5 == 1) ? 0x003f:
						(i % 5 == 2) ? '\\':
							(i % 5 == 3) ? 0x0005: 'x';
		}
		return new String(t).intern();
	}

}
