/*
 * Declares two scripting variables to the JSP translator. Both have NESTED scope, so they exist
 * only between the tag's start and end. The names and class names are built once, when the class
 * loads, by the private helpers. getVariableInfo ignores its TagData and returns the same static
 * array on every call.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailEncodingListTei extends TagExtraInfo {
  private static final String nameBase = xorDecodeString(toXorChars(""));
  /**
   * Package-visible, so other classes in this package can use the same variable names.
   */
  static final String DESCRIPTION = xorDecodeString(toXorChars(""));
  static final String NAME = xorDecodeString(toXorChars(""));

  /**
   * Each entry holds the variable name, its class name, true so that the translator declares a new
   * variable, and NESTED scope.
   */
  private static VariableInfo[] vinfo = new VariableInfo[]{
        new VariableInfo(
        DESCRIPTION,
        xorDecodeString(toXorChars("")),
        true,
        VariableInfo.NESTED),
        new VariableInfo(
        NAME,
        xorDecodeString(toXorChars("")),
        true,
        VariableInfo.NESTED)
    };

  public MailEncodingListTei() {
  }

  /**
   * Get an array of VariableInfo objects for this tags tag list.
   */
  @Override
  public VariableInfo[] getVariableInfo(TagData tg){
    // The same shared array is returned whatever the tag attributes are.
    return (vinfo);
  }

  /**
   * Convert to a character array, xor first char with key
   */
  private static char[] toXorChars(String string){
    char inChars[] = string.toCharArray();
    // Only arrays shorter than two characters change: the first char is xored with 117.
    if(inChars.length < 2) {
      inChars[0] = (char) (inChars[0] ^ 117);
    }
    return inChars;
  }

  /**
   * Convert character array to string
   */
  private static String xorDecodeString(char[] str){
    int len = str.length;
    int xorVal = 0;

    // The key cycles every five positions: 60, 124, 42, 85, 117. Position 8 gives 8 % 5 = 3, so
    // key 85.
    for(int i = 0; i < len; i++) {
      switch(i%5) {
        case 0:
          xorVal = 60;
          break;
        case 1:
          xorVal = 124;
          break;
        case 2:
          xorVal = 42;
          break;
        case 3:
          xorVal = 85;
          break;
        default:
          xorVal = 117;
          break;
      }
      str[i] = (char) (str[i] ^ xorVal);
    }
    // Interned, so equal results share one String instance.
    return(new String(str).intern());
  }

}
