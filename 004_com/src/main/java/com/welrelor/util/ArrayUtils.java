/*
 * Static helpers for arrays, lists and sets: sorted, duplicate-free unions of string or long
 * arrays, conversion of a Long list to a long array, null-skipping conversion of object arrays to
 * a set or list, and numbered text listings of elements. None of the methods keeps any state, and
 * callers can reuse the shared empty constants instead of allocating new ones.
 */
package com.welrelor.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ArrayUtils
{
   /**
    * A zero-length array cannot be changed, so one shared instance of each can be handed out
    * freely.
    */
   public static final String[] EMPTY_STRINGS = new String[0];
   public static final Class[] EMPTY_CLASSES = new Class[0];
   public static final Object[] EMPTY_OBJECTS = new Object[0];
   public static final int[] EMPTY_INTS = new int[0];
   public static final long[] EMPTY_LONGS = new long[0];
   public static final List EMPTY_LIST = new EmptyList();
   private static String indexSuffix = decodeString(decodeChars(""));
 
   /**
    * Both inputs go into a TreeSet, so the result is in natural string order with duplicates
    * dropped. For example, {"b","a"} and {"a","c"} give {"a","b","c"}. A null element makes the
    * TreeSet throw.
    */
   public static String[] union(String[] array1, String[] array2)
   {
      TreeSet set = new TreeSet();
      for (int i = 0; i < array1.length; ++i)
      {
         set.add(array1[i]);
      }
      
      for (int j = 0; j < array2.length; ++j)
      {
         set.add(array2[j]);
      }
      
      return (String[])set.toArray(new String[set.size()]);
   }
   
   /**
    * Converts a list of Long values to an array of longs.
    */
   public static long[] toLongArray(List list)
   {
      int size = list.size();
      long[] result = new long[size];
      for (int i =0; i < size; ++i)
      {
         // Every element must be a non-null Long, or the cast or the longValue call fails.
         result[i] = ((Long)list.get(i)).longValue();
      }
      
      return result;
   }
   
   /**
    * Works like the string union but boxes each value first, so {3,1} and {1,2} give {1,2,3}.
    */
   public static long[] union(long[] array1, long[] array2)
   {
      TreeSet set = new TreeSet();
      for (int i = 0; i < array1.length; ++i)
      {
         set.add(new Long(array1[i]));
      }
      
      for (int j = 0; j < array2.length; ++j)
      {
         set.add(new Long(array2[j]));
      }
      
      long[] result = new long[set.size()];
      int k = 0;
      // The TreeSet iterates in ascending order, so the copied array comes out sorted.
      for (Iterator iter = set.iterator(); iter.hasNext(); )
      {
         result[k++] = ((Long)iter.next()).longValue();
      }
      
      return result;
   }
   
   /** 
    * Formats the elements in an iterator into numbered lines. 
    */ 
   public static String format(Iterator iter)
   {
      StringBuffer buffer = new StringBuffer();
   
      int idx = 0;
      while (iter.hasNext())
      {
         // Numbering starts at 0 and each element ends with a newline. An empty iterator yields an
         // empty string.
         buffer.append("[" + idx + indexSuffix);
         buffer.append(iter.next());
         buffer.append('\n');
         idx++;
      }
      
      return buffer.toString();
   }
   
   /** 
    * Formats the elements in a collection into numbered lines. 
    */ 
   public static String format(Collection collection)
   {
      return format(collection.iterator());
   }
   
   /**
    * Null entries are skipped and equal elements collapse into one. The HashSet does not keep the
    * array order.
    */
   public static Set toSet(Object[] array)
   {
      Set set = new HashSet();
      for (int i = 0; i < array.length; ++i)
      {
         if (array[i] == null) continue;
         set.add(array[i]);
      }
      
      return set;
   }
   
   /**
    * Null entries are skipped, but unlike toSet the array order and any duplicates are kept.
    */
   public static List toList(Object[] array)
   {
      ArrayList list = new ArrayList();
      for (int i = 0; i < array.length; ++i)
      {
         if (array[i] == null) continue;
         list.add(array[i]);
      }
      
      return list;
   }
   private static char[] decodeChars(String s) 
   { 
       char[] c = s.toCharArray(); 
       if (c.length < 2) { 
           c[ 0 ] ^= 51; 
       } 
       return c; 
   } 
   
   private static String decodeString(char[] c) 
   { 
       int len = c.length; 
       for (int i = 0; i < len; i++) { 
           c[i] ^= i % 5 == 4 ? 51 : i % 5 == 3 ? 38 : i % 5 == 2 ? 50 : i % 5 == 1 ? 124 : i % 5 == 0 ? 65 : 35; 
       } 
       return new String(c).intern(); 
   } 
 

}
