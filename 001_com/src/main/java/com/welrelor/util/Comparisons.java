/*
 * Static comparison helpers: a three-way comparison of longs, and a string comparison done on
 * lowercased copies.
 */
package com.welrelor.util;

public class Comparisons
{
	public static int compareLongs(long l1,long l2)
	{
		if(l1 == l2) return 0;
		return (l1 > l2 ? 1 : -1);
	}
    public static int compareIgnoreCase(String s1_, String s2_)
    {
    	return s1_.toLowerCase().compareTo(s2_.toLowerCase());
    }
}
