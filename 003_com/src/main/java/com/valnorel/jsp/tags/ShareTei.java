/*
 * TagExtraInfo that declares twelve NESTED scripting variables, one for each VI_ constant. JSP
 * bodies can use them only between the start and end tags. Each variable's type name is built by
 * decode, and the same static array is returned on every call.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ShareTei extends TagExtraInfo implements TeiClasses
    {
    private static final String nameBase=decode(xorChars(""));
    /**
     * These names are package-visible. Each one appears once in vinfo below, so a new constant
     * needs its own VariableInfo entry, or the JSP will not declare that variable.
     */
    static final String VI_NAME=decode(xorChars(""));
    static final String VI_LINK_VIEW=decode(xorChars(""));
    static final String VI_LINK_DELETE=decode(xorChars(""));
    static final String VI_LINK_UPDATE=decode(xorChars(""));
    static final String VI_IS_ACCESS_ALL=decode(xorChars(""));
    static final String VI_IS_ACCESS_PUBLIC =decode(xorChars(""));
    static final String VI_IS_ACCESS_PUBLIC_ALLOWED =decode(xorChars(""));
    static final String VI_IS_ACCESS_PASSWORD=decode(xorChars(""));
    static final String VI_IS_ACCESS_USERS=decode(xorChars(""));
    static final String VI_ACCESS_PASSWORD=decode(xorChars(""));
    static final String VI_IS_NEW   =decode(xorChars(""));
    static final String VI_USERS_OL=decode(xorChars(""));
    

    /**
     * Returns the same array whatever TagData holds.
     */
    public VariableInfo[] getVariableInfo(TagData data)
	{
	return vinfo;
	}
    /**
     * Each entry holds a variable name, a class name, true to declare a new scripting variable,
     * and NESTED so the variable exists only inside the tag body.
     */
    private static VariableInfo[] vinfo= {	
						//share name
						new VariableInfo(
							VI_NAME, 
							decode(xorChars("")),
							true , 
							VariableInfo.NESTED),
						//link for deleting the share
						new VariableInfo(
							VI_LINK_DELETE, 
							decode(xorChars("")),
							true , 
							VariableInfo.NESTED),
						//link for updating the share
						new VariableInfo(
							VI_LINK_UPDATE,
							decode(xorChars("")),
							true , 
							VariableInfo.NESTED),
						//link for viewing the share
						new VariableInfo(
							VI_LINK_VIEW, 
							decode(xorChars("")), 
							true , 
							VariableInfo.NESTED),
						//access password
						new VariableInfo(
							VI_ACCESS_PASSWORD,
							decode(xorChars("")), 
							true , 
							VariableInfo.NESTED),
						//is access for all permission
						new VariableInfo(
							VI_IS_ACCESS_ALL, 
							decode(xorChars("")),
							true , 
							VariableInfo.NESTED),
						//is access for public permission
						new VariableInfo(
							VI_IS_ACCESS_PUBLIC,
							decode(xorChars("")),  
							true , 
							VariableInfo.NESTED),
						//is public access allowed
						new VariableInfo(
							VI_IS_ACCESS_PUBLIC_ALLOWED, 
							decode(xorChars("")),
							true , 
							VariableInfo.NESTED),
						//is access for password protected permission
						new VariableInfo(
							VI_IS_ACCESS_PASSWORD,
							decode(xorChars("")),  
							true , 
							VariableInfo.NESTED),
						//is access for users permission
						new VariableInfo(
							VI_IS_ACCESS_USERS, 
							decode(xorChars("")), 
							true , 
							VariableInfo.NESTED),
						//is this a new share
						new VariableInfo(
							VI_IS_NEW,
							decode(xorChars("")), 
							true , 
							VariableInfo.NESTED),
						//users
						new VariableInfo(
							VI_USERS_OL, 
							decode(xorChars("")),
							true , 
							VariableInfo.NESTED)
					    };
    /**
     * A one-char input has its char XORed with 80, while longer input is returned unchanged.
     */
    private static char[] xorChars(String s){
	char[] chars = s.toCharArray();
	if(chars.length < 2){
	chars[0] = (char)(chars[0] ^ 80);
	}
	return chars;
    } // End of the xorChars method

    /**
     * Position i uses key 13, 85, 37, 79 or 80 for i mod 5 from 0 to 4, so index 7 uses 37.
     * Interning lets equal names share one String instance.
     */
    private static String decode(char[] buf) {
	int length = buf.length;
	for (int i = 0; i < length; i++) {
	int key;
	switch (i % 5) {
	    case 0: key = 13; break;
	    case 1: key = 85; break;
	    case 2: key = 37; break;
	    case 3: key = 79; break;
	    default: key = 80; break;
	}
	buf[i] = (char)(buf[i] ^ key);
	}
	return new String(buf).intern();
    }
    }
