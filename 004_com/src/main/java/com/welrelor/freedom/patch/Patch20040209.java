/*
 * Applies schema statements chosen by the dialect code. Codes 0, 4 and 1 each run three
 * statements, and code 3 runs eleven, each executed through its own SimpleUpdate. Any other code
 * matches no case, so apply only logs texts[10] and returns. texts[18] appears in cases 4, 1 and
 * 3. Within each case the call sequence fixes the order of statements, all taken from the texts
 * table decoded once by the static initializer.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleUpdate;

public class Patch20040209 implements DbSchemaPatch {
   /**
    * Decoded once by the static block. Entries 0 to 18 are used by fixed index, and entry 10 is
    * only the log message.
    */
   private static String[] texts;
   static {
      String[] strings = new String[] {
   		   decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ),
   		   decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ),
   		   decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ),
   		   decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ),
   		   decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ),
   		   decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ),
   		   decodeChars( toXorChars( "" ) )
   };
      texts = strings;
   }
   
   public void apply( ServerContext context ) throws Exception {
      context.getLog().logMessage( 1, texts[10] );
      // There is no default case, so an unknown dialect code is neither an error nor a change.
      switch( DatabaseDialect.getDialectCode() ){
         case 0:
            new SimpleUpdate( texts[7] ).prepare().execute();
            new SimpleUpdate( texts[3] ).prepare().execute();
            new SimpleUpdate( texts[16] ).prepare().execute();
            // Returns unless PatchDbUtil.stopEarly is set. With the flag set, dialect 0 runs cases
            // 0, 4, 1 and 3 in turn, so texts[18] executes three times.
            if( !PatchDbUtil.stopEarly ) return;

         case 4:
            new SimpleUpdate( texts[18] ).prepare().execute();
            new SimpleUpdate( texts[14] ).prepare().execute();
            new SimpleUpdate( texts[6] ).prepare().execute();
            // Same rule as above. With stopEarly set, dialect 4 goes on through cases 1 and 3, and
            // texts[18] runs three times.
            if( !PatchDbUtil.stopEarly ) return;

         case 1:
            new SimpleUpdate( texts[18] ).prepare().execute();
            new SimpleUpdate( texts[5] ).prepare().execute();
            new SimpleUpdate( texts[12] ).prepare().execute();
            // With stopEarly set, dialect 1 continues into case 3 and runs texts[18] a second time
            // there.
            if( !PatchDbUtil.stopEarly ) return;

         // Case 3 is the last case and ends with break, so nothing follows it even when stopEarly
         // is set.
         case 3:
            new SimpleUpdate( texts[15] ).prepare().execute();
            new SimpleUpdate( texts[17] ).prepare().execute();
            new SimpleUpdate( texts[13] ).prepare().execute();
            new SimpleUpdate( texts[2] ).prepare().execute();
            // The sequence repeats the same texts[18] statement used by cases 4 and 1, here as the
            // fifth step.
            new SimpleUpdate( texts[18] ).prepare().execute();
            new SimpleUpdate( texts[9] ).prepare().execute();
            new SimpleUpdate( texts[4] ).prepare().execute();
            new SimpleUpdate( texts[8] ).prepare().execute();
            new SimpleUpdate( texts[1] ).prepare().execute();
            new SimpleUpdate( texts[0] ).prepare().execute();
            new SimpleUpdate( texts[11] ).prepare().execute();
            break;
      }
   }

   ///////////////////////////////////////////////////////////
   // Static utility methods
   ///////////////////////////////////////////////////////////
   private static char[] toXorChars( String sq ) {
      char[] ca = sq.toCharArray();
      // A single-character input is XORed with 30 here and with 19 in decodeChars, a net key of 30
      // ^ 19 = 13.
      if( ca.length < 2 ) ca[0] ^= 30;
      return ca;
   }
   
   private static String decodeChars( char[] ca ) {
      for( int ix = 0; ix < ca.length; ix ++ ) {
         int key;
         // Keys repeat every five positions. Index 6 gives 6 % 5 = 1 and so uses 121, and index 9
         // falls to the default 30.
         switch( ix % 5 ) {
            case 0: key = 19; break;
            case 1: key = 121; break;
            case 2: key = 100; break;
            case 3: key = 62; break;
            default: key = 30; break;
         }
         ca[ix] ^= key;
      }
      // Interning makes equal decoded texts share one String instance.
      return new String( ca ).intern();
   }
}
