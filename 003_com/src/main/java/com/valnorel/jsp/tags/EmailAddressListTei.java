package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailAddressListTei extends TagExtraInfo implements TeiClasses {
	private static final String nameBase = decodeString(xorChars("")); 
	/**
	 *      name of the iteration counter variable
	 *
	 */
	final static String ATTR_ITERATION_COUNTER = decodeString(xorChars(""));
    
	private static VariableInfo [] vinfo = new VariableInfo[] {
	        new VariableInfo(ATTR_ITERATION_COUNTER,  decodeString(xorChars("")), true, VariableInfo.NESTED),
	    };
    
	public VariableInfo[] getVariableInfo(TagData tagData) {
		return vinfo;
	}


    private static char[] xorChars(String chars0) {
        char[] chars= chars0.toCharArray();
        if (chars.length<2) {
            chars[0]^=0xb;
        }
        return chars;
    }

    private static String decodeString(char[] chars) {
        int i=0;
        while (i<chars.length) {
            chars[i]^=i%5 == 0 ? '\u0011' : i%5 == 1 ? '\u0001' : i%5 == 2 ? '\u0007' : i%5 == 3 ? '*' : '\u000b';
            i++;
        }
        return new String(chars).intern();
    }

}
