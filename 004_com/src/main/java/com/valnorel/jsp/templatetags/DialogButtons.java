/*
 * MenuSub subclass that supplies its own start and end template ids from a two-entry constant
 * table: the first entry opens the output and the second closes it.
 */
package com.valnorel.jsp.templatetags;

public class DialogButtons extends MenuSub {
	
	private static String templateIds [] = new String [] {
		xorDecode(toXorChars("")),
		xorDecode(toXorChars(""))
	};
	
	protected String getStartTemplateId() {
		return templateIds[0];
	}
	protected String getEndTemplateId() {
		return templateIds[1];
	}
	 // Decodes the string constants above.
	 private static char[] toXorChars (String value) {
	        char[] chars = value.toCharArray();
	        // A value shorter than two chars also has its first char XORed with 55, which matches
	        // the fifth mask.
	        if (chars.length < 2) {
	        	chars[0] ^= 55;
	        }
	        return chars;
	 }
	 /**
	  * Each char is XORed with 39, 15, 23, 38 or 55, chosen by index mod 5; for example, index 8
	  * gives 3 and uses 38. The result is interned.
	  */
	 private static String xorDecode (char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
        	int mask;
            switch (i % 5) {
            case 0: mask = 39;break;
            case 1: mask = 15;break;
            case 2: mask = 23;break;
            case 3: mask = 38;break;
            default: mask = 55;break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
	 }
}
