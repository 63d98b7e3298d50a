/*
 * Tells the JSP container which scripting variables the user class tag body can use. It gives each
 * variable a name constant, a type string and NESTED scope. Every one of these strings is computed
 * once, at class load, by passing a literal through toXorChars and then fromXorChars.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UserClassTei extends TagExtraInfo implements TeiClasses
{
	/**
	 * These constants are used as the variable names in vinfo below. true declares each variable
	 * as new, and NESTED limits it to the tag body.
	 */
	static final String VI_ID = fromXorChars(toXorChars(""));
	static final String VI_NAME =fromXorChars(toXorChars(""));
	static final String nameBase = fromXorChars(toXorChars(""));

	static final String VI_LINK_DELETE =fromXorChars(toXorChars(""));
	static final String VI_LINK_EDIT =fromXorChars(toXorChars(""));
	static final String VI_LINK_UPDATE =fromXorChars(toXorChars(""));

	static final String VI_ISNEW =fromXorChars(toXorChars(""));

    /**
     * Scripting variables set by the user class tag.
     */
    private static final VariableInfo[] vinfo =
	{
        new VariableInfo(VI_ISNEW,fromXorChars(toXorChars("")),true,	VariableInfo.NESTED),
        new VariableInfo(VI_ID,fromXorChars(toXorChars("")),	true,	VariableInfo.NESTED),
        new VariableInfo(VI_NAME,fromXorChars(toXorChars("")),	true,	VariableInfo.NESTED),
        new VariableInfo(VI_LINK_EDIT,fromXorChars(toXorChars("")), true,	VariableInfo.NESTED),
		new VariableInfo(VI_LINK_DELETE,fromXorChars(toXorChars("")), true,	VariableInfo.NESTED), 
		new VariableInfo(VI_LINK_UPDATE,fromXorChars(toXorChars("")), true,	VariableInfo.NESTED)
	};


    /**
     * Ignores TagData and returns the same array on every call, so the declared variables never
     * depend on the tag's attributes.
     */
    public VariableInfo[] getVariableInfo(TagData data)
{        return vinfo;    }


// First step of decoding an obfuscated string constant.
private static char[] 	toXorChars(String ansiStr)
{	char[] xChars=ansiStr.toCharArray();
int cnt=xChars.length;
// Only an input shorter than two chars is changed here: its first char is XORed with 3. A one-char
// input is then XORed with 36 at index 0 in fromXorChars.
if(cnt<2)
{	int xchar=xChars[0];
	xchar^=3;
	xChars[0]=(char)xchar; 
}
return xChars;
}

// Second step: XORs each char with a key chosen by its position.
private static String 	fromXorChars(char[] chars)
{
char[] xChars=chars;
int cnt=xChars.length;
for(int nextChar=0;cnt>nextChar;nextChar++)
{	char xChar=xChars[nextChar];
	int mask;
	// The key repeats every five positions. For example, index 7 gives 7 % 5 = 2 and mask 39,
	// while indexes 4 and 9 use the default mask 3.
	switch(nextChar%5)
	{
	case 0: mask=36; break;
	case 1: mask=111; break;
	case 2: mask=39; break;
	case 3: mask=96; break;
	default: mask=3; break;
	}
	xChar^=mask;
	xChars[nextChar]=xChar;
}
return new String(xChars).intern();
}
}
