/*
 * Declares the scripting variables for the email check result tag, one vinfo entry per name
 * constant, each with its own decoded class name. The container calls getVariableInfo while
 * translating a page, and each variable is filled from the page attribute of that name.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailAccountCheckResultTei extends TagExtraInfo implements TeiClasses
{
  static final String ATTRIBUTE_IS_NEW_MESSAGES = decodeString(prepareChars(""));
  static final String ATTRIBUTE_NUM_NEW_MESSAGES = decodeString(prepareChars(""));
  static final String ATTRIBUTE_IS_AFTER_CHECK = decodeString(prepareChars(""));
  
  static final String ATTRIBUTE_HAS_EXCEPTION = decodeString(prepareChars(""));
  static final String ATTRIBUTE_EXCEPTION = decodeString(prepareChars(""));
  
  /**
   * Scope 0 is VariableInfo.NESTED, so these variables exist only inside the tag body; true
   * declares each as new.
   */
  private static VariableInfo[] vinfo = { new VariableInfo(ATTRIBUTE_IS_AFTER_CHECK, decodeString(prepareChars("")), true, 0), new VariableInfo(ATTRIBUTE_IS_NEW_MESSAGES, decodeString(prepareChars("")), true, 0), new VariableInfo(ATTRIBUTE_HAS_EXCEPTION, decodeString(prepareChars("")), true, 0), new VariableInfo(ATTRIBUTE_EXCEPTION, decodeString(prepareChars("")), true, 0), new VariableInfo(ATTRIBUTE_NUM_NEW_MESSAGES, decodeString(prepareChars("")), true, 0) };

  
  /**
   * Returns the same shared array for any TagData.
   */
  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
  
  /**
   * Single-char input also gets its first char XORed with a fixed mask.
   */
  private static char[] prepareChars(String value)
  {
    char[] c = value.toCharArray();
    if (c.length < 2) {
      c[0] ^= 0xB;
    }
    return c;
  }
  
  // XOR-decodes an encoded string constant
  private static String decodeString(char[] chars)
  {
    char[] key = "<&\u007fR\013".toCharArray();
    for (int i = 0; i < chars.length; i++) {
      chars[i] = ((char)(chars[i] ^ key[(i % 5)]));
    }
    return new String(chars).intern();
  }
}
