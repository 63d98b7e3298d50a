package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UserClassListTei
  extends TagExtraInfo implements TeiClasses
{
  // Script vars
  static final String ID = decodeString(decodeChars(""));
  static final String NAME;
  
  private static VariableInfo[] vinfo;

  private static final String nameBase;

  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }

  static
  {
    nameBase = decodeString(decodeChars(""));
    NAME = decodeString(decodeChars(""));
    vinfo = new VariableInfo[]
    {
      new VariableInfo(ID, decodeString(decodeChars("")), true, VariableInfo.NESTED),
      new VariableInfo(NAME, decodeString(decodeChars("")), true, VariableInfo.NESTED),
    };
  }
  
/*==========================================================================
 *  String decoding packages
 *==========================================================================*/

  /**
   *  Returns the chars of the input string; the char of a one-char
   *  string is XORed with a fixed value.
   */
  private static char[] decodeChars
  (
    String input
  )
  {
    char[] chars = input.toCharArray();
    if(chars.length < 2) chars[0] ^= 29;
    return chars;
  }

  /**
   *  XORs each char with a five-value repeating key and returns the
   *  interned result.
   */
  private static String decodeString
  (
    char[] base
  )
  {
    for(int i = 0, len = base.length; i < len; i++)
    {
      base[i] ^= new int[]{0x72,0x04,0x0F,0x66,0x1D}[ i % 5 ];
    }
    return new String(base).intern();
  }
}
