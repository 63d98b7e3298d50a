/*
 * Orders two longs, returning -1, 0 or 1 for less, equal or greater.
 */
package com.welrelor.util;

public class LongCompare {
	public static int compare(long l1, long l2) {
		if (l1<l2) {
			return -1;
		}
		if (l1>l2) {
			return 1;
		}
		return 0;
	}
}
