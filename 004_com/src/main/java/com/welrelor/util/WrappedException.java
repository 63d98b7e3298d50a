/*
 * A checked exception whose message joins the caller's text with the wrapped throwable's class
 * name and message. The wrapped throwable is available through getThrowable.
 */
package com.welrelor.util;

public class WrappedException extends Exception implements ErrorSource
{
   Throwable cause;
   private static String separator = decodeString(decodeChars(""));

   public WrappedException(String msg, Throwable th)
   {
      // th must not be null, because its class is read here. If th has a null message, it appears
      // as "null" in the text.
      super(msg + separator 
            + th.getClass().getName() + separator 
            + th.getMessage());
      this.cause = th;
   }
   
   public Throwable getThrowable()
   {
      return cause;
   }
   private static char[] decodeChars(String s) 
   { 
       char[] c = s.toCharArray(); 
       if (c.length < 2) { 
           c[ 0 ] ^= 55; 
       } 
       return c; 
   } 
   
   private static String decodeString(char[] c) 
   { 
       int len = c.length; 
       for (int i = 0; i < len; i++) { 
           c[i] ^= i % 5 == 4 ? 55 : i % 5 == 3 ? 58 : i % 5 == 2 ? 13 : i % 5 == 1 ? 7 : i % 5 == 0 ? 105 : 56; 
       } 
       return new String(c).intern(); 
   } 
 

}
