/*
 * Declares two scripting variables, VALUE and NAME, to the JSP translator. Each has the type named
 * in its VariableInfo, is declared new and is scoped to the tag body (NESTED). getVariableInfo
 * returns the same array regardless of the TagData passed in.
 */
package com.welrelor.util.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class WDayListTei extends TagExtraInfo {

   private final static String nameBase = xorDecode(toXorChars(""));
   final static String VALUE = xorDecode(toXorChars(""));
   final static String NAME = xorDecode(toXorChars(""));

   private static VariableInfo[] vinfo = new VariableInfo[] {
      new VariableInfo(VALUE,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(NAME,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      };

   public VariableInfo[] getVariableInfo(TagData data) {
      return vinfo;
   }

   private static char[] toXorChars(String s) {
      char[] c = s.toCharArray();
      if( c.length < 2 ) {
         int key = 16;
         c[0] = (char)(c[0] ^ key);
      }
      return c;
   }
      
   /**
    * Changes the array in place, XORing each char with a key chosen by its index modulo 5. Index 4
    * keeps 16, and the result is interned.
    */
   private static String xorDecode(char[] enc) {
      int len = enc.length;
      for( int i=0; i<len; i++ ) {
         int key=16;
         switch( i % 5 ) {
            case 0: key = 18; break;
            case 1: key = 87; break;
            case 2: key = 101; break;
            case 3: key = 20; break;
         }
         enc[i] = (char)(enc[i] ^ key);
      }
      return new String(enc).intern();
   }

}
