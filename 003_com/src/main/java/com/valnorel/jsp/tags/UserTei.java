/*
 * Tells the JSP container which twenty-one nested scripting variables the user tag body can use,
 * pairing each name constant with a type string. Every name and type is computed at class load
 * through toXorChars and fromXorChars. The container sees the variables in the order of the vinfo
 * array, not the order of the declarations above it. getVariableInfo returns that one array
 * whatever TagData it receives.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UserTei extends TagExtraInfo implements TeiClasses
{
    /**
     * The name constants are package-visible static finals, so other classes in this package can
     * refer to them. Each one calls both helpers during static initialisation, in the order the
     * declarations appear.
     */
    static
     final String
			ID =fromXorChars(toXorChars(""));
    static final String LINK_DELETE = fromXorChars(toXorChars(""));
    
    
    static final String LINK_CLEAR_SYNCML= fromXorChars(toXorChars(""));
	
    static final String LINK_EDIT = fromXorChars(toXorChars(""));
    static final
     String
			LINK_UPDATE =fromXorChars(toXorChars(""));
    static final
     String
			LINK_RECALC_DISK_USAGE =fromXorChars(toXorChars(""));
    static final
    String
			USERNAME =fromXorChars(toXorChars(""));;
	/**
	 * A single declaration with comma-separated declarators creates PASSWORD through STATUS. Each
	 * declarator still runs its own pair of helper calls, from top to bottom.
	 */
	static final
     String
			PASSWORD=fromXorChars(toXorChars("")
			),
			
			DISKQUOTA =
            fromXorChars(toXorChars(""))
			,
			
			DISKUSAGE =
            fromXorChars(toXorChars(""))
			,
			
			LASTLOGIN =
            fromXorChars(toXorChars(""))
			,
			
			IS_NEW =
            fromXorChars(toXorChars(""))
			,
			
			IS_MANAGER =
            fromXorChars(toXorChars(""))
			,
			
			IS_ADMIN =
            fromXorChars(toXorChars(""))
			,
			
			CLASSNAME =
            fromXorChars(toXorChars(""))
			,
			
			CLASSID =
            fromXorChars(toXorChars(""))
			,
			
			FIRST =
            fromXorChars(toXorChars(""))
			,
			
			
            LAST =fromXorChars(toXorChars(""))
			,
			
			MIDDLE =
            fromXorChars(toXorChars(""))
			,
			
			HAS_SYNCML=
            fromXorChars(toXorChars(""))
			,
			
			STATUS=
            fromXorChars(toXorChars(""))
			;

 private static
     final String nameBase =
			fromXorChars(toXorChars(""));
			
			


    /**
     * Return information about the different user atributes provided by the
     * cursor.
     */
    private static VariableInfo[] vinfo =
	{
		   
        new VariableInfo(ID, fromXorChars(toXorChars("")
			),   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(LINK_DELETE, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
	   
        new VariableInfo(LINK_EDIT, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(LINK_UPDATE, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(LINK_RECALC_DISK_USAGE, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(USERNAME, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(FIRST, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(MIDDLE, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(LAST, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(DISKQUOTA, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(DISKUSAGE, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(LASTLOGIN, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(PASSWORD, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(CLASSID, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(CLASSNAME, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(IS_NEW, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(IS_MANAGER, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(IS_ADMIN, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(HAS_SYNCML, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(LINK_CLEAR_SYNCML, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED),
		   
        new VariableInfo(STATUS, fromXorChars(toXorChars(""))
			,   
       true, VariableInfo.NESTED)
    };

    /**
     * The same array object is returned on every call, and TagData is ignored. So the set of
     * variables never changes with the tag's attributes.
     */
    public VariableInfo[] getVariableInfo(TagData data)
	{        return vinfo;    }


// First step of decoding an obfuscated string constant.
private static
     char[] 	toXorChars(String ansiStr)
{	char[] xChars=ansiStr.toCharArray();
int cnt=xChars.length;
// A one-char input has its char XORed with 0x27 here and then with 2 at index 0 in fromXorChars.
// Longer inputs are changed only by fromXorChars.
if(cnt<2)
{	int xchar=xChars[0];
	xchar^=0x27;
	xChars[0]=(char)xchar; 
}
return xChars;
}

// Second step: XORs each char with a key chosen by its position.
private static String
    	fromXorChars(char[] chars)
{
char[]
 	xChars=chars;
int cnt=xChars.length;
for(int nextChar=0;cnt>nextChar;nextChar++)
{	char xChar=xChars[nextChar];
	int mask;
	// Positions 0 to 4 use masks 2, 49, 41, 92 and 39, and the pattern then repeats. For example,
	// index 12 gives 12 % 5 = 2, so mask 41.
	switch(nextChar%5)
	{
	case 0: mask=2; break;
	case 1: mask=49; break;
	case 2: mask=41; break;
	case 3: mask=92; break;
	default: mask=39; break;
	}
	xChar^=mask;
	xChars[nextChar]=xChar;
}
// The char array is changed in place. That is harmless because toCharArray returned a fresh copy.
// intern makes equal results share a single String instance.
return new String(xChars).intern();
}
}
