/*
 * Declares two new, NESTED scripting variables, named by ID and NAME, for the folder-destination
 * tag body. The array is built once when the class loads, and the same array is returned on every
 * call.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailFolderDestinationTei extends TagExtraInfo implements TeiClasses {

	static final String ID = decodeString(encodeChars(""));
	static final String NAME = decodeString(encodeChars(""));

  private static VariableInfo[] vinfo = new VariableInfo[] {
		new VariableInfo(ID,
    	decodeString(encodeChars("")), true,VariableInfo.NESTED),
		new VariableInfo(NAME,
    	decodeString(encodeChars("")), true,VariableInfo.NESTED)
  };

	/**
	 * data is ignored, and every caller gets the one shared array.
	 */
	public VariableInfo[] getVariableInfo(TagData data){
	  return vinfo;
  }

  private static char[] encodeChars(String in)
  {	char[] chars = in.toCharArray();
    // For a one-character input only, the character is XORed with 94, the same value as the key
    // for position 4.
    if(chars.length < 2) chars[0] ^= (char)(int)94;
	return chars;
}
// unmask a stored string
private static String decodeString(char[] chars)
{for(int i = 0, len = chars.length; i < len; i++)
	{	int key;
		// The key cycles through 111, 92, 6, 98, 94. For example, index 5 wraps to 5 % 5 = 0, so
		// key 111.
		switch(i % 5)
		{	case 0: key = 111; break;
			case 1: key = 92; break;
			case 2: key = 6; break;
			case 3: key = 98; break;
			default: key = 94; break;
		}
		chars[i] = (char)(chars[i] ^ key);
	}
	return new String(chars).intern();
}

}
