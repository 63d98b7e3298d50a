/*
 * Checked exception carrying one of four integer codes. The constructor uses the code as an index
 * into a static message table, which is filled once at class load by passing each stored string
 * through the two XOR helpers.
 */
package com.welrelor.freedom.cache;

public class FreedomException2 extends Exception {
	public static final int CODE_ZERO = 0x00;
	public static final int CODE_ONE = 0x01;
	public static final int CODE_TWO = 0x02;
	public static final int CODE_THREE = 0x03;
	
	/**
	 * The code must be 0 to 3, or the messages lookup throws ArrayIndexOutOfBoundsException before
	 * the exception is built.
	 */
	public FreedomException2(int code) {
		super(messages[code]);
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}
	
	private static final String[] messages = new String[4];
	
	static {
		messages[0x00] = fromXorChars(toXorChars(""));
		messages[0x01] = fromXorChars(toXorChars(""));
		messages[0x02] = fromXorChars(toXorChars(""));
		messages[0x03] = fromXorChars(toXorChars(""));
	}
	
	private static char[] toXorChars(String s) {
		char[] t = s.toCharArray();
		if (t.length < 2) {
			t[0] ^= 0x74;
		}
		return t;
	}
	
	// Decodes in place with a repeating five-value XOR key
	private static String fromXorChars(char[] t) {
		for (int i = 0, length = t.length; i < length; i++) {
			t[i] ^= (i % 5 == 0) ? 0x1b : ((i % 5 == 1) ? 0x36 : ((i % 5 == 2) ? 0x35 : ((i % 5 == 3) ? 0x4b : 0x74)));
		}
		
		return new String(t).intern();
   }
	
	private int code;

}
