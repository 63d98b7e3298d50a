/*
 * Tells the JSP container that the base links tag exposes two nested scripting variables to its
 * body. Each variable is described by a name constant and a class name decoded at class load.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Tag extra info for email base links tag
 */
public class EmailBaseLinksTei extends TagExtraInfo implements TeiClasses {

  static final private String nameBase = decodeChars(stringToChars(""));

/**
* exported scripting variables
 */
  static final String LINK_DELETE_FOLDERS = decodeChars(stringToChars(""));
  static final String LINK_MOVE_FOLDERS = decodeChars(stringToChars(""));

  /**
   * Every call to getVariableInfo returns this same array. NESTED scope limits the variables to
   * the space between the tag's start and end.
   */
  static private VariableInfo[] vinfo = {
     new VariableInfo(LINK_DELETE_FOLDERS, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // url allowing delete folders
    ,new VariableInfo(LINK_MOVE_FOLDERS, decodeChars(stringToChars("")), true, VariableInfo.NESTED) // url allowing move folders
  };

  public VariableInfo[] getVariableInfo(TagData tagData) {
      return vinfo;
  }

  private static char[] stringToChars(String s) {
    //single-character strings get an extra xor:
  	char[] c = s.toCharArray();
  	if(c.length < 2)
    	c[0] = (char)(((int)c[0])^114);
    return c;
  }
  /**
   * Each char is XORed with one of five key values picked by its index mod 5, and the interned
   * string is returned.
   */
  private static String decodeChars(char[] cArr) {
    for(int l = cArr.length, i = 0; i < l; i++)
      cArr[i] = (char)(((int)cArr[i])^((i % 5 == 0)?67:(i % 5 == 2)?116:(i % 5 == 1)?53:(i % 5 == 3)?59:114));
    return new String(cArr).intern();
  }
}
