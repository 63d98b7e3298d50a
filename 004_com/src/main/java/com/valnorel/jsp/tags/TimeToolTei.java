/*
 * Declares the six nested scripting variables of the time tool tag: hours, minutes, seconds,
 * month, year and weekday. Each name and type name is resolved once, when the class loads. Static
 * fields initialize in the order they are declared, and vinfo reads the name constants by simple
 * name, so they must stay above it; moving vinfo higher is an illegal forward reference and will
 * not compile. getVariableInfo returns that one shared array for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class TimeToolTei
  extends TagExtraInfo implements TeiClasses
{
  static final String VI_HOURS = decodeString(decodeChars(""));
  static final String VI_MINUTES = decodeString(decodeChars(""));
  static final String VI_SECONDS = decodeString(decodeChars(""));
  static final String VI_WEEKDAY = decodeString(decodeChars(""));
  static final String VI_MONTH = decodeString(decodeChars(""));
  static final String VI_YEAR = decodeString(decodeChars(""));
  
  static final String nameBase = decodeString(decodeChars(""));
  
  /**
   * Each entry is newly declared and NESTED, so each variable is visible only inside the tag body.
   * The trailing comma after the last entry is legal in an array initializer.
   */
  private static final VariableInfo[] vinfo =
  {
    new VariableInfo(VI_HOURS, decodeString(decodeChars("")), true, VariableInfo.NESTED),
    new VariableInfo(VI_MINUTES, decodeString(decodeChars("")), true, VariableInfo.NESTED),
    new VariableInfo(VI_SECONDS, decodeString(decodeChars("")), true, VariableInfo.NESTED),
    new VariableInfo(VI_MONTH, decodeString(decodeChars("")), true, VariableInfo.NESTED),
    new VariableInfo(VI_YEAR, decodeString(decodeChars("")), true, VariableInfo.NESTED),
    new VariableInfo(VI_WEEKDAY, decodeString(decodeChars("")), true, VariableInfo.NESTED),
  };

  /**
   * The same array is returned whatever the TagData holds, so tag attributes never change the
   * declared variables.
   */
  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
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
    if(chars.length < 2) chars[0] ^= 111;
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
      // The key repeats every five chars, so the sixth char (i = 5) uses the first key value
      // again, 0x01.
      base[i] ^= new int[]{0x01,0x10,0x07,0x6C,0x6F}[ i % 5 ];
    }
    return new String(base).intern();
  }
}
