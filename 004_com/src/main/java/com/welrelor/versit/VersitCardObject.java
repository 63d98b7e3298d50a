package com.welrelor.versit;

/**
 * A VersitObject with a fixed type name.
 */
class VersitCardObject extends VersitObject
{
	private static String typeNameEncoded = fromXorChars(toXorChars(""));

	public VersitCardObject()
	{
		super();
	}

	String typeName() {
		return typeNameEncoded;
	}
	private static char[] toXorChars(String str)
	{
		char [] chars = str.toCharArray();
		// single characters get an extra mask
		if (chars.length < 2) {
			chars[0] ^= (char)0x3F;
		}
		return chars;
	}
	private static String fromXorChars(char [] chars)
	{
		int len = chars.length;
		int mods[] = {
			(int)0x01, (int)0x27, (int)0x06, (int)0x43, (int)0x3F
		};

		// every character is masked with a repeating five-value key
		for (int i = 0; i < len; i++) {
			chars[i] ^= mods[i % 5];
		}
		return (new String(chars)).intern();
	}
}
