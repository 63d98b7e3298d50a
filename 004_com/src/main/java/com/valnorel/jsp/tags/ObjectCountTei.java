/*
 * Declares the single scripting variable that the object-count tag sets: a NESTED variable whose
 * name is also exposed as the package constant NUMOBJECTS. Its name and type strings are built at
 * class load by toCharBuffer and unmaskToString.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ObjectCountTei extends TagExtraInfo implements TeiClasses {
  private static final String nameBase = unmaskToString(toCharBuffer(""));
  static final String NUMOBJECTS = unmaskToString(toCharBuffer(""));
  /**
   * One entry, declared (true) and NESTED, so the count is visible only inside the tag body.
   */
  private static VariableInfo[] vinfo = new VariableInfo[]{
    new VariableInfo(NUMOBJECTS, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED)
  };

  /**
   * Returns the same static array whatever the tag data, so the declaration never varies by
   * attribute.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }

  /**
   * XORs the first char with 0x68 only for inputs shorter than two characters.
   */
  private static char[] toCharBuffer(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x68;
    }
    return chars;
  }

  // Reverses the XOR masking applied to the string constants.
  private static String unmaskToString(char[] chars) {
    // Position modulo 5 selects the key, e.g. index 8 gives 3, key 118.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 21; break;
        case 1: key = 46; break;
        case 2: key = 34; break;
        case 3: key = 118; break;
        default: key = 104; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
