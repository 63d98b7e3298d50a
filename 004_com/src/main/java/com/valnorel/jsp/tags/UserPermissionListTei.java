/*
 * Declares three NESTED scripting variables, named by ID, DESCRIPTION and ISENABLED, and pairs
 * each with a class-name string. getVariableInfo returns the same static array whatever TagData it
 * receives.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UserPermissionListTei extends TagExtraInfo implements TeiClasses {
  private static final String nameBase = decodeString(toXorChars(""));
  static final    String ID          = decodeString(toXorChars(""));
  static final    String ISENABLED   = decodeString(toXorChars(""));
  static final    String DESCRIPTION = decodeString(toXorChars(""));

  private static VariableInfo vinfo [] = {
      new VariableInfo( ID, decodeString(toXorChars("")), 
          true, VariableInfo.NESTED ),
      new VariableInfo( DESCRIPTION, decodeString(toXorChars("")), 
          true, VariableInfo.NESTED ),
      new VariableInfo( ISENABLED, decodeString(toXorChars("")), 
          true, VariableInfo.NESTED )
  };

  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }
  private static char[] toXorChars( String str ) {
    char[] result = str.toCharArray();
    // Only a one-char array is changed here, by XOR with 0x6e. decodeString then XORs index 0 with
    // 0x48, for a net mask of 0x26.
    if( result.length < 2 )
      result[0] ^= 0x6e;
    return result;
  }

  // Reverses the XOR obfuscation applied to the string constants.
  private static String decodeString( char[] buf ){
    for( int i = 0, len = buf.length; i < len ; i++ ){
      // Index i takes its mask from i % 5, so index 5 reuses 0x48 and index 9 uses 0x6e.
      switch( i % 5 ){
        case 0: buf[i] ^= 0x48;break;
        case 1: buf[i] ^= 0x25;break;
        case 2: buf[i] ^= 0x47;break;
        case 3: buf[i] ^= 0x6c;break;
        default: buf[i] ^= 0x6e;break;
      }
    }
    return new String(buf).intern();
  }
}
