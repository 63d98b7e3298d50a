/*
 * Declares the nested scripting variables a JSP tag makes available inside its body, covering
 * message fields and action links. Each variable name and class name is built when the class
 * loads, by passing a literal through toXorChars and then decodeString. The static fields
 * initialize in the order written, so every VI_ constant is already set by the time vinfo is built
 * from them. getVariableInfo hands back that one prebuilt array on every call.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailTei extends TagExtraInfo implements TeiClasses {

	static final String nameBase = decodeString(toXorChars(""));

	/**
	 * These constants are package-private, so other classes in this package can use the same
	 * variable names, and each is decoded once during class initialization. Because decodeString
	 * interns its result, equal names share one String instance.
	 */
	static final String VI_ID = decodeString(toXorChars(""));
	static final String VI_FROMNAME = decodeString(toXorChars(""));
	static final String VI_FROM = decodeString(toXorChars(""));
	static final String VI_TONAME = decodeString(toXorChars(""));
	static final String VI_TO = decodeString(toXorChars(""));
	static final String VI_CC = decodeString(toXorChars(""));
	static final String VI_BCC = decodeString(toXorChars(""));
	static final String VI_HAS_BCC = decodeString(toXorChars(""));
	static final String VI_SUBJECT = decodeString(toXorChars(""));
	static final String VI_HTMLBODY = decodeString(toXorChars(""));
	static final String VI_HASHTMLBODY = decodeString(toXorChars(""));
	static final String VI_BODY = decodeString(toXorChars(""));
	static final String VI_MAIL_IDENTITY = decodeString(toXorChars(""));
	static final String VI_HEADERS = decodeString(toXorChars(""));
	static final String VI_DATE = decodeString(toXorChars(""));
	static final String VI_ISSENT = decodeString(toXorChars(""));
	static final String VI_ISREAD = decodeString(toXorChars(""));
	static final String VI_ISRAW = decodeString(toXorChars(""));
	static final String VI_HASATTACHMENTS = decodeString(toXorChars(""));
	static final String VI_NUMATTACHMENTS = decodeString(toXorChars(""));
	static final String VI_INREPLYTO = decodeString(toXorChars(""));
	static final String VI_PRIORITY = decodeString(toXorChars(""));
	static final String VI_PRIORITYICON = decodeString(toXorChars(""));
	static final String VI_READRECEIPT = decodeString(toXorChars(""));
	static final String VI_THREADID = decodeString(toXorChars(""));
	static final String VI_LINKVIEW = decodeString(toXorChars(""));
	static final String VI_LINKDELETE = decodeString(toXorChars(""));
	static final String VI_LINKMARKASSPAM = decodeString(toXorChars(""));
	static final String VI_LINKMARKASNOTSPAM = decodeString(toXorChars(""));
	static final String VI_LINKREPLY = decodeString(toXorChars(""));
	static final String VI_LINKREPLYALL = decodeString(toXorChars(""));
	static final String VI_LINKFORWARD = decodeString(toXorChars(""));
	static final String VI_LINKEDIT = decodeString(toXorChars(""));
	static final String VI_LINKSEND = decodeString(toXorChars(""));
	static final String VI_LINKSENDREADRECEIPT = decodeString(toXorChars(""));
	static final String VI_LINKVIEWTHREAD = decodeString(toXorChars(""));
	
	/**
	 * Static and built once, this array is shared by every tag use. Each entry's second argument
	 * is the variable's class name, decoded the same way as the names. The third argument, true,
	 * asks the container to declare the variable. NESTED limits the variable to the tag body.
	 */
	private static final VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo(VI_ID,												decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_FROMNAME, 										decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_FROM, 											decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_TONAME, 										decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_TO, 											decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_CC, 											decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_BCC, 											decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_HAS_BCC, 										decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_SUBJECT, 									    decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_BODY, 										    decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_HEADERS,                                        decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_MAIL_IDENTITY,                                  decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_HTMLBODY, 										decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_HASHTMLBODY, 									decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_DATE, 									        decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ISREAD, 									    decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_HASATTACHMENTS, 								decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_NUMATTACHMENTS, 								decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINKVIEW, 									    decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINKDELETE, 									decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINKMARKASSPAM, 								decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINKMARKASNOTSPAM, 								decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINKREPLY, 									    decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINKREPLYALL, 									decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINKFORWARD, 									decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINKEDIT,									    decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINKSEND,									    decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINKSENDREADRECEIPT,							decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_LINKVIEWTHREAD,									decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ISSENT, 									    decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_ISRAW, 									        decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_INREPLYTO, 									    decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_PRIORITY, 									    decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_READRECEIPT, 									decodeString(toXorChars("")), true, VariableInfo.NESTED),
		new VariableInfo(VI_THREADID, 									    decodeString(toXorChars("")), true, VariableInfo.NESTED)
	};
	
	
	/**
	 * This ignores the TagData, so every use of the tag declares the same variables whatever its
	 * attributes are. Callers get the shared array itself rather than a copy, so any change to its
	 * elements would show up in later calls.
	 */
	public VariableInfo [] getVariableInfo(TagData data) {
		return vinfo;
	}
	
	/**
	 * Only a one-character input is changed here: its char is XORed with 0x3f. Inputs of two or
	 * more chars come back as their plain char array, so decodeString alone transforms them. For
	 * example, a single char is XORed with 0x3f here and then with 27 in decodeString.
	 */
	private static char[] toXorChars(String value) {
		char[] c = value.toCharArray();
		if( c.length < 2 ) {
			c[0] = (char)(c[0]^0x3f);
		}
		return c;
	}

	/**
	 * Each char is XORed in place with a key chosen by its index mod 5: 27, 36, 47, 107, then 63.
	 * So indexes 0 and 5 both use 27, and index 7 uses 47.
	 */
	private static String decodeString(char[] cc) {
		int l=cc.length;
		int i=0;
		int m;
		for( ; i<l ; ++i ) {
			switch(i%5) {
			case 0: m= 27;break;
			case 1: m= 36;break;
			case 2: m= 47;break;
			case 3: m= 107;break;
			default: m= 63;
			}
			// Writing back into cc is safe because the array comes from toCharArray, so the String
			// it started from is left as it was.
			cc[i] = (char)(cc[i]^m);
		}
		// Interning makes every decoded name a canonical instance, the same object as any other
		// interned String with that content.
		return new String(cc).intern();
	}

}
