/*
 * Supplies shared string constants, each built once when the class loads by passing a literal
 * through toXorChars and then xorDecode. value22 is set in its field initializer and the other
 * twenty-three in the static block, in no required order, since each assignment stands alone.
 * Every result is interned, so equal contents share one instance.
 */
package com.welrelor.mail.mime;

public class MailStrings {

	public static final String value01;
	public static final String value02;
	public static final String value03;
	public static final String value04;
	public static final String value05;
	public static final String value06;
	public static final String value07;
	public static final String value08;
	public static final String value09;
	public static final String value10;
	public static final String value11;
	public static final String value12;
	public static final String value13;
	public static final String value14;
	public static final String value15;
	public static final String value16;
	public static final String value17;
	public static final String value18;
	public static final String value19;
	public static final String value20;
	public static final String value21;
	public static final String value22 = xorDecode(toXorChars(""));
	public static final String value23;
	public static final String value24;

	static {
		// A static final field must be assigned exactly once before class initialization ends, so
		// each line here is the only assignment of its field.
		value02 = xorDecode(toXorChars(""));
		value07 = xorDecode(toXorChars(""));
		value23 = xorDecode(toXorChars(""));
		value09 = xorDecode(toXorChars(""));
		value13 = xorDecode(toXorChars(""));
		value20 = xorDecode(toXorChars(""));
		value16 = xorDecode(toXorChars(""));
		value18 = xorDecode(toXorChars(""));
		value03 = xorDecode(toXorChars(""));
		value21 = xorDecode(toXorChars(""));
		value06 = xorDecode(toXorChars(""));
		value19 = xorDecode(toXorChars(""));
		value10 = xorDecode(toXorChars(""));
		value04 = xorDecode(toXorChars(""));
		value24 = xorDecode(toXorChars(""));
		value17 = xorDecode(toXorChars(""));
		value11 = xorDecode(toXorChars(""));
		value01 = xorDecode(toXorChars(""));
		value05 = xorDecode(toXorChars(""));
		value14 = xorDecode(toXorChars(""));
		value08 = xorDecode(toXorChars(""));
		value15 = xorDecode(toXorChars(""));
		value12 = xorDecode(toXorChars(""));
	}

	/**
	 * Private, so the class is used only through its static fields.
	 */
	private MailStrings() {
	}

	/**
	 * Applies one fixed XOR to the first character only when the input is shorter than two
	 * characters; longer inputs come back unchanged.
	 */
	private static char[] toXorChars(String s) {
		int xorValue = 0x16;
		char[] chars = s.toCharArray();
		if (chars.length < 2) {
			chars[0] = (char)(((int) chars[0]) ^ xorValue);
		}
		return chars;
	}

	private static String xorDecode(char[] chars) {
		char[] decode = chars;
		for (int i=0, j=decode.length; i<j; i++) {
			// The key repeats every five positions: index 7 gives 7 % 5 = 2, so that character is
			// XORed with 81. Running the same pass twice restores the input, because XOR with the
			// same key undoes itself.
			decode[i] = (char)(((int) decode[i]) ^ (name(i % 5)));
		}
		return new String(decode).intern();
	}

	// Key value for each position in the cycle of five
	private static int name(int rem) {
		switch (rem) {
			case 0: return 29; case 1: return 29; case 2: return 81; case 3: return 92; case 4: return 22;
			// Not reached from xorDecode, whose index is never negative, so the remainder is 0 to
			// 4.
			default: return 22;
		}
	}

}
