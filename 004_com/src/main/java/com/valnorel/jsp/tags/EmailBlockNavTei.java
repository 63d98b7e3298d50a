/*
 * Declares nine new, NESTED scripting variables whose names are the public constants below. Each
 * variable takes one of three class names from strings. STARTINDEX, ENDINDEX, TOTAL and
 * CURRENTBLOCKSIZE share strings[2]. The three LINK constants share strings[1], and HASNEXTBLOCK
 * and HASPREVBLOCK share strings[0]. Unlike a static shared array, getVariableInfo builds a new
 * array on each call.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailBlockNavTei extends TagExtraInfo {

  /**
   * The constants are public and built by decodeString when the class loads, so code outside this
   * class can use the same variable names.
   */
  public static final String STARTINDEX = decodeString(encodeChars(""));
  public static final String ENDINDEX = decodeString(encodeChars(""));
  public static final String TOTAL = decodeString(encodeChars(""));
  public static final String LINKPREVBLOCK = decodeString(encodeChars(""));
  public static final String LINKNEXTBLOCK = decodeString(encodeChars(""));
  public static final String HASNEXTBLOCK = decodeString(encodeChars(""));
  public static final String HASPREVBLOCK = decodeString(encodeChars(""));
  public static final String LINKRESIZEBLOCK = decodeString(encodeChars(""));
  public static final String CURRENTBLOCKSIZE = decodeString(encodeChars(""));


  /**
   * Holds only the three class names used as variable types in getVariableInfo. Their order fixes
   * which index goes with which group of variables.
   */
  private static String[] strings = new String[] {
  decodeString(encodeChars("")),
  decodeString(encodeChars("")),
  decodeString(encodeChars(""))
  };

  /**
   * A fresh array is built on every call regardless of data, so a caller that changes it affects
   * no other call.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    return new VariableInfo[] {new VariableInfo(STARTINDEX,
                                              strings[2], true, VariableInfo.NESTED),
      new VariableInfo(ENDINDEX,
                      strings[2],
                      true, VariableInfo.NESTED),
      new VariableInfo(TOTAL,
                      strings[2],
                      true, VariableInfo.NESTED),
      new VariableInfo(LINKPREVBLOCK,
                      strings[1],
                      true, VariableInfo.NESTED),
      new VariableInfo(LINKNEXTBLOCK,
                      strings[1],
                      true, VariableInfo.NESTED),
      new VariableInfo(HASNEXTBLOCK,
                      strings[0],
                      true, VariableInfo.NESTED),
      new VariableInfo(HASPREVBLOCK,
                      strings[0],
                      true, VariableInfo.NESTED),
      new VariableInfo(LINKRESIZEBLOCK,
                      strings[1],
                      true, VariableInfo.NESTED),
      new VariableInfo(CURRENTBLOCKSIZE,
                      strings[2],
                      true, VariableInfo.NESTED)
    };
  }

  private static char[] encodeChars(String in)
{	char[] chars = in.toCharArray();
	// For a one-character input only, the character is XORed with 118, matching the key for
	// position 4.
	if(chars.length < 2) chars[0] ^= 118;
		return chars;
}
// unmask a stored string
private static String decodeString(char[] chars)
{for(int i = 0, len = chars.length; i < len; i++)
	{	int key;
		// The key cycles through 13, 55, 9, 39, 118. For example, index 4 gets 118 and index 5
		// wraps back to 13.
		switch(i % 5)
		{	case 0: key = 13; break;
			case 1: key = 55; break;
			case 2: key = 9; break;
			case 3: key = 39; break;
			default: key = 118; break;
		}
		chars[i] = (char)(chars[i] ^ key);
	}
	return new String(chars).intern();
}
}
