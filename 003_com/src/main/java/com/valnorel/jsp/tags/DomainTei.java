/*
 * Declares the scripting variables for the domain tag: each vinfo entry pairs a name constant with
 * a class name, and the JSP container asks getVariableInfo for them when it translates a page that
 * uses the tag. Every constant is produced at class load by prepareChars followed by decodeString.
 * Static fields initialise in the order they appear, so the name constants are set before vinfo is
 * built from them.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DomainTei extends TagExtraInfo implements TeiClasses
{
  static final String LINK_NEW = decodeString(prepareChars(""));
  static final String ID = decodeString(prepareChars(""));
  static final String LINK_NEW_USERCLASS = decodeString(prepareChars(""));
  
  static final String ALLOW_EXTERNAL_AUTH = decodeString(prepareChars(""));
  
  static final String LINK_VIEW_USERCLASSES = decodeString(prepareChars(""));
  
  static final String LINK_UPDATE = decodeString(prepareChars(""));
  static final String DESCRIPTION = decodeString(prepareChars(""));
  private static final String nameBase = decodeString(prepareChars(""));
  static final String LINK_BULKCREATE = decodeString(prepareChars(""));
  static final String LINK_DELETE = decodeString(prepareChars(""));
  static final String IS_DEFAULT = decodeString(prepareChars(""));
  static final String DISKQUOTA = decodeString(prepareChars(""));
  static final String NAME = decodeString(prepareChars(""));
  static final String LINK_EDIT = decodeString(prepareChars(""));
  static final String STATUS = decodeString(prepareChars(""));
  static final String NUMUSERS = decodeString(prepareChars(""));
  static final String DISKUSAGE = decodeString(prepareChars(""));
  static final String MAX_USERS = decodeString(prepareChars(""));
  static final String LINK_DELETE_SELECTED_COMMUNITIES = decodeString(prepareChars(""));
  static final String NUMSYNCMLUSERS = decodeString(prepareChars(""));
  static final String IS_NEW = decodeString(prepareChars(""));
  static final String MAX_SYNCML_USERS = decodeString(prepareChars(""));
  static final String LINK_VIEW = decodeString(prepareChars(""));
  
  /**
   * Each entry passes true to declare a new variable and scope 0, VariableInfo.NESTED, so the
   * variable exists only inside the tag body; the container fills each one from the page attribute
   * of the same name, so names here must match those the handler sets.
   */
  private static VariableInfo[] vinfo = { new VariableInfo(ID, decodeString(prepareChars("")), true, 0), new VariableInfo(LINK_DELETE, decodeString(prepareChars("")), true, 0), new VariableInfo(LINK_EDIT, decodeString(prepareChars("")), true, 0), new VariableInfo(LINK_UPDATE, decodeString(prepareChars("")), true, 0), new VariableInfo(LINK_DELETE_SELECTED_COMMUNITIES, decodeString(prepareChars("")), true, 0), new VariableInfo(LINK_VIEW, decodeString(prepareChars("")), true, 0), new VariableInfo(LINK_BULKCREATE, decodeString(prepareChars("")), true, 0), new VariableInfo(LINK_NEW, decodeString(prepareChars("")), true, 0), new VariableInfo(NAME, decodeString(prepareChars("")), true, 0), new VariableInfo(DESCRIPTION, decodeString(prepareChars("")), true, 0), new VariableInfo(NUMUSERS, decodeString(prepareChars("")), true, 0), new VariableInfo(NUMSYNCMLUSERS, decodeString(prepareChars("")), true, 0), new VariableInfo(MAX_USERS, decodeString(prepareChars("")), true, 0), new VariableInfo(MAX_SYNCML_USERS, decodeString(prepareChars("")), true, 0), new VariableInfo(DISKQUOTA, decodeString(prepareChars("")), true, 0), new VariableInfo(DISKUSAGE, decodeString(prepareChars("")), true, 0), new VariableInfo(IS_NEW, decodeString(prepareChars("")), true, 0), new VariableInfo(IS_DEFAULT, decodeString(prepareChars("")), true, 0), new VariableInfo(LINK_NEW_USERCLASS, decodeString(prepareChars("")), true, 0), new VariableInfo(LINK_VIEW_USERCLASSES, decodeString(prepareChars("")), true, 0), new VariableInfo(STATUS, decodeString(prepareChars("")), true, 0), new VariableInfo(ALLOW_EXTERNAL_AUTH, decodeString(prepareChars("")), true, 0) };
  
  /**
   * Ignores the TagData and returns the same shared array on every call, so no caller may change
   * its entries.
   */
  public VariableInfo[] getVariableInfo(TagData data)
  {
    return vinfo;
  }
  
  /**
   * Copies the text into a new array; input shorter than two chars also has its first char XORed
   * with a fixed mask.
   */
  private static char[] prepareChars(String value)
  {
    char[] c = value.toCharArray();
    if (c.length < 2) {
      c[0] ^= 0x6E;
    }
    return c;
  }
  
  // XOR-decodes an encoded string constant
  private static String decodeString(char[] chars)
  {
    // Each char is XORed with the key char at position b % 5, so the five-char key repeats along
    // longer inputs; the result is interned.
    char[] key = "KI(jn".toCharArray();
    for (int b = 0; b < chars.length; b++) {
      chars[b] = ((char)(chars[b] ^ key[(b % 5)]));
    }
    return new String(chars).intern();
  }
}
