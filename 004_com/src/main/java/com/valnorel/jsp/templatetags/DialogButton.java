/*
 * Button variant that only replaces the start template id with its own constant; all other
 * behaviour comes from Button.
 */
package com.valnorel.jsp.templatetags;

public class DialogButton extends Button {
	private static String templateId = xorDecode(toXorChars(""));
	
	protected String getStartTemplateId() {
		return templateId;
	}
	// Decodes the string constant above.
	private static char[] toXorChars (String value) {
        char[] chars = value.toCharArray();
        // A value shorter than two chars also has its first char XORed with 52, which matches the
        // fifth mask.
        if (chars.length < 2) {
        	chars[0] ^= 52;
        }
        return chars;
    }
    /**
     * The mask cycles through 121, 111, 73, 89 and 52 by index mod 5, so index 5 wraps back to
     * 121. The result is interned.
     */
    private static String xorDecode (char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
        	int mask;
            switch (i % 5) {
            case 0: mask = 121;break;
            case 1: mask = 111;break;
            case 2: mask = 73 ;break;
            case 3: mask = 89;break;
            default: mask = 52;break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }    
}
