/*
 * Tells the JSP container which scripting variables the matching tag exposes, so generated page
 * code can declare them and read their values from page attributes of the same names. The names
 * are static finals set once in the static block by this class's own decodeString and toXorChars,
 * whose keys differ from those of the tag class. The block then builds a fixed table of 23 NESTED,
 * declared variables that getVariableInfo returns for every tag use.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class CalendarMultiEventTei extends TagExtraInfo implements TeiClasses {

  /**
   * Every static final here is blank and assigned exactly once in the static block; Java rejects
   * the class if one is left unassigned or assigned twice, so a new field needs its own assignment
   * there.
   */
  final static String INDEX;
  final static String VI_REC_TYPE;

  static final String  nameBase;
  static final String VI_COLSPAN;
  static final String VI_ROWSPAN;
  static final String VI_HASEVENT;
  static final String  VI_WIDTH,
    VI_IDCALENDAR,
    VI_ID,
    VI_TITLE,

    VI_HASLOCATION,
    VI_LOCATION,
    VI_DESCRIPTION,
    VI_START,
    VI_END,
    VI_START_OUTSIDE,
    VI_END_OUTSIDE,
    VI_EDIT,
    VI_VIEW,
    VI_DELETE,
    VI_ISNEW,
    VI_LINK_UPDATE,
    CAN_WRITE,
    CAN_DELETE;

  private final static VariableInfo[] vinfo;

  static {
    // All names are assigned before vinfo is built because the table below reads these fields;
    // reading a blank final before its assignment would not compile.
    nameBase = decodeString(toXorChars(""));
    VI_COLSPAN = decodeString(toXorChars(""));
    VI_ROWSPAN = decodeString(toXorChars(""));
    VI_WIDTH = decodeString(toXorChars(""));
    VI_HASEVENT = decodeString(toXorChars(""));


    VI_ID = decodeString(toXorChars(""));
    VI_TITLE = decodeString(toXorChars(""));
    VI_LOCATION = decodeString(toXorChars(""));
    VI_DESCRIPTION = decodeString(toXorChars(""));
    VI_START = decodeString(toXorChars(""));
    VI_END = decodeString(toXorChars(""));
    VI_START_OUTSIDE = decodeString(toXorChars(""));
    VI_END_OUTSIDE = decodeString(toXorChars(""));
    VI_EDIT = decodeString(toXorChars(""));
    VI_VIEW = decodeString(toXorChars(""));
    VI_DELETE = decodeString(toXorChars(""));
    VI_LINK_UPDATE = decodeString(toXorChars(""));
    CAN_WRITE = decodeString(toXorChars(""));
    CAN_DELETE = decodeString(toXorChars(""));
    INDEX = decodeString(toXorChars(""));
    VI_ISNEW = decodeString(toXorChars(""));
    VI_IDCALENDAR = decodeString(toXorChars(""));
    VI_HASLOCATION = decodeString(toXorChars(""));
    VI_REC_TYPE = decodeString(toXorChars(""));

    // Each entry gives a variable name, its decoded Java type name, declare true so the container
    // creates the variable, and NESTED scope, making it visible only inside the tag body; the
    // container refreshes such variables from page attributes after doStartTag.
    vinfo = new VariableInfo[] {
        new VariableInfo(VI_COLSPAN, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_IDCALENDAR, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_ROWSPAN, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_WIDTH, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_HASEVENT, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_ID, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_TITLE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LOCATION, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_DESCRIPTION, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_START, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_END, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_START_OUTSIDE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_END_OUTSIDE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_EDIT, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_VIEW, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_DELETE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_LINK_UPDATE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(CAN_WRITE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(CAN_DELETE, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(INDEX, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_ISNEW, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_HASLOCATION, decodeString(toXorChars("")), true, VariableInfo.NESTED),
        new VariableInfo(VI_REC_TYPE, decodeString(toXorChars("")), true, VariableInfo.NESTED)

    };
  }

  public VariableInfo[] getVariableInfo(TagData tagData) {
    // Ignores tagData and hands back the same shared array on every call, so a caller that changed
    // an element would change it for every later use.
    return vinfo;
  }

  private static String decodeString(char[] chars) {
    // Uses the key cycle 0x5E, 0x2D, 0x3E, 0x3A, 0x5A, so text masked for the tag class's key
    // cycle would not decode correctly here.
    for(int i = 0, len = chars.length; i < len; i++) {
      int mask;
      switch(i % 5) {
        case 0: mask = 0x5E; break;
        case 1: mask = 0x2D; break;
        case 2: mask = 0x3E; break;
        case 3: mask = 0x3A; break;
        default: mask = 0x5A; break;
      }
      chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  private static char[] toXorChars(String src) {
    char[] chars = src.toCharArray();
    // A one-char value gets 0x5A here and then 0x5E at position 0 in decodeString, a net XOR of
    // 0x04.
    if(chars.length < 2) {
      chars[0] = (char) (chars[0] ^ 0x5A);
    }

    return chars;
  }

}
