/*
 * On dialect 4, checks each row of an outer query with a lookup query and runs one update built
 * from the ids whose lookup came back empty. Every other dialect runs only the single statement
 * texts[4]. The outer result gives an id in column 1 and a reference in column 2, and the lookup
 * is bound to that reference. All statements come from the texts table decoded once in the static
 * initializer.
 */
package com.welrelor.freedom.patch;

import com.welrelor.db.query.SimpleQueryExecutor;
import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.contactimport.DatabaseDialect;
import com.welrelor.freedom.persistence.SimpleQuery;
import com.welrelor.freedom.persistence.SimpleUpdate;

import java.sql.ResultSet;

public class Patch20040202a implements Patch {
   private static String[] texts;

   static {
      String[] strings = new String[] {
    	   decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ),
    	   decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ),
    	   decodeChars( toXorChars( "" ) )
   };
      texts = strings;
   }
   
   public void apply( ServerContext context ) throws Exception {
      context.getLog().logMessage( 1, texts[6] );
      switch( DatabaseDialect.getDialectCode() ){
         case 4:
            // sbuf builds the id list and cnt counts its entries, so the separator texts[3] goes
            // only between items. Orphaned ids 11 and 14 give texts[5]+"11"+texts[3]+texts[5]+"14"
            // with cnt 2.
            StringBuffer sbuf = new StringBuffer();
            int cnt = 0;
            // Built once but prepared again for each outer row, giving a fresh executor to bind
            // that row's reference.
            SimpleQuery sq = new SimpleQuery( texts[0] );
            SimpleQuery outerQry = new SimpleQuery( texts[2] );
            ResultSet blobs = outerQry.prepare().queryResults();
            // Collect the ids of rows whose referenced entry no longer exists
            while( blobs.next() ) {
               long blobId = blobs.getLong( 1 );
               long screenNameId = blobs.getLong( 2 );
               SimpleQueryExecutor sqe = sq.prepare();
               sqe.setLong( 1, screenNameId );
               ResultSet chk = sqe.queryResults();
               // An empty lookup result is the only case that adds the id.
               if( !chk.next() ) {
                  if( cnt > 0 ) sbuf.append( texts[3] );
                  sbuf.append( texts[5]+blobId );
                  cnt += 1;
               }
               // Each lookup result is closed before the next outer row, so result sets don't pile
               // up across the loop.
               chk.close();
               // With PatchDbUtil.stopEarly set, only the first outer row is checked.
               if( PatchDbUtil.stopEarly ) break;
            }
            blobs.close();
            // With no collected ids the update is skipped, so texts[1] is never run with an empty
            // list.
            if( cnt > 0 ) {
               String urs = texts[1] + sbuf.toString();
               new SimpleUpdate( urs ).prepare().execute();
               // Normally apply returns after the update. With stopEarly set, this break leaves
               // the switch and texts[4] runs as well.
               if( PatchDbUtil.stopEarly ) break;
            }
            return;

         default:
            break;
      }
      // Reached by every dialect other than 4. Dialect 4 reaches it only through the stopEarly
      // break after an update.
      new SimpleUpdate( texts[4] ).prepare().execute();
   }
   
   ///////////////////////////////////////////////////////////
   // Static utility methods
   ///////////////////////////////////////////////////////////
   private static char[] toXorChars( String sq ) {
      char[] ca = sq.toCharArray();
      // A single-character input is XORed with 123 here and with 88 in decodeChars, a net key of
      // 123 ^ 88 = 35.
      if( ca.length < 2 ) ca[0] ^= 123;
      return ca;
   }
   
   private static String decodeChars( char[] ca ) {
      for( int ix = 0; ix < ca.length; ix ++ ) {
         int key;
         // Keys repeat every five positions. Index 8 gives 8 % 5 = 3 and so uses 43, and index 5
         // reuses 88.
         switch( ix % 5 ) {
            case 0: key = 88; break;
            case 1: key = 36; break;
            case 2: key = 91; break;
            case 3: key = 43; break;
            default: key = 123; break;
         }
         ca[ix] ^= key;
      }
      return new String( ca ).intern();
   }
}
