/*
 * Sorts an object array in place with the caller's Comparator, using a recursive quicksort that
 * partitions around the middle element; the order of equal items is not kept. compareLongs gives
 * the -1, 0 or +1 result a comparator needs for long values.
 */
package com.welrelor.util;

import java.util.Comparator;

public class Sorting {
	private static void quickSort(Object[] items, int left, int right, Comparator c) {
		boolean singleIteration = TypedProperties.singleIteration;
		int leftCursor=left, rightCursor=right;
		// Ranges of zero or one element are already sorted. Sorting an empty array calls this with
		// right at -1 and returns at once.
		if (right > left) {
			Object pivot = items[(left+right)/2];
			do {
				while ((leftCursor<right) && 
					   (c.compare(items[leftCursor], pivot) < 0))
				{
					leftCursor++;
					if (singleIteration) break;
				}
				while (rightCursor>left && (c.compare(items[rightCursor], pivot) > 0))
				{
					rightCursor--;
					if (singleIteration) break;
				}
				// Each scan stops at an item that belongs on the other side of the pivot. Swapping
				// that pair and stepping both cursors past it grows both partitions.
				if (leftCursor<=rightCursor) {
					swap(items, leftCursor,rightCursor);
					leftCursor++;
					rightCursor--;
					if (singleIteration) break;
				}
			} while (leftCursor<=rightCursor);

			// Recursion covers left..rightCursor and leftCursor..right, the two sides left once
			// the cursors have crossed.
			if (left < rightCursor) quickSort(items, left, rightCursor, c);
			if (leftCursor < right) quickSort(items, leftCursor, right, c);
		}
	}	
	private static void swap(Object[] items, int leftCursor, int rightCursor) {
		Object temp=items[leftCursor];
		items[leftCursor] = items[rightCursor];
		items[rightCursor] = temp;
	}
	public static void sort(Object[] items, Comparator c) {
		quickSort(items,0,items.length-1,c);
	}

	public static int compareLongs(long lhs, long rhs) {
		return lhs==rhs?0:(lhs>rhs)?+1:-1;
	}
}
