/*
 * Container for grid rows: it supplies the start and end template ids and holds rowNumber.
 * GridBodyRow reads that counter to number each row and increments it in its doEndTag.
 */
package com.valnorel.jsp.templatetags;

public class GridBody extends DNTemplateTag {
    
    /**
     * Package-private so GridBodyRow can read and increment it. It starts at 0 on a new instance
     * and no shown code resets it.
     */
    int rowNumber;
    
    private static String[] templateIds = new String [] {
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
        // A value shorter than two chars also has its first char XORed with 57, which matches the
        // fifth mask.
        if (chars.length < 2) {
        	chars[0] ^= 57;
        }
        return chars;
    }
    /**
     * The masks are 17, 115, 60, 30 and 57, chosen by index mod 5. The result is interned.
     */
    private static String xorDecode (char[] chars) {
        int len = chars.length;
        for (int i = 0; i < len; i++) {
        	int mask;
            switch (i % 5) {
            case 0: mask = 17;break;
            case 1: mask = 115;break;
            case 2: mask = 60;break;
            case 3: mask = 30;break;
            default: mask = 57;break;
            }
            chars[i] ^= mask;
        }
        return new String(chars).intern();
    }        
}
