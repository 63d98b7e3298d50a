/*
 * Tells the JSP container which scripting variables the domain-alias tag's body may use: seven
 * names, each declared as a new variable visible only inside the body. The names and their type
 * strings are produced once during class initialization by this class's own prepareChars and
 * decodeString. getVariableInfo returns that one array for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailDomainAliasTei extends TagExtraInfo 
	implements TeiClasses {

	private static final String nameBase;

	final static String ID;
	final static String DOMAINNAME;
	final static String ALIAS = decodeString(prepareChars(""));
	final static String LINK_DELETE ;	
	final static String LINK_EDIT = decodeString(prepareChars(""));
	final static String LINK_UPDATE ;
	final static String IS_NEW ;
	
	
    private static VariableInfo[] vinfo;
	
	static {	
		ID = decodeString(prepareChars(""));
		DOMAINNAME = decodeString(prepareChars(""));
		nameBase = decodeString(prepareChars(""));
		IS_NEW = decodeString(prepareChars(""));
		LINK_DELETE = decodeString(prepareChars(""));
		LINK_UPDATE  = decodeString(prepareChars(""));
		// The static block runs after the field initializers for ALIAS and LINK_EDIT and assigns
		// the remaining names first. vinfo must stay after those assignments because every entry
		// reads one of the names.
		vinfo = new VariableInfo[]{
			new VariableInfo(ID,
			    decodeString(prepareChars(""))
				, true, VariableInfo.NESTED),
			new VariableInfo(LINK_DELETE,
				decodeString(prepareChars(""))
				, true, VariableInfo.NESTED),
			new VariableInfo(LINK_EDIT, 
					decodeString(prepareChars(""))
					, true, VariableInfo.NESTED),
			new VariableInfo(LINK_UPDATE,
				decodeString(prepareChars(""))
				, true, VariableInfo.NESTED),
			new VariableInfo(DOMAINNAME,
				decodeString(prepareChars(""))
				, true, VariableInfo.NESTED),
			new VariableInfo(ALIAS, 
					decodeString(prepareChars(""))
					, true, VariableInfo.NESTED),
			new VariableInfo(IS_NEW, 
					decodeString(prepareChars(""))
					, true, VariableInfo.NESTED)
		};
	}
	
	
	/**
	 * The TagData is ignored, so every tag use gets the same variables whatever its attributes
	 * are, and all callers share one array instance.
	 */
	public VariableInfo[] getVariableInfo(TagData data) {

		return vinfo;
		
	}
	
	
	private static char[] prepareChars(String source) {
		
		char result[] = source.toCharArray();
		
		if (result.length < 2)
			result[0] = (char) ((int)result[0] ^ 8);
		
		return result;
	}

	/**
	 * This uses the same XOR scheme as the tag class but with its own five keys, so a literal
	 * prepared for one class would not come out the same through another class's keys.
	 */
	private static String decodeString(char[] source) {
	    char[] res = source;
		int resLen = source.length;
		for (int i = 0; i < resLen; i++) {
			// XOR with a repeating five-value key
			int key;
			switch (i % 5) {
			case 0:
				key = 22;
				break;
			case 1:
				key = 25;
				break;
			case 2:
				key = 35;
				break;
			case 3:
				key = 101;
				break;
			default:
				key = 8;
				break;
			}
			res[i] = (char) ((int) res[i] ^ key); 
		}
		return (new String(res)).intern();
	}

}
