/*
 * Declares the four NESTED scripting variables that the object-list tag refreshes on each pass:
 * the iteration counter, the item and folder flags and the last-element flag. Their names are
 * package constants, so the handler and page code agree on them. The type strings are built the
 * same way as the names, by toCharBuffer then unmaskToString.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class ObjectListTei extends TagExtraInfo implements TeiClasses {
  private static final String nameBase = unmaskToString(toCharBuffer(""));
  /**
   * Names the variable that holds the running counter, which is incremented only for published
   * elements.
   */
  static final String ATTR_ITERATION_COUNTER = unmaskToString(toCharBuffer(""));
  static final String IS_ITEM = unmaskToString(toCharBuffer(""));
  static final String IS_FOLDER = unmaskToString(toCharBuffer(""));
  static final String IS_LAST = unmaskToString(toCharBuffer(""));
  /**
   * Every entry is declared (true) and NESTED, so the values exist only inside the list body and
   * are re-read after each pass.
   */
  private static VariableInfo[] vinfo = new VariableInfo[]{
    new VariableInfo(ATTR_ITERATION_COUNTER, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(IS_ITEM, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(IS_FOLDER, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED),
    new VariableInfo(IS_LAST, unmaskToString(toCharBuffer("")), true, VariableInfo.NESTED)
  };

  /**
   * Returns the one static array whatever the tag's attributes.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }

  /**
   * The extra XOR with 0x40 hits only the first char of inputs shorter than two characters.
   */
  private static char[] toCharBuffer(String s) {
    char[] chars = s.toCharArray();
    if (chars.length < 2) {
      chars[0] ^= 0x40;
    }
    return chars;
  }

  // Reverses the XOR masking applied to the string constants.
  private static String unmaskToString(char[] chars) {
    // Position modulo 5 picks the key, e.g. index 3 gives key 67 and index 5 wraps back to 34.
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 34; break;
        case 1: key = 57; break;
        case 2: key = 33; break;
        case 3: key = 67; break;
        default: key = 64; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
