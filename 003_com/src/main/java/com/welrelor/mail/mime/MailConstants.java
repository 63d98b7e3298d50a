/*
 * Holds twenty-four public string constants, each built at class load by passing a literal through
 * toXorChars and then xorDecode; the private constructor stops instantiation.
 */
package com.welrelor.mail.mime;

public class MailConstants {


	public static final String constantOne;

	public static final String constantTwo;

	public static final String constantThree;

	public static final String constantFour;

	public static final String constantFive;

	public static final String constantSix;

	public static final String constantSeven;

	public static final String constantEight;

	public static final String constantNine;

	public static final String constantTen;

	public static final String constantEleven;

	public static final String constantTwelve;

	public static final String constantThirteen = xorDecode(toXorChars(""));

	public static final String constantFourteen;

	public static final String constantFifteen;

	public static final String constantSixteen;

	public static final String constantSeventeen;

	public static final String constantEighteen;

	public static final String constantNineteen;

	public static final String constantTwenty;

	public static final String constantTwentyOne;

	public static final String constantTwentyTwo;

	public static final String constantTwentyThree;

	public static final String constantTwentyFour;


	static {
		// These run in this textual order, not numeric order. constantThirteen is set by its own
		// initializer, which runs first because it appears earlier in the source. Each blank final
		// here must be assigned exactly once or the class won't compile.
		constantTwo         = xorDecode(toXorChars(""));
		constantSix         = xorDecode(toXorChars(""));
		constantFive        = xorDecode(toXorChars(""));
		constantTwentyTwo   = xorDecode(toXorChars(""));
		constantTwentyOne   = xorDecode(toXorChars(""));
		constantTwentyThree = xorDecode(toXorChars(""));
		constantEight       = xorDecode(toXorChars(""));
		constantSixteen     = xorDecode(toXorChars(""));
		constantFifteen     = xorDecode(toXorChars(""));
		constantFour        = xorDecode(toXorChars(""));
		constantEighteen    = xorDecode(toXorChars(""));
		constantTwelve      = xorDecode(toXorChars(""));
		constantThree       = xorDecode(toXorChars(""));
		constantTen         = xorDecode(toXorChars(""));
		constantFourteen    = xorDecode(toXorChars(""));
		constantEleven      = xorDecode(toXorChars(""));
		constantTwenty      = xorDecode(toXorChars(""));
		constantSeven       = xorDecode(toXorChars(""));
		constantTwentyFour  = xorDecode(toXorChars(""));
		constantOne         = xorDecode(toXorChars(""));
		constantNineteen    = xorDecode(toXorChars(""));
		constantNine        = xorDecode(toXorChars(""));
		constantSeventeen   = xorDecode(toXorChars(""));
	}


	private MailConstants() {
	}


	/**
	 * Turns an encoded string into a character array; a single character
	 * is toggled on its own.
	 */
	private static char[] toXorChars(String str) {
		char[] chars = str.toCharArray();
		// A one-character input is XORed here with 0x03. xorDecode then XORs index 0 with 0x0A, so
		// that character ends up XORed with 0x09 in total. Longer inputs skip this step.
		if( chars.length < 2) chars[0] ^= 0x03;

		return chars;
	}

	/**
	 * Decodes the characters with a repeating five-value XOR key.
	 */
	private static String xorDecode(char[] chars) {
		// XOR-Decode the chars.
		for( int i = 0, n = chars.length; i < n; i++) {

			// The key cycles by index mod 5: indexes 0 to 4 use 0x0A, 0x54, 0x65, 0x52, 0x03. For
			// example, index 7 (7 % 5 = 2) uses 0x65. Since XOR undoes itself, applying the same
			// key twice returns the input. The result is interned, so equal constants share one
			// instance.
			chars[i] = (char) (chars[i] ^ (char) ( (i % 5 == 0)
					? 0x0A
					: (i % 5 == 1)
					? 0x54
					: (i % 5 == 2)
					? 0x65
					: (i % 5 == 3)
					? 0x52
					: 0x03));
		}

		// Return the xor-decoded String.
		return new String(chars).intern();
	}
}
