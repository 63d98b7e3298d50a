/*
 * Declares nine NESTED scripting variables for a mail filter action tag, one for each VI_
 * constant. Each is paired with a class name built when the class loads by the private helpers.
 * getVariableInfo ignores its TagData and returns the same static array each time. The order of
 * the array is not the order of the constants: VI_IS_NEW comes sixth, after the two parameter
 * variables. Anything that reads the array by position must follow the array's order, not the
 * order in which the constants are declared.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailFilterActionTei extends TagExtraInfo implements TeiClasses {
  private static final String nameBase = xorDecodeString(toXorChars(""));

  /**
   * Package-visible variable names, so other classes in this package can refer to the same names.
   * Each is paired in vinfo with its own class name.
   */
  static final String VI_ID = xorDecodeString(toXorChars(""));
  static final String VI_IS_NEW = xorDecodeString(toXorChars(""));
  static final String VI_ACTION = xorDecodeString(toXorChars(""));
  static final String VI_DESTINATION = xorDecodeString(toXorChars(""));
  static final String VI_PARAM1 = xorDecodeString(toXorChars(""));
  static final String VI_PARAM2 = xorDecodeString(toXorChars(""));
  static final String VI_LINKEDIT = xorDecodeString(toXorChars(""));
  static final String VI_LINKDELETE = xorDecodeString(toXorChars(""));
  static final String VI_LINKUPDATE = xorDecodeString(toXorChars(""));

  /**
   * Each entry holds the name, the class name, true so that the translator declares the variable,
   * and NESTED scope, which makes it visible only inside the tag body.
   */
  private static VariableInfo[] vinfo = new VariableInfo[]{
        new VariableInfo(
        VI_ID,
        xorDecodeString(toXorChars("")),
        true,
        VariableInfo.NESTED),
        new VariableInfo(
        VI_ACTION,
        xorDecodeString(toXorChars("")),
        true,
        VariableInfo.NESTED),
        new VariableInfo(
        VI_DESTINATION,
        xorDecodeString(toXorChars("")),
        true,
        VariableInfo.NESTED),
        new VariableInfo(
        VI_PARAM1,
        xorDecodeString(toXorChars("")),
        true,
        VariableInfo.NESTED),
        new VariableInfo(
        VI_PARAM2,
        xorDecodeString(toXorChars("")),
        true,
        VariableInfo.NESTED),
        new VariableInfo(
        VI_IS_NEW,
        xorDecodeString(toXorChars("")),
        true,
        VariableInfo.NESTED),
        new VariableInfo(
        VI_LINKEDIT,
        xorDecodeString(toXorChars("")),
        true,
        VariableInfo.NESTED),
        new VariableInfo(
        VI_LINKDELETE,
        xorDecodeString(toXorChars("")),
        true,
        VariableInfo.NESTED),
        new VariableInfo(
        VI_LINKUPDATE,
        xorDecodeString(toXorChars("")),
        true,
        VariableInfo.NESTED)
    };

  public MailFilterActionTei() {
  }

  /**
   *Get an array of VariableInfo objects for this tags tag list.
   */
  public VariableInfo[] getVariableInfo(TagData tg){
    // The TagData is not read; one shared array serves every use of the tag.
    return (vinfo);
  }

  /**
   * Convert to a character array, xor first char with key
   */
  private static char[] toXorChars(String string){
    char inChars[] = string.toCharArray();
    // Only arrays shorter than two characters change: the first char is xored with 88.
    if(inChars.length < 2) {
      inChars[0] = (char) (inChars[0] ^ 88);
    }
    return inChars;
  }

  /**
   * Convert character array to string
   */
  private static String xorDecodeString(char[] str){
    int len = str.length;
    int xorVal = 0;

    // The key cycles every five positions: 92, 19, 109, 37, 88. Position 5 gives 5 % 5 = 0, so key
    // 92.
    for(int i = 0; i < len; i++) {
      switch(i%5) {
        case 0:
          xorVal = 92;
          break;
        case 1:
          xorVal = 19;
          break;
        case 2:
          xorVal = 109;
          break;
        case 3:
          xorVal = 37;
          break;
        default:
          xorVal = 88;
          break;
      }
      str[i] = (char) (str[i] ^ xorVal);
    }
    // Interned, so equal results share one String instance.
    return(new String(str).intern());
  }

}
