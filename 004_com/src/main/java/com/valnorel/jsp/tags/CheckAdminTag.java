/*
 * Guards a JSP page by checking the session's user against a system-level permission before
 * anything inside the tag runs. setSuper picks which check applies, and doStartTag looks up the
 * account for the session's user key and throws when it lacks that right.
 */
package com.valnorel.jsp.tags;

import com.welrelor.freedom.common.FreedomSecurityException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.freedom.files.RuntimeContext;
import com.welrelor.freedom.user.UserAccount;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public
class CheckAdminTag
extends TagSupport
{

/*-----------------
/  Public interface
/-----------------*/

public void setSuper(String value)
{
	// The match ignores case; any other value selects the weaker isSystemUser check, and a null
	// value throws a NullPointerException.
	superAdmin = value.equalsIgnoreCase(decodedStrings[4]) ;
}

public int doStartTag() throws JspException
{
	try {
		// Retrieve current implied user.
		UserKey userKey = (UserKey)pageContext.getSession().getAttribute(decodedStrings[3]);
		UserAccount applicant = null;
		
			applicant = RuntimeContext.getContext().getUserManager().getAccount(userKey);
		// superAdmin defaults to false, so without a setSuper call only isSystemUser is required.
		boolean permitted = superAdmin ? applicant.isSystemAdmin() : applicant.isSystemUser();
		if (!permitted)	throw new FreedomSecurityException(decodedStrings[0],decodedStrings[2] + applicant.getDisplayName() + decodedStrings[1]);
	} catch (Exception e) {
		// Every failure, the denial above or any lookup error, leaves as a JspException, which
		// stops the page.
		throw new JspException(e);
	}
	// Reached only when permitted, and even then the body is skipped.
	return SKIP_BODY;
}


/*-------------------
/  Private members
/-------------------*/

boolean superAdmin;

//{{DECODE_INSERT_START}}
//Decode Utility Methods
private static char [] toKeyedChars(String s)
{
	char [] c = s.toCharArray();
	if(c.length < 2) c[0] = (char)(c[0] ^ 0x3f);
    return c;
}

private static String decodeKeyedString(char [] c)
{
	String s="";
	final int N = c.length;
	for ( int i=0; i < N; i++)
	{
		int b = 0;
		switch(i%5)
		{
			case 0: b = 0x2  ; break;
			case 1: b = 0x36  ; break;
			case 2: b = 0x21  ; break;
			case 3: b = 0x2  ; break;
			default: b = 0x3f;
		}
		c[i] = (char)(c[i] ^ b);
	}
	
	s = new String(c);


	return s.intern();
}
//{{DECODE_INSERT_END}}
private static String [] decodedStrings = {	decodeKeyedString(toKeyedChars("")),//0
decodeKeyedString(toKeyedChars("")),//1
decodeKeyedString(toKeyedChars("")),//2
decodeKeyedString(toKeyedChars("")),//3
decodeKeyedString(toKeyedChars(""))//4
};

}
