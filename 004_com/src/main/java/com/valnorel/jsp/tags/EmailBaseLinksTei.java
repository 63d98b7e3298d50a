/*
 * Tells the JSP container about two scripting variables that are new and NESTED, so they exist
 * only inside the tag body. Their names and class names are built once by decodeString when the
 * class loads. getVariableInfo returns that same static array on every call.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailBaseLinksTei extends TagExtraInfo implements TeiClasses {

private static final String nameBase = decodeString(encodeChars(""));
	static final String LINK_DELETE_FOLDERS = decodeString(encodeChars(""));
	static final String LINK_MOVE_FOLDERS = decodeString(encodeChars(""));

  private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo(LINK_DELETE_FOLDERS,
    	decodeString(encodeChars("")), true,VariableInfo.NESTED),
		new VariableInfo(LINK_MOVE_FOLDERS,
    	decodeString(encodeChars("")), true,VariableInfo.NESTED)
  };

	/**
	 * data is ignored, and every caller receives the one shared array, so callers must not modify
	 * it.
	 */
	public VariableInfo[] getVariableInfo(TagData data){
		return vinfo;
	}

  private static char[] encodeChars(String in)
  {	char[] chars = in.toCharArray();
		// For a one-character input only, the character is XORed with 23, the same value as the
		// key for position 4.
		if(chars.length < 2) chars[0] ^= 23;
  	return chars;
  }
  // unmask a stored string
  private static String decodeString(char[] chars)
  {for(int i = 0, len = chars.length; i < len; i++)
		{	int key;
			// The key cycles through 21, 107, 46, 61, 23 by index modulo 5. For example, index 6
			// gives 6 % 5 = 1, so key 107.
			switch(i % 5)
			{	case 0: key = 21; break;
				case 1: key = 107; break;
				case 2: key = 46; break;
				case 3: key = 61; break;
				default: key = 23; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
		return new String(chars).intern();
	}
}
