/*
 * Static helpers that compare strings without regard to case and compare longs by the sign of
 * their difference, giving -1, 0 or 1.
 */
package com.welrelor.util;

public class Comparisons {
	
	public static int compareIgnoreCase(String str1, String str2) {
		// A null argument throws NullPointerException.
		return str1.toLowerCase().compareTo(str2.toLowerCase());
	}

	public static int compareLongs(long l1, long l2) {
		long diff = l1 - l2;
		if (diff == 0) {
			return 0;
		} else if (diff > 0) {
			return 1;
		}
		return -1;
	}
}
