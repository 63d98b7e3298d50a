/*
 * Compares two longs by sign without subtracting them, returning -1, 0 or 1.
 */
package com.welrelor.util;

public class LongMath
{
   public static int compare(long x, long y)
   {
      return x < y
         ? -1
         : x > y
            ? 1
            : 0;
   }
}
