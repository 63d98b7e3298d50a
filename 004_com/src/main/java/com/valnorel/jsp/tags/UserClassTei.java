/*
 * Declares the scripting variables a JSP tag exposes, so the container can create page variables
 * for them. Every name and class-name string is built at class load by passing a literal through
 * toXorChars and then decodeString. getVariableInfo hands out the resulting six-entry vinfo array.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UserClassTei extends TagExtraInfo implements TeiClasses {

  static final String nameBase = decodeString(toXorChars(""));
 
  static final    String VI_ID    = decodeString(toXorChars(""));

  static final    String VI_ISNEW    = decodeString(toXorChars(""));
  static final    String VI_NAME     = decodeString(toXorChars(""));
  static final    String VI_LINK_EDIT= decodeString(toXorChars(""));
  static final    String VI_LINK_DELETE = decodeString(toXorChars(""));
  static final    String VI_LINK_UPDATE = decodeString(toXorChars(""));

  /**
   * Static fields initialize in textual order, so the VI_ constants above are already set when
   * this array is built. Each entry declares a new variable with NESTED scope, visible only
   * between the tag's start and end.
   */
  private static final VariableInfo vinfo [] = {
      new VariableInfo(VI_ISNEW, decodeString(toXorChars("")), 
          true, VariableInfo.NESTED ),
      new VariableInfo(VI_ID, decodeString(toXorChars("")), 
          true, VariableInfo.NESTED ),
      new VariableInfo(VI_NAME, decodeString(toXorChars("")), 
           true, VariableInfo.NESTED ),
      new VariableInfo(VI_LINK_EDIT, decodeString(toXorChars("")), 
          true, VariableInfo.NESTED ),
      new VariableInfo(VI_LINK_DELETE, decodeString(toXorChars("")), 
          true, VariableInfo.NESTED ),
      new VariableInfo(VI_LINK_UPDATE, decodeString(toXorChars("")), 
          true, VariableInfo.NESTED )
  };

  /**
   * Returns the same shared array on every call and ignores the TagData.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }
  
  private static char[] toXorChars( String str ) {
    char[] result = str.toCharArray();
    // Arrays of two or more chars pass through unchanged. A one-char array has its char XORed with
    // 0x1c, and decodeString then XORs index 0 with 0x33, for a net mask of 0x2f.
    if( result.length < 2 )
      result[0] ^= 0x1c;
    return result;
  }

  // Reverses the XOR obfuscation applied to the string constants.
  private static String decodeString( char[] buf ){
    for( int i = 0, len = buf.length; i < len ; i++ ){
      // The mask cycles every five positions: index 7 gives 7 % 5 = 2, so it is XORed with 0x30.
      switch( i % 5 ){
        case 0: buf[i] ^= 0x33;break;
        case 1: buf[i] ^= 0x51;break;
        case 2: buf[i] ^= 0x30;break;
        case 3: buf[i] ^= 0x6a;break;
        default: buf[i] ^= 0x1c;break;
      }
    }
    return new String(buf).intern();
  }
}
