/*
 * Declares to the JSP container the twelve scripting variables a mail filter tag exposes to its
 * body. The names and class names are built once, at class initialization, by
 * xorDecode(toXorChars(...)). Each is declared new and NESTED, so it exists only inside the tag
 * body. getVariableInfo hands back the same array for every use of the tag.
 */
package com.valnorel.jsp.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class MailFilterTei extends TagExtraInfo implements TeiClasses {
	
   private static final String nameBase = xorDecode(toXorChars(""));
   
   /**
    * A page reads each variable from the page attribute of the same name, so these names must
    * match the ones the tag sets.
    */
   static final String VI_ID = xorDecode(toXorChars(""));
   static final String VI_PRIORITY = xorDecode(toXorChars(""));
   static final String VI_STOP = xorDecode(toXorChars(""));
   static final String VI_NAME = xorDecode(toXorChars(""));
   static final String VI_IS_NEW = xorDecode(toXorChars(""));
   static final String VI_LINKEDIT = xorDecode(toXorChars(""));
   static final String VI_LINKCREATE = xorDecode(toXorChars(""));
   static final String VI_LINKDELETE = xorDecode(toXorChars(""));
   static final String VI_LINKUPDATE = xorDecode(toXorChars(""));
   static final String VI_LINKCREATEMATCH = xorDecode(toXorChars(""));
   static final String VI_LINKMOVEUP = xorDecode(toXorChars(""));
   static final String VI_LINKMOVEDOWN = xorDecode(toXorChars(""));
   
   /**
    * Each entry pairs a name with its Java class name. true means the container declares a fresh
    * variable, and NESTED limits it to the body.
    */
   private static VariableInfo[] vinfo = {
      new VariableInfo(VI_ID,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_PRIORITY,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_STOP,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_NAME,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_IS_NEW,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_LINKEDIT,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_LINKCREATE,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_LINKDELETE,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_LINKUPDATE,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_LINKCREATEMATCH,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_LINKMOVEDOWN,xorDecode(toXorChars("")),true,VariableInfo.NESTED),
      new VariableInfo(VI_LINKMOVEUP,xorDecode(toXorChars("")),true,VariableInfo.NESTED)
   };
   /**
    * Ignores the TagData and returns the shared static array, which callers must not change.
    */
   public VariableInfo[] getVariableInfo(TagData t) {
      return vinfo;
   }
   /**
    * When the string has fewer than two chars, its first char is XORed with 0x55.
    */
   private static char[] toXorChars(String unObfuscatedString) { 
  	  char[] out = unObfuscatedString.toCharArray(); 
  	  if(out.length < 2) {
  	     out[0] ^= (char)0x55;
  	  }
  	  return out;
     }
     /**
      * Rewrites the buffer by XORing each char with a key cycling through five values. For
      * example, index 9 gives 9 % 5 = 4 and so uses the default key, 85. The interned string is
      * returned.
      */
     private static String xorDecode(char[] buffer) { 
  	  int len = buffer.length; 
  	  for(int i = 0; i < len; i++) {
  	     char c = buffer[i]; 
  	     switch(i % 5) { 
  	     case 0x0 : 
  	        c ^= 121;
  	        break;
  	     case 0x1 : 
  	        c ^= 51;
  	        break;
  	     case 0x2 : 
  	        c ^= 86;
  	        break;
  	     case 0x3 : 
  	        c ^= 72;
  	        break;
  	     default : 
  	        c ^= 85;
  	        break;
  	     } 
  	     buffer[i] = c; 
  	  } 
  	  return new String(buffer).intern(); 
     } 
   }
