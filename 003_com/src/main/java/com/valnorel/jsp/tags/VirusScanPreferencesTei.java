/*
 * Declares to the JSP container the scripting variables available inside the body of the virus
 * scan preferences tag. getVariableInfo returns one static array of seven VariableInfo entries.
 * Each entry is declared and has NESTED scope, and its name comes from a package-visible constant
 * decoded when the class loads.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * @described Class VirusScanPreferencesTei is the tei handler for the virus scan preferences tag.
 */
public class VirusScanPreferencesTei extends TagExtraInfo implements TeiClasses {

  /**
   * Ignores data and returns the same shared array on every call, so callers must not modify it.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }

  private static char[] toXorChars(String val) {
    char[] chars = val.toCharArray();
    if (chars.length < 2)
      chars[0] ^= 105;
    return chars;
  }

  // Decodes in place by XOR with a key that repeats every five characters.
  private static String xorDecode(char[] chars) {
    for (int xi = 0, xl = chars.length; xi < xl; xi++) {
      // For example, index 6 gives 6 % 5 = 1, so the key is 30.
      chars[xi] ^= ((xi % 5 == 0) ? 87 :
          (xi % 5 == 1) ? 30 :
          (xi % 5 == 2) ? 83 :
          (xi % 5 == 3) ? 89 :
          105);
    }
    return new String(chars).intern();
  }

  /**
   * Package-private, so other classes in this package can use the same variable names.
   */
  static final String ENABLED = xorDecode(toXorChars(""));
  static final String LINK_UPDATE = xorDecode(toXorChars(""));
  private static final String nameBase = xorDecode(toXorChars(""));
  static final String SUCCESSCODE =  xorDecode(toXorChars(""));
  static final String COMMAND =  xorDecode(toXorChars(""));
  static final String RESPONSETYPE =  xorDecode(toXorChars(""));
  static final String USE_QUOTES =  xorDecode(toXorChars(""));
  static final String DELAY =  xorDecode(toXorChars(""));
  /**
   * Must stay below the name constants, because static initializers run in textual order and
   * earlier placement would see them still null. Declare true with NESTED scope makes each
   * variable exist only between the start and end tags.
   */
  private static VariableInfo[] vinfo = new VariableInfo[] {
    new VariableInfo(LINK_UPDATE, xorDecode(toXorChars("")),  true, VariableInfo.NESTED),
    new VariableInfo(ENABLED, xorDecode(toXorChars("")),  true, VariableInfo.NESTED),
    new VariableInfo(RESPONSETYPE, xorDecode(toXorChars("")),  true, VariableInfo.NESTED),
    new VariableInfo(SUCCESSCODE, xorDecode(toXorChars("")),  true, VariableInfo.NESTED),
    new VariableInfo(COMMAND, xorDecode(toXorChars("")), true, VariableInfo.NESTED),
    new VariableInfo(DELAY, xorDecode(toXorChars("")),  true, VariableInfo.NESTED),
    new VariableInfo(USE_QUOTES, xorDecode(toXorChars("")),  true, VariableInfo.NESTED),
  };
}
