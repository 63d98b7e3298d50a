/*
 * Declares five nested scripting variables for the mail-check result tag, one for each attribute
 * constant, each paired with a decoded type name. getVariableInfo returns the same static array
 * for every use of the tag, whatever the TagData.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class EmailAccountCheckResultTei
  extends TagExtraInfo
  implements TeiClasses
{
  static final String ATTRIBUTE_IS_AFTER_CHECK = xorToString(toXorChars(""));
  static final String ATTRIBUTE_IS_NEW_MESSAGES = xorToString(toXorChars(""));
  static final String ATTRIBUTE_NUM_NEW_MESSAGES = xorToString(toXorChars(""));
  static final String ATTRIBUTE_HAS_EXCEPTION = xorToString(toXorChars(""));
  static final String ATTRIBUTE_EXCEPTION = xorToString(toXorChars(""));
  
  public VariableInfo[] getVariableInfo(TagData tagData)
  {
    return VINFO;
  }
  
  /**
   * Must stay after the constants it reads, because static fields initialize in textual order.
   * Scope 0 is NESTED, and true declares new variables.
   */
  private static final VariableInfo[] VINFO = { new VariableInfo(ATTRIBUTE_IS_AFTER_CHECK, xorToString(toXorChars("")), true, 0), new VariableInfo(ATTRIBUTE_IS_NEW_MESSAGES, xorToString(toXorChars("")), true, 0), new VariableInfo(ATTRIBUTE_HAS_EXCEPTION, xorToString(toXorChars("")), true, 0), new VariableInfo(ATTRIBUTE_EXCEPTION, xorToString(toXorChars("")), true, 0), new VariableInfo(ATTRIBUTE_NUM_NEW_MESSAGES, xorToString(toXorChars("")), true, 0) };
  
  /**
   * XORs a one-character literal with 0x22 first, the same constant xorToString applies at the
   * fifth key position.
   */
  private static char[] toXorChars(String key)
  {
    char[] keyArray = key.toCharArray();
    if (keyArray.length < 2) {
      keyArray[0] = ((char)(keyArray[0] ^ 0x22));
    }
    return keyArray;
  }
  
  // Decodes a string masked with a repeating five-character XOR key.
  private static String xorToString(char[] s) {
    int len = s.length;
    
    // The key by i % 5 is '5', '`', '~', 'Z', '"'; for example, index 6 uses '`'.
    for (int i = 0; i < len; i++)
    {
      switch (i % 5)
      {
      case 0: 
        s[i] = ((char)(s[i] ^ '5'));
        break;
      case 1: 
        s[i] = ((char)(s[i] ^ '`'));
        break;
      case 2: 
        s[i] = ((char)(s[i] ^ '~'));
        break;
      case 3: 
        s[i] = ((char)(s[i] ^ 'Z'));
        break;
      default: 
        s[i] = ((char)(s[i] ^ '"'));
      }
    }
    return new String(s).intern();
  }
}
