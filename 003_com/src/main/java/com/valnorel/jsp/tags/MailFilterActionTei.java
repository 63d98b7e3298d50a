/*
 * Tells the JSP container which scripting variables the filter-action tag's body gets: the nine
 * names held in the VI_ constants, each declared new and scoped to the body. The names, and the
 * type string paired with each, are produced at class load by this class's prepareChars and
 * decodeString. getVariableInfo ignores its TagData and returns the one static array to every
 * caller.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailFilterActionTei extends TagExtraInfo 
	implements TeiClasses {

	
	private static final String nameBase = decodeString(
	    prepareChars(""));

	/*
	 * vinfo names
	 */
	final static String VI_ID = decodeString(prepareChars(""));
	final static String VI_IS_NEW = decodeString(prepareChars(""));
	final static String VI_ACTION = decodeString(prepareChars(""));
	final static String VI_PARAM2 =decodeString(prepareChars(""));
	final static String VI_LINKEDIT = decodeString(prepareChars(""));
	final static String VI_PARAM1 = decodeString(prepareChars(""));
	final static String VI_LINKDELETE = decodeString(prepareChars(""));
	final static String VI_LINKUPDATE = decodeString(prepareChars(""));
	final static String VI_DESTINATION = decodeString(prepareChars(""));
	
	/**
	 * The entry order differs from the constant declarations. This initializer reads all nine VI_
	 * constants, so it has to stay below them because static fields initialize from top to bottom.
	 */
	private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo(VI_ID, decodeString(prepareChars("") )
		    , true, VariableInfo.NESTED),
		    
		new VariableInfo(VI_ACTION, 
            	decodeString(prepareChars("") )
            	, true, VariableInfo.NESTED),
            	
		new VariableInfo(VI_DESTINATION, 
            decodeString(prepareChars("") )
            , true, VariableInfo.NESTED),
            
        new VariableInfo(VI_PARAM1, 
            	decodeString(prepareChars("") )
            	, true, VariableInfo.NESTED),
            			
        new VariableInfo(VI_PARAM2, 
            decodeString(prepareChars("") )
            , true, VariableInfo.NESTED),
            			
		new VariableInfo(VI_IS_NEW, 
            	decodeString(prepareChars(""))
            	, true, VariableInfo.NESTED),
            			
		new VariableInfo(VI_LINKEDIT, 
            	decodeString(prepareChars("") )
            	, true, VariableInfo.NESTED),
        	
		new VariableInfo(VI_LINKDELETE, 
            	decodeString(prepareChars("") )
            	, true, VariableInfo.NESTED),
            	
		new VariableInfo(VI_LINKUPDATE, 
            	decodeString(prepareChars("") )
            	, true, VariableInfo.NESTED)
	};
	
	
	
	public VariableInfo[] getVariableInfo(TagData td) {
		return vinfo;
	}
	
	
	/**
	 * toCharArray gives a fresh array, so decodeString may overwrite it. For arrays shorter than
	 * two chars, the first char is XORed with 104 before decoding, so a one-char literal c ends up
	 * as c^104^85.
	 */
	private static char[] prepareChars(String source) {
		char result[] = source.toCharArray();
		if (result.length < 2)
			result[0] = (char) ((int)result[0] ^ 104);
		return result;
	}

	/**
	 * Index i uses the key at i % 5; for example, i = 6 takes the case-1 value 117. The array is
	 * overwritten in place, and the interned String built from it is returned.
	 */
	private static String decodeString(char[] source) {
	    char[] res = source;
		int resLen = source.length;
		for (int i = 0; i < resLen; i++) {
			// XOR with a repeating five-value key
			int key;
			switch (i % 5) {
			case 0:
				key = 85;
				break;
			case 1:
				key = 117;
				break;
			case 2:
				key = 68;
				break;
			case 3:
				key = 16;
				break;
			default:
				key = 104;
				break;
			}
			res[i] = (char) ((int) res[i] ^ key); 
		}
		return (new String(res)).intern();
	}
	
	
	
}
