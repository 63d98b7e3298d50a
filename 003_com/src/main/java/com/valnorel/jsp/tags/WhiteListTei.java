/*
 * Declares five NESTED scripting variables holding links for the body of the white list tag. The
 * variable names are decoded into package-visible constants when the class loads, and
 * getVariableInfo returns one static array built from them.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 *
 * @described Class WhiteListTei is the tei handler for the white list tag.
 */
public class WhiteListTei extends TagExtraInfo implements TeiClasses {

  /**
   * The same shared array is returned for any data.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }

  private static char[] toXorChars(String val) {
    char[] chars = val.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 94;
    return chars;
  }

  // Decodes in place by XOR with a key that repeats every five characters.
  private static String xorDecode(char[] chars) {
    for (int xi = 0, xl = chars.length; xi < xl; xi++) {
      // For example, index 5 gives 5 % 5 = 0, so the key is 11.
      chars[xi] ^= ((xi % 5 == 0) ? 11 :
          (xi % 5 == 1) ? 52 :
              (xi % 5 == 2) ? 75 :
                  (xi % 5 == 3) ? 118 :
                      94);
    }
    return new String(chars).intern();
  }
  /**
   * These constants must be declared before vinfo, because static fields are initialized in
   * textual order.
   */
  static final String VI_LINKDELETEGROUP = xorDecode(toXorChars(""));
  static final String VI_LINKVIEW = xorDecode(toXorChars(""));
  private static final String nameBase = xorDecode(toXorChars(""));
  static final String VI_LINKCOMPOSE = xorDecode(toXorChars(""));
  static final String VI_LINKEXPORT =  xorDecode(toXorChars(""));
  static final String VI_LINKIMPORT = xorDecode(toXorChars(""));
  /**
   * Each entry has declare true and NESTED scope, so the variable is visible only inside the tag
   * body.
   */
  private static VariableInfo[] vinfo = new VariableInfo[]{
      new VariableInfo(VI_LINKCOMPOSE, xorDecode(toXorChars("")),
                       true, VariableInfo.NESTED),
      new VariableInfo(VI_LINKDELETEGROUP, xorDecode(toXorChars("")),
                       true, VariableInfo.NESTED),
      new VariableInfo(VI_LINKVIEW, xorDecode(toXorChars("")), true,
                       VariableInfo.NESTED),
      new VariableInfo(VI_LINKIMPORT, xorDecode(toXorChars("")),
                       true, VariableInfo.NESTED),
      new VariableInfo(VI_LINKEXPORT, xorDecode(toXorChars("")),
                       true, VariableInfo.NESTED)
  };
}
