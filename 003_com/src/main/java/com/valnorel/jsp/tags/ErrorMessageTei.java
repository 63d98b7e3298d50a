/*
 * Declares four nested scripting variables for an error tag: three whose class name is
 * attributeTypes[0] and one whose class name is attributeTypes[1]. Names and class names are
 * decoded at class load by toXorChars and decodeString, using their own keys.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ErrorMessageTei extends TagExtraInfo implements TeiClasses {

	private static final String nameBase = decodeString(toXorChars(""));
	static final String VI_TEXT = decodeString(toXorChars(""));
	static final String VI_ISPRESENT = decodeString(toXorChars(""));
	static final String VI_STACKTRACE = decodeString(toXorChars(""));
	static final String VI_HTMLPARAMS = decodeString(toXorChars(""));
	
	/**
	 * This is an instance field, yet it reads the static attributeTypes declared below. That works
	 * because static initialization finishes before any instance exists.
	 */
	private VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo(VI_TEXT, 		attributeTypes[0], true, VariableInfo.NESTED),
		new VariableInfo(VI_STACKTRACE, attributeTypes[0], true, VariableInfo.NESTED),
		new VariableInfo(VI_HTMLPARAMS, attributeTypes[0], true, VariableInfo.NESTED),
		new VariableInfo(VI_ISPRESENT, 	attributeTypes[1], true, VariableInfo.NESTED)
	};
	
	private static String []attributeTypes = new String [] {
		decodeString(toXorChars("")),
		decodeString(toXorChars(""))
	};

    /**
     * The same array is returned for any TagData, so the declared variables never depend on the
     * tag's attributes.
     */
    public VariableInfo [] getVariableInfo(TagData data) {
        return vinfo;
    }
    
	/**
	 * Only a one-character input is XORed here, with 0x63. Longer inputs pass through unchanged.
	 */
	private static char[] toXorChars(String value) {
		char[] c = value.toCharArray();
		if( c.length < 2 ) {
			c[0] = (char)(c[0]^0x63);
		}
		return c;
	}

	private static String decodeString(char[] cc) {
		int l=cc.length;
		int i=0;
		int m;
		for( ; i<l ; ++i ) {
			// The key cycles by index mod 5 through 14, 17, 33, 117 and 99. For example, index 6
			// uses 17.
			switch(i%5) {
			case 0: m= 14;break;
			case 1: m= 17;break;
			case 2: m= 33;break;
			case 3: m= 117;break;
			default: m= 99;
			}
			cc[i] = (char)(cc[i]^m);
		}
		return new String(cc).intern();
	}
}
