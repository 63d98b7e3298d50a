/*
 * Declares three NESTED scripting variables, an id, an address and an update link, for the body of
 * the white list address tag. Their names are decoded into package-visible constants when the
 * class loads, and getVariableInfo returns one static array built from them.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 *
 * @described Class WhiteListAddressTei is the tei handler for the white list address tag.
 */
public class WhiteListAddressTei extends TagExtraInfo implements TeiClasses {

  /**
   * Returns the same shared array for any data.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }

  private static char[] toXorChars(String val) {
    char[] chars = val.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 10;
    return chars;
  }

  // Decodes in place by XOR with a key that repeats every five characters.
  private static String xorDecode(char[] chars) {
    for (int xi = 0, xl = chars.length; xi < xl; xi++) {
      // For example, index 2 gives 2 % 5 = 2, so the key is 61.
      chars[xi] ^= ((xi % 5 == 0) ? 108 :
          (xi % 5 == 1) ? 41 :
              (xi % 5 == 2) ? 61 :
                  (xi % 5 == 3) ? 78 :
                      10);
    }
    return new String(chars).intern();
  }

  private static final String nameBase = xorDecode(toXorChars(""));

  static final String VI_ID = xorDecode(toXorChars(""));

  static final String VI_ADDRESS = xorDecode(toXorChars(""));

  static final String VI_LINKUPDATE = xorDecode(toXorChars(""));

  /**
   * Kept below the name constants so they are already set when this array is built. Each entry is
   * declared and scoped to the tag body.
   */
  private static VariableInfo[] vinfo = new VariableInfo[]{
      new VariableInfo(VI_ID, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
      new VariableInfo(VI_ADDRESS, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
      new VariableInfo(VI_LINKUPDATE, xorDecode(toXorChars("")), true, VariableInfo.NESTED)
  };
}
