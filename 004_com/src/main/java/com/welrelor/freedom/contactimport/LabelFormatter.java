/*
 * Builds text fragments into a caller's StringBuffer and adapts them to the code returned by
 * DatabaseDialect.getDialectCode. Each append method first passes the value through
 * encodeIdentifier and, under dialect 3, wraps the property in s[4] and ')'. It then writes a
 * space, the property, a space, an optional s[3], the cached unit suffix, an operator string, the
 * value and a closing string, and adds s[1] for every dialect except 3. The four append methods
 * differ only in the operator (s[2] or s[5]) and in what follows the value. All fixed text comes
 * from the table s, decoded at class load.
 */
package com.welrelor.freedom.contactimport;

import com.welrelor.util.TextUtils;

public class LabelFormatter
{
   /**
    * Filled by getUnitSuffix and never reset, so once it holds a value, later changes to the
    * dialect code are not picked up by that method.
    */
   private static String unitCache;
   
   public static String getUnitSuffix()
   {
      // Read once into a local so every check in this call sees the same value; with it nonzero, a
      // call that finds no cached value never returns normally.
      int flag = DatabaseDialect.debugLimit;
      if( unitCache == null )
      {
         // Codes 0, 2, 3 and 4 share s[8] and code 1 gets s[7]; any other code, for example 5,
         // skips both cases and reaches the throw.
         switch( DatabaseDialect.getDialectCode() )
         {
         case 0:
         case 2:
         case 3:
         case 4:
            unitCache = s[ 8 ];
            if( flag == 0 ) return unitCache;
            // with the flag set, falls through and ends in the exception below
         case 1:
            unitCache = s[ 7 ];
            if( flag == 0 ) return unitCache;
            break;
         default:
            break;
         }
         // Reached for unknown codes, and also when the flag is nonzero after a case has already
         // stored its value, so the next call returns that stored value instead of throwing.
         throw new RuntimeException( s[ 6 ] + DatabaseDialect.getDialectCode() ); //$NON-NLS-1$
      }
      return unitCache;
   }

   /**
    * Under dialect 3 the value is lowercased and then passed through six TextUtils.replace calls
    * in a fixed order, each output feeding the next, so a later replacement can act on text an
    * earlier one produced; other dialects get TextUtils.encodeQuotes only.
    */
   public static String encodeIdentifier( String decl )
   {
      if( DatabaseDialect.getDialectCode() == 3 )
      {
         decl = decl.toLowerCase();
         decl = TextUtils.replace( decl, "", s[ 14 ] );
         decl = TextUtils.replace( decl, "", s[ 9 ] ); //$NON-NLS-1$
         decl = TextUtils.replace( decl, "", s[ 10 ] ); //$NON-NLS-1$
         decl = TextUtils.replace( decl, "", s[ 12 ] ); //$NON-NLS-1$
         decl = TextUtils.replace( decl, "", s[ 11 ] );
         decl = TextUtils.replace( decl, "", s[ 13 ] );
         return decl;
      }
      else
      {
         return TextUtils.encodeQuotes( decl );
      }
   }
    
   public static void appendProperty( String prop, String decl, boolean varchar, StringBuffer sb )
   {
      decl = encodeIdentifier( decl );
      if( DatabaseDialect.getDialectCode() == 3 )
      {
         // Dialect 3 is the only case that wraps the property this way, and also the only one that
         // leaves s[1] off the end.
         prop = s[ 4 ] + prop + ')'; //$NON-NLS-1$
      }
      sb.append( ' ' );
      sb.append( prop );
      sb.append( ' ' );
      if( varchar ) sb.append( s[ 3 ] );
      // getUnitSuffix can throw a RuntimeException here, and the buffer then already holds the
      // leading space, the property and any s[3].
      sb.append( getUnitSuffix() );
      sb.append( s[ 2 ] );
      sb.append( decl );
      sb.append( s[ 0 ] ); //$NON-NLS-1$
      if( DatabaseDialect.getDialectCode() != 3 )
      {
         sb.append( s[ 1 ] ); //$NON-NLS-1$
      }
   }
   
   /**
    * Same layout as appendProperty, except that a '%' character and matchSuffix follow the value
    * before s[0]; matchSuffix is appended as given, without encodeIdentifier.
    */
   public static void appendPropertyWithSuffix( String prop, String decl, String matchSuffix, boolean varchar, StringBuffer sb )
   {
      decl = encodeIdentifier( decl );
      if( DatabaseDialect.getDialectCode() == 3 )
      {
         prop = s[ 4 ] + prop + ')'; //$NON-NLS-1$
      }
      sb.append( ' ' );
      sb.append( prop );
      sb.append( ' ' );
      if( varchar ) sb.append( s[ 3 ] );
      sb.append( getUnitSuffix() );
      sb.append( s[ 2 ] );
      sb.append( decl );
      sb.append( '%' );
      sb.append( matchSuffix );
      sb.append( s[ 0 ] ); //$NON-NLS-1$
      if( DatabaseDialect.getDialectCode() != 3 )
      {
         sb.append( s[ 1 ] ); //$NON-NLS-1$
      }
   }
   
   /**
    * Uses s[5] instead of s[2], and after the value appends an empty literal rather than s[0], so
    * nothing follows the value except the optional s[1].
    */
   public static void appendFlag( String prop, String decl, boolean varchar, StringBuffer sb )
   {
      decl = encodeIdentifier( decl );
      if( DatabaseDialect.getDialectCode() == 3 )
      {
         prop = s[ 4 ] + prop + ')'; //$NON-NLS-1$
      }
      sb.append( ' ' );
      sb.append( prop );
      sb.append( ' ' );
      if( varchar ) sb.append( s[ 3 ] );
      sb.append( getUnitSuffix() );
      sb.append( s[ 5 ] );
      sb.append( decl );
      sb.append( "" ); //$NON-NLS-1$
      if( DatabaseDialect.getDialectCode() != 3 )
      {
         sb.append( s[ 1 ] ); //$NON-NLS-1$
      }
   }
   
   /**
    * Identical to appendFlag except that s[0] follows the value, which makes it the s[5]
    * counterpart of appendProperty.
    */
   public static void appendDeclaration( String prop, String decl, boolean varchar, StringBuffer sb )
   {
      decl = encodeIdentifier( decl );
      if( DatabaseDialect.getDialectCode() == 3 )
      {
         prop = s[ 4 ] + prop + ')'; //$NON-NLS-1$
      }
      sb.append( ' ' );
      sb.append( prop );
      sb.append( ' ' );
      if( varchar ) sb.append( s[ 3 ] );
      sb.append( getUnitSuffix() );
      sb.append( s[ 5 ] );
      sb.append( decl );
      sb.append( s[ 0 ] ); //$NON-NLS-1$
      if( DatabaseDialect.getDialectCode() != 3 )
      {
         sb.append( s[ 1 ] ); //$NON-NLS-1$
      }
   }
   

   /**
    * Fixed text used by the methods above, filled at class initialisation; each entry is the
    * interned result of xorChars followed by xorDecode.
    */
   private static String[] s = {
      xorDecode( xorChars( "" ) ), // 0
      xorDecode( xorChars( "" ) ), // 1
      xorDecode( xorChars( "" ) ), // 2
      xorDecode( xorChars( "" ) ), // 3
      xorDecode( xorChars( "" ) ), // 4
      xorDecode( xorChars( "" ) ), // 5
      xorDecode( xorChars( "" ) ), // 6
      xorDecode( xorChars( "" ) ), // 7
      xorDecode( xorChars( "" ) ), // 8
      xorDecode( xorChars( "" ) ), // 9
      xorDecode( xorChars( "" ) ), // 10
      xorDecode( xorChars( "" ) ), // 11
      xorDecode( xorChars( "" ) ), // 12
      xorDecode( xorChars( "" ) ), // 13
      xorDecode( xorChars( "" ) ), // 14
   };
   
   // Decoding of the string table above.
   private static char[] xorChars( String encoded )
   {
      char[] ca = encoded.toCharArray();
      int len = ca.length;
      // A one-character input gets an extra XOR on its first character before xorDecode applies
      // the cycling key.
      if( len < 2 )
      {
         ca[ 0 ] ^= 66;
      }
      return ca;
   }
   
   private static String xorDecode( char[] ca )
   {
      int len = ca.length;
      for( int i = 0; i < len; i++ )
      {
         // The five-entry key is indexed by position mod 5, so characters 0 and 5 share an entry.
         ca[ i ] ^= ( new int[]{ 31, 23, 10, 111, 66 })[ i % 5 ];
      }
      return new String( ca ).intern();
   }
}
