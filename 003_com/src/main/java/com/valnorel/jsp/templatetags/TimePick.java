/*
 * JSP tag whose setters pass each attribute value to the inherited addParameter, keyed by entries
 * of a static table of decoded strings; another entry in the table names the start template.
 */
package com.valnorel.jsp.templatetags;

public class TimePick extends DNTemplateTag {

	/**
	 * Built once when the class loads, and indices 0 to 4 are used by the methods below, so
	 * reordering the table changes which parameter each setter fills.
	 */
	private static String[] strings = {
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars("")),
		decodeString(decodeChars(""))
	};

	public void setFieldname(String value) {
		addParameter(strings[2], value);
	}

	@Override
	protected String getStartTemplateId() {
		return strings[1];
	}

	public void setOnchange(String value) {
		addParameter(strings[0], value);
	}

	public void setInitialvalue(String value) {
		addParameter(strings[4], value);
	}

	public void setMinuteinterval(String value) {
		addParameter(strings[3], value);
	}

	/**
	 * Converts the number to decimal text so both overloads store the same form; for example, 15
	 * is stored as "15".
	 */
	public void setMinuteinterval(int value) {
		addParameter(strings[3], Integer.toString(value));
	}

  /**
   * Only a one-character input is changed here: its single char is XORed with 0x50 before
   * decodeString runs.
   */
  private static char[] decodeChars(String str) {
    char[] chars = str.toCharArray();
    if (chars.length < 2)
      chars[0] = (char) (chars[0] ^ 0x50);
    return chars;
  }

  private static String decodeString(char[] str) {
    // XOR each character with a key repeating every five positions
    for (int i = 0, length = str.length; i < length; i++) {
      // The key for position i is entry i mod 5 of 0x0b, 0x12, 0x70, 0x53, 0x50; for example,
      // index 7 uses 0x70. The array passed in is overwritten in place.
      switch (i % 5) {
        case 0:
          str[i] = (char) (str[i] ^ 0x0b);
          break;
        case 1:
          str[i] = (char) (str[i] ^ 0x12);
          break;
        case 2:
          str[i] = (char) (str[i] ^ 0x70);
          break;
        case 3:
          str[i] = (char) (str[i] ^ 0x53);
          break;
        default:
          str[i] = (char) (str[i] ^ 0x50);
      }
    }
    return new String(str).intern();
  }
}
