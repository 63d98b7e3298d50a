/*
 * Supplies QueryBase with one fixed query text, decoded once when the class loads and returned
 * unchanged by every getQuery call.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.freedom.persistence.QueryBase;

public class ConfigTask extends QueryBase
{
   private static String strings = 
      xorDecode( xorChars( "" ) );
   
   protected String getQuery() throws Exception { return strings; }
   
   // Decoding of the query string above.
   private static char[] xorChars( String encoded )
   {
      char[] ca = encoded.toCharArray();
      int len = ca.length;
      if( len < 2 )
      {
         ca[ 0 ] ^= 13;
      }
      return ca;
   }
   
   private static String xorDecode( char[] ca )
   {
      int len = ca.length;
      for( int i = 0; i < len; i++ )
      {
         // Each character is XORed with the key entry at its index mod 5, so the character at
         // index 7 uses the third entry.
         ca[ i ] ^= ( new int[]{ 108, 42, 85, 83, 13 })[ i % 5 ];
      }
      return new String( ca ).intern();
   }
}
