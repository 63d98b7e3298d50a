/*
 * Declares to the JSP container the scripting variables that go with the domain tag. Each entry of
 * vinfo pairs a variable name with a type name and asks for a new variable with nested scope.
 * Names and type names are kept as encoded literals, which the local xorToString and toXorChars
 * decode while the class initializes. getVariableInfo ignores its TagData, so every use of the tag
 * gets the same set of variables.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class DomainTei
  extends TagExtraInfo
  implements TeiClasses
{
  private static final String nameBase = xorToString(toXorChars(""));
  /**
   * Variable names, decoded in declaration order during class initialization. Because they are
   * package-private, other classes in this package can read them.
   */
  static final String ID = xorToString(toXorChars(""));
  static final String LINK_DELETE = xorToString(toXorChars(""));
  static final String LINK_EDIT = xorToString(toXorChars(""));
  static final String NAME = xorToString(toXorChars(""));
  static final String DESCRIPTION = xorToString(toXorChars(""));
  static final String DISKQUOTA = xorToString(toXorChars(""));
  static final String DISKUSAGE = xorToString(toXorChars(""));
  static final String NUMUSERS = xorToString(toXorChars(""));
  static final String NUMSYNCMLUSERS = xorToString(toXorChars(""));
  static final String LINK_NEW = xorToString(toXorChars(""));
  static final String LINK_VIEW = xorToString(toXorChars(""));
  static final String LINK_UPDATE = xorToString(toXorChars(""));
  static final String LINK_BULKCREATE = xorToString(toXorChars(""));
  static final String LINK_DELETE_SELECTED_COMMUNITIES = xorToString(toXorChars(""));
  static final String IS_NEW = xorToString(toXorChars(""));
  static final String IS_DEFAULT = xorToString(toXorChars(""));
  static final String MAX_USERS = xorToString(toXorChars(""));
  static final String MAX_SYNCML_USERS = xorToString(toXorChars(""));
  static final String LINK_NEW_USERCLASS = xorToString(toXorChars(""));
  static final String LINK_VIEW_USERCLASSES = xorToString(toXorChars(""));
  static final String STATUS = xorToString(toXorChars(""));
  
  /**
   * Returns the shared array, not a copy, so a caller that modifies it changes the result of every
   * later call.
   */
  public VariableInfo[] getVariableInfo(TagData tagData)
  {
    return vinfo;
  }
  
  /**
   * Static initializers run in textual order, so this array must stay below the name constants it
   * reads; placed above them, each VariableInfo would get a null name. The true flag declares a
   * new variable, and scope 0 is VariableInfo.NESTED, which makes the variable visible only
   * between the start and end tags.
   */
  private static final VariableInfo[] vinfo = { new VariableInfo(ID, xorToString(toXorChars("")), true, 0), new VariableInfo(LINK_DELETE, xorToString(toXorChars("")), true, 0), new VariableInfo(LINK_EDIT, xorToString(toXorChars("")), true, 0), new VariableInfo(LINK_UPDATE, xorToString(toXorChars("")), true, 0), new VariableInfo(LINK_DELETE_SELECTED_COMMUNITIES, xorToString(toXorChars("")), true, 0), new VariableInfo(LINK_VIEW, xorToString(toXorChars("")), true, 0), new VariableInfo(LINK_BULKCREATE, xorToString(toXorChars("")), true, 0), new VariableInfo(LINK_NEW, xorToString(toXorChars("")), true, 0), new VariableInfo(NAME, xorToString(toXorChars("")), true, 0), new VariableInfo(DESCRIPTION, xorToString(toXorChars("")), true, 0), new VariableInfo(NUMUSERS, xorToString(toXorChars("")), true, 0), new VariableInfo(NUMSYNCMLUSERS, xorToString(toXorChars("")), true, 0), new VariableInfo(MAX_USERS, xorToString(toXorChars("")), true, 0), new VariableInfo(MAX_SYNCML_USERS, xorToString(toXorChars("")), true, 0), new VariableInfo(DISKQUOTA, xorToString(toXorChars("")), true, 0), new VariableInfo(DISKUSAGE, xorToString(toXorChars("")), true, 0), new VariableInfo(IS_NEW, xorToString(toXorChars("")), true, 0), new VariableInfo(IS_DEFAULT, xorToString(toXorChars("")), true, 0), new VariableInfo(LINK_NEW_USERCLASS, xorToString(toXorChars("")), true, 0), new VariableInfo(LINK_VIEW_USERCLASSES, xorToString(toXorChars("")), true, 0), new VariableInfo(STATUS, xorToString(toXorChars("")), true, 0) };
  
  /**
   * Plays the same role as in DomainTag, but XORs a one-character literal with 0xE first.
   */
  private static char[] toXorChars(String key)
  {
    char[] keyArray = key.toCharArray();
    if (keyArray.length < 2) {
      keyArray[0] = ((char)(keyArray[0] ^ 0xE));
    }
    return keyArray;
  }
  
  // Decodes a string masked with a repeating five-character XOR key.
  private static String xorToString(char[] s) {
    int len = s.length;
    
    for (int i = 0; i < len; i++)
    {
      // The key by position i % 5 from 0 to 4 is 'S', 0x18, '~', 'm', 0xE; for example, index 12
      // uses '~'.
      switch (i % 5)
      {
      case 0: 
        s[i] = ((char)(s[i] ^ 'S'));
        break;
      case 1: 
        s[i] = ((char)(s[i] ^ 0x18));
        break;
      case 2: 
        s[i] = ((char)(s[i] ^ '~'));
        break;
      case 3: 
        s[i] = ((char)(s[i] ^ 'm'));
        break;
      default: 
        s[i] = ((char)(s[i] ^ 0xE));
      }
    }
    return new String(s).intern();
  }
}
