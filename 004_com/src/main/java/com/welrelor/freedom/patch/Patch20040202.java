/*
 * Reads a path from the config store under texts[8], loads that file as an image, and records its
 * width and height through two context.invoke6 calls keyed by the company's user key. A null path
 * means nothing happens after the first log line. Any Throwable raised on the way is caught and
 * logged at level 0 with texts[4], so apply itself completes normally.
 */
package com.welrelor.freedom.patch;

import com.welrelor.freedom.cache.ServerContext;
import com.welrelor.freedom.common.LogicException;
import com.welrelor.freedom.common.UserKey;
import com.welrelor.util.AbstractLogger;
import com.welrelor.util.j.ImageLoader;

import java.awt.Image;
import java.io.FileInputStream;

// Stores the width and height of the configured logo image
public class Patch20040202 implements Patch {
   /**
    * Decoded once by the static block. apply uses entries 0 to 8 by fixed index as log messages,
    * the config key and invoke6 arguments.
    */
   private static String[] texts;
   static {
      String[] strings = new String[] {
    	   decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ),
    	   decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ),
    	   decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) ), decodeChars( toXorChars( "" ) )
   };
      texts = strings;
   }
   
   public void apply( ServerContext context ) throws Exception {
      context.getLog().logMessage( 1, texts[3] );
      String logoPath = context.getConfigStore().getValue( texts[8], false );
      try {
         // A null config value skips loading entirely and logs nothing further.
         if( logoPath != null ) {
            FileInputStream fin = new FileInputStream( logoPath );
            Image logoImg = new ImageLoader().loadImage( fin );
            int logoWidth = logoImg.getWidth(null);
            int logoHeight = logoImg.getHeight(null);
            // java.awt.Image reports -1 for a size that is not yet known, so both values are
            // checked before anything is stored.
            if( (logoWidth != -1) && (logoHeight != -1) ) {
               UserKey uKey = null;
               // If the company user key can't be read, the patch ends quietly here and stores
               // neither size.
               try { uKey = context.getServerConfig().getCompany().getUserKey(); }
               catch( LogicException le ) { return; }
               // The two calls differ only in texts[2] versus texts[6] and the value. For example,
               // a 120 by 40 logo passes "120" and then "40".
               context.invoke6( texts[7], texts[0], uKey, texts[2], Integer.toString(logoWidth) );
               context.invoke6( texts[7], texts[0], uKey, texts[6], Integer.toString(logoHeight) );
               // Returns after storing unless PatchDbUtil.stopEarly is set, in which case the
               // message below is logged as well.
               if( !PatchDbUtil.stopEarly ) return;
            }
            // Also reached when either size is -1. The message places the path between texts[5]
            // and texts[1].
            AbstractLogger.getInstance().logMessage( 0, texts[5]+logoPath+texts[1] );
         }
      }
      catch( Throwable t ) {
         // Catches errors as well as exceptions, for example a FileNotFoundException from the
         // stream, so the caller never sees a failure from this patch.
         AbstractLogger.getInstance().logMessage( 0, texts[4] );
      }
   }
   
   public void release() {
   }

   ///////////////////////////////////////////////////////////
   // Static utility methods
   ///////////////////////////////////////////////////////////
   private static char[] toXorChars( String sq ) {
      char[] ca = sq.toCharArray();
      // A single-character input is XORed with 88 here and with 28 in decodeChars, a net key of 88
      // ^ 28 = 68.
      if( ca.length < 2 ) ca[0] ^= 88;
      return ca;
   }
   
   private static String decodeChars( char[] ca ) {
      for( int ix = 0; ix < ca.length; ix ++ ) {
         int key;
         // Keys repeat every five positions. Index 6 gives 6 % 5 = 1 and so uses 20, and index 4
         // falls to the default 88.
         switch( ix % 5 ) {
            case 0: key = 28; break;
            case 1: key = 20; break;
            case 2: key = 7; break;
            case 3: key = 113; break;
            default: key = 88; break;
         }
         ca[ix] ^= key;
      }
      return new String( ca ).intern();
   }
}
