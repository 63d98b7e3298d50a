package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class GroupTei extends TagExtraInfo implements TeiClasses {
	private VariableInfo[] vinfo = {
	        new VariableInfo(NUM_NEW, strings[1], true, VariableInfo.NESTED),
	        new VariableInfo(TYPE, strings[0], true, VariableInfo.NESTED),
	        new VariableInfo(LINK_VIEW, strings[0], true, VariableInfo.NESTED),
	        new VariableInfo(ALLOW_PUBLIC, strings[2], true, VariableInfo.NESTED)

	};


	public VariableInfo[] getVariableInfo(TagData data) {
		return vinfo;
	}

	private static String strings[];

	static {
	    strings = new String[3];
		
		nameBase = decodeString(stringToChars(""));
	    ALLOW_PUBLIC = decodeString(stringToChars(""));
	    LINK_VIEW = decodeString(stringToChars(""));
	    NUM_NEW = decodeString(stringToChars(""));
	    TYPE = decodeString(stringToChars(""));
	    strings[0] = decodeString(stringToChars(""));
	    strings[1] = decodeString(stringToChars(""));
	    strings[2] = decodeString(stringToChars(""));
	}
	private static final String nameBase;
	static final String LINK_VIEW, NUM_NEW, TYPE, ALLOW_PUBLIC;


	private static char[] stringToChars(String name) {
		char[] chars = name.toCharArray();

		if(chars.length < 2)
			chars[0] = (char) (chars[0] ^ 0x30);

		return chars;
	}


	private static String decodeString(char[] chars){  
		char[] work1 = chars;
		int length = chars.length;

		int i = 0;
		while(i < length){
			work1[i] = (char) (work1[i] ^ ((i % 5 == 0) ? 0x64 : ((i % 5 == 1) ? 0x4E : 
				((i % 5 == 2) ? 0x04 : ((i % 5 == 3) ? 0x22 : 0x30))  )));  
		
			i++;
		}

		return new String(work1).intern();

	}

}
