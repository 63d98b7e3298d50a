package com.welrelor.freedom.contactimport;

/**
 * Encodes a 64 bit value into a string. The topmost bits give the number
 * of characters; each character carries a fixed number of low bits added
 * to a base character.
 */
public class BitEncoder
{
   /**
    * Five bits per character, starting at 'a'.
    */
   public static String encodeLower( long value ) { return encodeBits( value, 4, 'a', 5 ); }
   
   /**
    * Seven bits per character, starting at character 0.
    */
   public static String encodeRaw( long value ) { return encodeBits( value, 4, 0x00, 7 ); }
   
   /**
    * Seven bits per character, starting at '-'.
    */
   public static String encodeDashed( long value ) { return encodeBits( value, 4, '-', 7 ); }
   
   // the form that ConfigFlags calls, whose scheme the code does not tell: it decodes nothing and
   // gives the number back as text
   public static String decode( long value ) { return Long.toString( value ); }

   public static String encodeBits( long in, int length, int offset, int bc )
   {
      int flag = DatabaseDialect.debugLimit;
      StringBuffer sb = new StringBuffer();
      int i = 0;
      while( i < ( in >>> ( 64 - length ) ) )
      {
         sb.append( (char)( offset + ( ( in >> ( i * bc ) ) & ( ( 1L << bc ) - 1L ) ) ) );
         i++;
         if( flag != 0 ) break;
      }
      return sb.toString();
   }
}
