/*
 * Declares to the JSP container the seven scripting variables a mail filter match tag exposes to
 * its body. The names and class names are built once, at class initialization, by
 * xorDecode(toXorChars(...)). For a page to see a value, each variable name must equal the page
 * attribute name the tag sets.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailFilterMatchTei extends TagExtraInfo implements TeiClasses {
	
   private static final String nameBase = xorDecode(toXorChars(""));
   
   static final String VI_ID = xorDecode(toXorChars(""));
   static final String VI_IS_NEW = xorDecode(toXorChars(""));
   static final String VI_MATCH_FIELD = xorDecode(toXorChars(""));
   static final String VI_MATCH_TEXT = xorDecode(toXorChars(""));
   static final String VI_LINKEDIT = xorDecode(toXorChars(""));
   static final String VI_LINKDELETE = xorDecode(toXorChars(""));
   static final String VI_LINKUPDATE = xorDecode(toXorChars(""));
   
   /**
    * For each entry, the second argument is the variable's Java class name. true asks the
    * container to declare a new variable, and NESTED limits it to the tag body.
    */
   private static VariableInfo[] vinfo = {
      new VariableInfo(VI_ID,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_MATCH_FIELD,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_MATCH_TEXT,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_IS_NEW,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_LINKEDIT,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_LINKDELETE,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_LINKUPDATE,xorDecode(toXorChars("")),true,VariableInfo.NESTED)
   };
   /**
    * Returns the same shared array whatever TagData is passed, so callers must not modify it.
    */
   public VariableInfo[] getVariableInfo(TagData t) {
      return vinfo;
   }
   /**
    * When the string has fewer than two chars, its first char is XORed with 0x38.
    */
   private static char[] toXorChars(String unObfuscatedString) { 
  	  char[] out = unObfuscatedString.toCharArray(); 
  	  if(out.length < 2) {
  	     out[0] ^= (char)0x38;
  	  }
  	  return out;
     }
     /**
      * XORs each char in place with one of five keys cycling by index. For example, index 8 gives
      * 8 % 5 = 3 and so XORs with 97. The interned result is returned.
      */
     private static String xorDecode(char[] buffer) { 
  	  int len = buffer.length; 
  	  for(int i = 0; i < len; i++) {
  	     char c = buffer[i]; 
  	     switch(i % 5) { 
  	     case 0x0 : 
  	        c ^= 29;
  	        break;
  	     case 0x1 : 
  	        c ^= 20;
  	        break;
  	     case 0x2 : 
  	        c ^= 64;
  	        break;
  	     case 0x3 : 
  	        c ^= 97;
  	        break;
  	     default : 
  	        c ^= 56;
  	        break;
  	     } 
  	     buffer[i] = c; 
  	  } 
  	  return new String(buffer).intern(); 
     } 
 
   }
