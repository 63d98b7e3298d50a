/*
 * Declares seven nested scripting variables for a tag body: an id, three links, a user name, an
 * alias and a new-object flag. Their names and types are strings computed at class load. The seven
 * name constants must exist before vinfo is built, and getVariableInfo simply returns that array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailAliasTei extends TagExtraInfo
  implements TeiClasses
{
  private static final String nameBase = decryptToString(toChars(""));

  static final String ID = decryptToString(toChars(""));

  static final String USERNAME = decryptToString(toChars(""));

  static final String ALIAS = decryptToString(toChars(""));

  static final String LINK_DELETE = decryptToString(toChars(""));

  static final String LINK_EDIT = decryptToString(toChars(""));

  static final String LINK_UPDATE = decryptToString(toChars(""));

  static final String IS_NEW = decryptToString(toChars(""));

  /**
   * This array relies on textual static initialization order; the seven constants above are set
   * before it. The entry order here differs from the declaration order, and that is harmless
   * because each entry carries its own name. All entries are declared new with scope 0 (NESTED).
   */
  private static VariableInfo[] vinfo = { new VariableInfo(ID, decryptToString(toChars("")), true, 0), new VariableInfo(LINK_DELETE, decryptToString(toChars("")), true, 0), new VariableInfo(LINK_EDIT, decryptToString(toChars("")), true, 0), new VariableInfo(LINK_UPDATE, decryptToString(toChars("")), true, 0), new VariableInfo(USERNAME, decryptToString(toChars("")), true, 0), new VariableInfo(ALIAS, decryptToString(toChars("")), true, 0), new VariableInfo(IS_NEW, decryptToString(toChars("")), true, 0) };

  public VariableInfo[] getVariableInfo(TagData tagData)
  {
    // TagData is ignored; every tag instance shares this one array.
    return vinfo;
  }
  private static char[] toChars(String s) {
    char[] cs = s.toCharArray();
    if (cs.length < 2) {
      // Only one-char inputs are changed, by XOR with 121 (the key's fifth char); with the index-0
      // key '\b' (8), the net effect is 121^8 = 113.
      cs[0] ^= 121;
    }
    return cs;
  }

  // XORs each char with a repeating five-char key
  private static String decryptToString(char[] ars) {
    int n = ars.length;
    for (int n2 = 0; n > n2; ++n2)
      ars[n2] = (char)(ars[n2] ^ (n2 % 5 == 0 ? '\b' : n2 % 5 == 1 ? '2' : n2 % 5 == 2 ? '+' : n2 % 5 == 3 ? '\027' : 'y'));
    // ars has been changed in place by the loop, and the result is interned.
    return new String(ars).intern();
  }
}
