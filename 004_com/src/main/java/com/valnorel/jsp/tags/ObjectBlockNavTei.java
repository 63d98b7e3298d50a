/*
 * Declares the scripting variables that a block-navigation tag exposes to its JSP body, so the
 * page compiler knows their names and types. The names are public to the package as constants, so
 * tag handlers can write page attributes under the same keys. Every name and type string is
 * produced at class load by toCharBuffer followed by unmaskToString.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ObjectBlockNavTei extends TagExtraInfo implements TeiClasses {
  private static final String nameBase = unmaskToString(toCharBuffer(""));
  /**
   * Package-visible so a tag handler in this package can set attributes under exactly these
   * variable names.
   */
  static final String STARTINDEX = unmaskToString(toCharBuffer(""));
  static final String ENDINDEX = unmaskToString(toCharBuffer(""));
  static final String TOTAL = unmaskToString(toCharBuffer(""));
  static final String LINKPREVBLOCK = unmaskToString(toCharBuffer(""));
  static final String LINKNEXTBLOCK = unmaskToString(toCharBuffer(""));
  static final String HASNEXTBLOCK = unmaskToString(toCharBuffer(""));
  static final String HASPREVBLOCK = unmaskToString(toCharBuffer(""));
  static final String LINKRESIZEBLOCK = unmaskToString(toCharBuffer(""));
  static final String CURRENTBLOCKSIZE = unmaskToString(toCharBuffer(""));
  static final String ACTUALBLOCKSIZE = unmaskToString(toCharBuffer(""));
  /**
   * Each entry pairs a variable name with a type-name string, declares the variable (true) and
   * scopes it as NESTED, so it exists only between the tag's start and end. HASNEXTBLOCK and
   * HASPREVBLOCK come last here, after LINKRESIZEBLOCK, not in field order.
   */
  private static final VariableInfo[] vinfo = new VariableInfo[]{
    new VariableInfo(STARTINDEX, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(ENDINDEX, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(TOTAL, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(LINKPREVBLOCK, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(LINKNEXTBLOCK, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(CURRENTBLOCKSIZE, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(ACTUALBLOCKSIZE, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(LINKRESIZEBLOCK, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(HASNEXTBLOCK, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(HASPREVBLOCK, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED)
  };

  /**
   * Ignores the tag's attributes and hands back the one shared array, so every use of the tag
   * declares the same ten variables.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }

  /**
   * Applies an extra XOR with 0xc to the first character only when the input has fewer than two
   * characters; longer inputs pass through unchanged.
   */
  private static char[] toCharBuffer(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0xc;
    }
    return chars;
  }

  // Reverses the XOR masking applied to the string constants.
  private static String unmaskToString(char[] chars) {
    // The key cycles with the position modulo 5, e.g. index 7 gives 7 % 5 = 2, key 6. Each char is
    // XORed in place, and interning makes equal results share one String.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 17; break;
        case 1: key = 80; break;
        case 2: key = 6; break;
        case 3: key = 38; break;
        default: key = 12; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
