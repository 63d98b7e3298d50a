/*
 * Declares 21 scripting variables for a JSP tag, all with NESTED scope, so each is visible only
 * inside the tag body. The package-visible constants supply the names, and vinfo pairs each name
 * with a class-name string. Every string is produced at class load by toXorChars followed by
 * decodeString, in declaration order. getVariableInfo gives the container the same static array on
 * every call.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class UserTei extends TagExtraInfo implements TeiClasses {
  private static final String nameBase = decodeString(toXorChars(""));
  static final    String    ID = decodeString(toXorChars(""));
  static final    String    LINK_DELETE = decodeString(toXorChars(""));
  static final    String    LINK_CLEAR_SYNCML = decodeString(toXorChars(""));
  static final    String    LINK_EDIT = decodeString(toXorChars(""));
  static final    String    LINK_UPDATE = decodeString(toXorChars(""));
  static final    String    LINK_RECALC_DISK_USAGE = decodeString(toXorChars(""));
  static final    String    USERNAME = decodeString(toXorChars(""));
  static final    String    PASSWORD = decodeString(toXorChars(""));
  static final    String    DISKQUOTA = decodeString(toXorChars(""));
  static final    String    DISKUSAGE = decodeString(toXorChars(""));
  static final    String    LASTLOGIN = decodeString(toXorChars(""));
  static final    String    IS_NEW     = decodeString(toXorChars(""));
  static final    String    IS_MANAGER     = decodeString(toXorChars(""));
  static final    String    IS_ADMIN     = decodeString(toXorChars(""));
  static final    String    HAS_SYNCML     = decodeString(toXorChars(""));
  static final    String    CLASSID     = decodeString(toXorChars(""));
  static final    String    CLASSNAME     = decodeString(toXorChars(""));
  static final    String    FIRST     = decodeString(toXorChars(""));
  static final    String    MIDDLE     = decodeString(toXorChars(""));
  static final    String    LAST     = decodeString(toXorChars(""));
  static final    String    STATUS     = decodeString(toXorChars(""));

  /**
   * Static fields initialize in textual order, so the 21 name constants above are already set when
   * this array is built. Moving the array above them would pass null names to VariableInfo.
   */
  private static VariableInfo vinfo [] = {
      new VariableInfo( ID, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( LINK_DELETE, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( LINK_EDIT, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( LINK_UPDATE, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( LINK_RECALC_DISK_USAGE, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( USERNAME, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( FIRST, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( MIDDLE, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( LAST, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( DISKQUOTA, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( DISKUSAGE, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( LASTLOGIN, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( PASSWORD, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( CLASSID, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( CLASSNAME, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( IS_NEW, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( IS_MANAGER, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( IS_ADMIN, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( HAS_SYNCML, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( LINK_CLEAR_SYNCML, decodeString(toXorChars("")),
          true, VariableInfo.NESTED ),
      new VariableInfo( STATUS, decodeString(toXorChars("")),
          true, VariableInfo.NESTED )
  };

  /**
   * The array is returned directly rather than copied, so a caller that changes an element changes
   * it for every later call.
   */
  public VariableInfo[] getVariableInfo(TagData data) {
    return vinfo;
  }

  private static char[] toXorChars( String str ) {
    char[] result = str.toCharArray();
    // Arrays of two or more chars pass through unchanged. A one-char array has its char XORed with
    // 0x01, and decodeString then XORs index 0 with 0x10, for a net mask of 0x11.
    if( result.length < 2 )
      result[0] ^= 0x01;
    return result;
  }  

  // Reverses the XOR obfuscation applied to the string constants.
  private static String decodeString( char[] buf ){
    for( int i = 0, len = buf.length; i < len ; i++ ){
      // Masks repeat every five positions: index 6 gives 6 % 5 = 1, so it is XORed with 0x78.
      switch( i % 5 ){
        case 0: buf[i] ^= 0x10;break;
        case 1: buf[i] ^= 0x78;break;
        case 2: buf[i] ^= 0x62;break;
        case 3: buf[i] ^= 0x5d;break;
        default: buf[i] ^= 0x01;break;
      }
    }
    // Interning returns the pooled instance, so equal strings built here share one String object.
    return new String(buf).intern();
  }
}
