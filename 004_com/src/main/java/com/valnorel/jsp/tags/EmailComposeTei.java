/*
 * Declares six new, NESTED scripting variables for the compose tag body. They are the reply and
 * forward flags, the send and save links, and the two HTML compose settings. The array is built
 * once when the class loads, and getVariableInfo returns it for every call.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailComposeTei extends TagExtraInfo implements TeiClasses {

  static final String nameBase = decodeString(encodeChars(""));
  static final String IS_REPLY = decodeString(encodeChars(""));
  static final String IS_FORWARD = decodeString(encodeChars(""));
  static final String LINK_SEND = decodeString(encodeChars(""));
  static final String LINK_SAVE = decodeString(encodeChars(""));
  static final String VI_COMPOSE_IN_HTML = decodeString(encodeChars(""));
  static final String VI_ALLOW_COMPOSE_IN_HTML = decodeString(encodeChars(""));

  /**
   * The array order differs from the constant order, with LINK_SAVE last. The names are matched by
   * string, so the position in the array does not link a variable to a constant.
   */
  private static VariableInfo[] vinfo = new VariableInfo[] {
    new VariableInfo(IS_REPLY,
                     decodeString(encodeChars("")), true,VariableInfo.NESTED),
    new VariableInfo(IS_FORWARD,
                     decodeString(encodeChars("")), true,VariableInfo.NESTED),
    new VariableInfo(LINK_SEND,
                     decodeString(encodeChars("")), true,VariableInfo.NESTED),
    new VariableInfo(VI_COMPOSE_IN_HTML,
                     decodeString(encodeChars("")), true,VariableInfo.NESTED),
    new VariableInfo(VI_ALLOW_COMPOSE_IN_HTML,
                     decodeString(encodeChars("")), true,VariableInfo.NESTED),
    new VariableInfo(LINK_SAVE,
                     decodeString(encodeChars("")), true,VariableInfo.NESTED)
  };

  /**
   * data is ignored, and the shared static array is returned, so callers must not modify it.
   */
  public VariableInfo[] getVariableInfo(TagData data){
    return vinfo;
  }

  private static char[] encodeChars(String in)
  {	char[] chars = in.toCharArray();
    // The cast still XORs with 89, the same value as the key for position 4, and it applies only
    // to a one-character input.
    if(chars.length < 2) chars[0] ^= (char)(int)89;
	  return chars;
  }
  // unmask a stored string
  private static String decodeString(char[] chars)
  {for(int i = 0, len = chars.length; i < len; i++)
		{	int key;
			// The key cycles through 55, 46, 15, 52, 89. For example, index 9 gives 9 % 5 = 4, so
			// key 89.
			switch(i % 5)
			{	case 0: key = 55; break;
				case 1: key = 46; break;
				case 2: key = 15; break;
				case 3: key = 52; break;
				default: key = 89; break;
			}
			chars[i] = (char)(chars[i] ^ key);
		}
	return new String(chars).intern();
}
}
