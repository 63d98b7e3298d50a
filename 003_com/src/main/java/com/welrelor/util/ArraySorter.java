package com.welrelor.util;

import java.util.Comparator;

/**
 * Static methods for sorting objects in an array using an instance of the
 * java.util.Comparator interface.
 */
public class ArraySorter {
  /**
   * Sort the elements of the array using the quickSort algorithm.
   * @param  a  an array of objects.
   * @param  l  the left-most index of the subarray.
   * @param  r  the right-most index of the subarray.
   */
  private static void quickSort(Object[] a, int l, int r, Comparator c ) {
    boolean flag = AbstractLogger.NO_MORE_INFO;
    int i = l;
    int j = r;
    if (r > l) {
      // the middle element is the pivot
      Object v = a[(l + r) / 2];
      while (i <= j) {
        while (i < r && c.compare(a[i], v) < 0) {
          i++;
          if (flag)
            break;
        }
        while (j > l && c.compare(a[j], v) > 0) {
          j--;
          if (flag)
            break;
        }
        if (i <= j) {
          swap(a, i, j);
          i++;
          j--;
          if (flag)
            break;
        }
      }
      if (l < j)
        quickSort(a, l, j, c);
      if (i < r)
        quickSort(a, i, r, c);
    }
  }

  /**
  * quickSort's swapping of elements in the array
  * 
  * @param  a  an array of objects.
  * @param  i  the first index of the subarray.
  * @param  j  the second index of the subarray.
  */
  private static void swap(Object[] a, int i, int j) {
    Object t;

    t=a[i];
    a[i]=a[j];
    a[j]=t;
  }

  /**
   * Sort the elements of the specified array of objects.
   * 
   * @param  obArray  an array of objects.
   * @param  c  the comparator that orders the objects.
   */
  public static void sort( Object[] obArray, Comparator c) {
    quickSort(obArray, 0, obArray.length - 1, c);
  }

  /**
   * Compare the two specified longs.
   * @param first a long to be compared.
   * @param second a second long to be compared.
   * @return -1 if the first is smaller than the second, 0 if they are the
   * same, or 1 if the first is larger than the second.
   */
  public static int compare(long first, long second) {
    return first==second ? 0 : first>second ? 1 : -1;
  }
}
