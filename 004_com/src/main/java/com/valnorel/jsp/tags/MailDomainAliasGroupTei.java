/*
 * Declares three nested scripting variables for a tag body, with names and types computed once at
 * class load. vinfo reuses the three name constants, which are initialized before it because
 * static fields run in source order. getVariableInfo returns the shared array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailDomainAliasGroupTei extends TagExtraInfo
  implements TeiClasses
{
  private static final String nameBase = decryptToString(toChars(
    ""));

  static final String VI_ID = decryptToString(toChars(""));

  static final String VI_LINKCREATE = decryptToString(toChars(""));

  static final String VI_LINKDELETESELECTED = decryptToString(toChars(""));

  /**
   * If this line moved above the constants it uses, the VariableInfo names would be null. Every
   * entry is declared new with scope 0, NESTED.
   */
  private static VariableInfo[] vinfo = { new VariableInfo(VI_ID, decryptToString(toChars("")), true, 0), new VariableInfo(VI_LINKCREATE, decryptToString(toChars("")), true, 0), new VariableInfo(VI_LINKDELETESELECTED, decryptToString(toChars("")), true, 0) };

  public VariableInfo[] getVariableInfo(TagData data)
  {
    // data is not consulted; the same array serves every use.
    return vinfo;
  }
  private static char[] toChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      // Only a one-char input gets this XOR with 41 (the key's fifth char); combined with the
      // index-0 key '&' (38), its net change is 41^38 = 15.
      cs[0] ^= 41;
    }
    return cs;
  }

  // XORs each char with a repeating five-char key
  private static String decryptToString(char[] ars) {
    int n = ars.length;
    for (int n2 = 0; n > n2; ++n2)
      ars[n2] = (char)(ars[n2] ^ (n2 % 5 == 0 ? '&' : n2 % 5 == 1 ? 'p' : n2 % 5 == 2 ? 'W' : n2 % 5 == 3 ? '/' : ')'));
    // Each char was XORed with the key at position index % 5, so index 7 uses the third key char.
    // The result is then interned.
    return new String(ars).intern();
  }
}
