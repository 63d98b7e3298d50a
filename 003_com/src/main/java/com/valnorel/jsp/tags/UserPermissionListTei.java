/*
 * Declares three nested scripting variables, ID, DESCRIPTION and ISENABLED, each with a type
 * string. All names and types are computed once at class load through toXorChars and fromXorChars,
 * and getVariableInfo returns this same array whatever TagData it gets.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UserPermissionListTei extends TagExtraInfo implements TeiClasses
{
	public VariableInfo[] getVariableInfo(TagData data)
	{
		return vinfo;
	}


	static final String DESCRIPTION =fromXorChars(toXorChars(""));
	static final
    String ID =fromXorChars(toXorChars(""));
	static final
     String

			ISENABLED =fromXorChars(toXorChars(""));;

    private static final String nameBase = fromXorChars(toXorChars(""));

	private static VariableInfo[] vinfo =
	{
			new VariableInfo(ID,
					fromXorChars(toXorChars("")),
					true, VariableInfo.NESTED),
			new VariableInfo(DESCRIPTION,
					fromXorChars(toXorChars("")),
					true, VariableInfo.NESTED),
			new VariableInfo(ISENABLED,
					fromXorChars(toXorChars("")),
					true, VariableInfo.NESTED)
	};
    
    // First step of decoding an obfuscated string constant.
    private static
	 char[] 	toXorChars(
	 String ansiStr)
{
	char[] 	xChars=ansiStr.toCharArray();
int cnt=xChars.length;
// A one-char input has its char XORed with 0x12 here and then with 114 at index 0 in fromXorChars.
// Longer inputs are changed only by fromXorChars.
if(cnt<2)
{	int xchar=xChars[0];
	xchar^=0x12;
	xChars[0]=(char)xchar; 
}
return xChars;
}

// Second step: XORs each char with a key chosen by its position.
private static String 	fromXorChars(char[] chars)
{
char[] 	xChars=chars;
int cnt=xChars.length;
for(int nextChar=0;cnt>nextChar;nextChar++)
{	char xChar=xChars[nextChar];
	int mask;
	// The key repeats every five positions. For example, index 8 gives 8 % 5 = 3, so mask 63.
	switch(nextChar%5)
	{
	case 0: mask=114; break;
	case 1: mask=49; break;
	case 2: mask=4; break;
	case 3: mask=63; break;
	default: mask=18; break;
	}
	xChar^=mask;
	xChars[nextChar]=xChar;
}
return new String(xChars).intern();
}
}
