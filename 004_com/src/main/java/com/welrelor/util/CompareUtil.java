/*
 * Comparison helpers: strings compared without regard to case, and longs reduced to -1, 0 or 1.
 */
package com.welrelor.util;

public class CompareUtil
{
    public static int compareIgnoreCase(String s1, String s2)
    {
        // Lowercases both strings with the default locale before comparing; a null argument throws
        // NullPointerException.
        return (s1.toLowerCase()).compareTo(s2.toLowerCase());
    }

    // Returns -1, 0 or 1 depending on the sign of aLong - bLong.
    public static int compareLong(long aLong, long bLong)
    {
        long res = aLong - bLong;
        if ( res == 0 )
        {
            return 0;
        }
        else if ( res > 0 )
        {
            return 1;
        }
        else
        {
            return -1;
        }
    }

}
