/*
 * Builds a TaggedException whose message is a single static string, computed once when the class
 * loads by passing a literal through decodeChars and then decodeString, so callers supply only the
 * tag.
 */
package com.welrelor.util;

/**
 * A tagged exception carrying a fixed message.
 * <p/>
 **/
public class TaggedFailure extends TaggedException {

  private static String message = decodeString(decodeChars(""));

  public TaggedFailure(String tag) {
    super(message, tag);
  }

  /**
    * Hide a bit from prying eyes...
    */
   private static char[] decodeChars(String s) {
     char[] o = s.toCharArray();
     if(o.length<2) o[0] ^= 0x2b;
     return o;
   }
   private static String decodeString(char[] cv) {
     for(int i=0,ii=cv.length;i<ii;i++) {
       int x = 0;
       // The key depends only on i%5: positions 0 and 5 both use 0x20, and position 7 uses 0x1f.
       switch(i%5) {
           case 0: x = 0x20;break;
           case 1: x = 0x5e;break;
           case 2: x = 0x1f;break;
           case 3: x = 0x60;break;
           default: x = 0x2b;break;
       }
       cv[i] ^= x;
     }
     return new String(cv).intern();
   }

}
