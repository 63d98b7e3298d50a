package com.welrelor.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts arrays and lists in place.
 */
public class SortUtil {
    public static void sort(Object[] items, Comparator comparator) {
        if (items != null) {
            Arrays.sort(items, comparator);
        }
    }

    public static void sort(List items, Comparator comparator) {
        if (items != null) {
            Collections.sort(items, comparator);
        }
    }

    public static void sortStrings(List items) {
        Collections.sort(items);
    }
}
