package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tag extra information structure for SharePermissionListTag.
 */
public class SharePermissionListTei extends TagExtraInfo implements TeiClasses
    {
    private static final String nameBase=decode(xorChars(""));
    /**
     * holds the number of the tag iterations
     */
    static final String ATTR_ITERATION_COUNTER=decode(xorChars(""));
    /**
     * name of the access type
     */
    static final String VI_NAME=decode(xorChars(""));
    /**
     * description of the access type
     */
    static final String VI_DESCRIPTION=decode(xorChars(""));
    /**
     * is this permission checked or not
     */
    static final String VI_IS_CHECKED=decode(xorChars(""));
    /**
     * @inheritDoc
     */
    public VariableInfo[] getVariableInfo(TagData data)
	{
	return vinfo;
	}
    private static VariableInfo[] vinfo= {	
						//Iteration counter
						new VariableInfo(
							ATTR_ITERATION_COUNTER,
							decode(xorChars("")),
							true,
							VariableInfo.NESTED),
						//name of the access type
						new VariableInfo(
							VI_NAME, 
							decode(xorChars("")), 
							true , 
							VariableInfo.NESTED),
						//description of the access type
						new VariableInfo(
							VI_DESCRIPTION, 
							decode(xorChars("")),
							true , 
							VariableInfo.NESTED),
						//is this permission checked or not
						new VariableInfo(
							VI_IS_CHECKED, 
							decode(xorChars("")),
							true , 
							VariableInfo.NESTED)
					    };
    private static char[] xorChars(String s){
	char[] chars = s.toCharArray();
	if(chars.length < 2){
	chars[0] = (char)(chars[0] ^ 32);
	}
	return chars;
    } // End of the xorChars method

    private static String decode(char[] buf) {
	int length = buf.length;
	for (int i = 0; i < length; i++) {
	int key;
	switch (i % 5) {
	    case 0: key = 34; break;
	    case 1: key = 1; break;
	    case 2: key = 13; break;
	    case 3: key = 114; break;
	    default: key = 32; break;
	}
	buf[i] = (char)(buf[i] ^ key);
	}
	return new String(buf).intern();
    }
    }
