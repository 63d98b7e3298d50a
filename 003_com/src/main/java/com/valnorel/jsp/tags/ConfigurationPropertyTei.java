/*
 * Declares to the JSP container one scripting variable, VALUE, typed by variableType, declared new
 * and NESTED, so it exists only inside the tag body. vinfo is an instance field, so it is built
 * per instance after the static block has already set VALUE.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ConfigurationPropertyTei
		extends TagExtraInfo implements TeiClasses {

    static final String VALUE;

    static private final String nameBase;
    static private String variableType = 

    decodeString(stringToChars(""));

	//  Scripting variable information
    private VariableInfo[] vinfo = {
        new VariableInfo(VALUE, variableType, true, VariableInfo.NESTED)
    };


    /**
     * The same array is returned whatever the tag's attributes are.
     */
    public VariableInfo[] getVariableInfo(TagData data) {
        return vinfo;
    }


	
	// Intenals    
    private static char[] stringToChars(String string) {
        char[] chars = string.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 62;
        }
        return chars;
    }
    
    /**
     * XORs each char with one of five keys picked by index modulo 5, e.g. index 3 uses 50, and
     * interns the result.
     */
    private static String decodeString(char[] chars) {
        int length = chars.length;
        char[] buffer = chars;
        for(int i = 0; length > i; i++) {
            buffer[i] = (char)(buffer[i] ^ (i % 5 == 0 ? 118 : (i % 5 == 1 ? 120 : (i % 5 == 2 ? 122 : (i % 5 == 3 ? 50 : 62)))));
        }
        return new String(buffer).intern();
    }
    
    static {
        nameBase = decodeString(stringToChars(""));
        VALUE = decodeString(stringToChars(""));
    }

}
