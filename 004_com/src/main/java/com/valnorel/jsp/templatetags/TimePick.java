/*
 * Collects time-picker tag attributes as named parameters through addParameter, which is inherited
 * from DNTemplateTag, and supplies the start template id. Every parameter name comes from a
 * five-entry table that is built once, when the class loads, by XOR-decoding stored strings.
 */
package com.valnorel.jsp.templatetags;

public class TimePick extends DNTemplateTag {

	/**
	 * The index of each name is fixed by the setters: 0 is the minute interval, 1 the initial
	 * value, 2 the field name, 3 the start template id and 4 onchange.
	 */
	private static String[] paramNames = {
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars("")),
			xorDecode(toXorChars(""))
			};

	public void setFieldname(String fieldname) {
		addParameter(paramNames[2],fieldname);
	}

	protected String getStartTemplateId() {
		return paramNames[3];
	}

	public void setOnchange(String onchange) {
		addParameter(paramNames[4],onchange);
	}

	public void setInitialvalue(String initialvalue) {
		addParameter(paramNames[1],initialvalue);
	}

	public void setMinuteinterval(String minuteinterval) {
		addParameter(paramNames[0],minuteinterval);
	}

	/**
	 * This overload stores the same parameter as the String version, after converting it with
	 * Integer.toString, so 15 becomes "15".
	 */
	public void setMinuteinterval(int interval) {
		addParameter(paramNames[0],Integer.toString(interval));
	}

	/**
	 * Returns the input as a mutable char array; a one-character input is first XORed with the
	 * key's last character and then passed to xorDecode.
	 */
	private static char[] toXorChars(String in)
	{
		char[] xorChars = in.toCharArray();
		if (xorChars.length < 2)
			xorChars[0] ^= 'a';
		return xorChars;
	}

	/**
	 * XORs each char in place with a five-character key chosen by index modulo 5, so index 7 uses
	 * case 2; interning lets equal names share one String instance.
	 */
	private static String xorDecode(char[] xorChars)
	{
		// use 40 bit key
		for (int i=0; i< xorChars.length;i++)
		{
			switch (i%5)
			{
				case 0: xorChars[i] ^= 'Z';break;
				case 1: xorChars[i] ^= 'E';break;
				case 2: xorChars[i] ^= 'D';break;
				case 3: xorChars[i] ^= '&';break;
				default: xorChars[i] ^= 'a'; break;
			}
		}
		// intern string
		return new String(xorChars).intern();
	}

}
