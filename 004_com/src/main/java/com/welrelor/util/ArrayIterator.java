package com.welrelor.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator which iterates over an array of objects, skipping nulls.
 */
public class ArrayIterator implements Iterator
{
   /**
    * Reusable exception message.
    */
   private static String removeMessage = decodeString(decodeChars(""));
   
   /**
    * The next value.
    */
   private Object nextValue;
   
   /**
    * The array to iterate over.
    */
   private Object[] elements;
   
   /**
    * Current array index.
    */
   private int index;
   
   /**
    * Advances the iterator.
    */
   private void advance()
   {
      nextValue = null;
      while (index < elements.length && nextValue == null)
      {
         nextValue = elements[index++];
      }
   }
   
   /**
    * Creates the iterator, converting the array to objects.
    * @param longs the array to iterate over.
    */
   public ArrayIterator(long[] longs)
   {
      elements = new Long[longs.length];
      for (int i = 0; i < elements.length; ++i)
      {
         elements[i] = new Long(longs[i]);
      }
      
      advance();
   }
   
   /**
    * Creates the iterator, converting the array to objects.
    * @param ints the array to iterate over.
    */
   public ArrayIterator(int[] ints)
   {
      elements = new Integer[ints.length];
      for (int i = 0; i < elements.length; ++i)
      {
         elements[i] = new Integer(ints[i]);
      }
      
      advance();
   }
   /**
    * Creates the iterator.
    * @param elements the array to iterate over.
    */
   public ArrayIterator(Object[] elements)
   {
      this.elements = elements;
      advance();
   }

   /**
    * Returns true if there is at least one more value from the iterator.
    */
   public boolean hasNext()
   {
      return nextValue != null;
   }

   /**
    * Returns the next value from the iterator.
    */
   public Object next()
   {
      if (nextValue == null) throw new NoSuchElementException();
      Object result = nextValue;
      advance();
      return result;
   }

   /**
    * Removing is not supported.
    */
   public void remove()
   {
      throw new UnsupportedOperationException(removeMessage);
   }
   private static char[] decodeChars(String s) 
   { 
       char[] c = s.toCharArray(); 
       if (c.length < 2) { 
           c[ 0 ] ^= 60; 
       } 
       return c; 
   } 
   
   private static String decodeString(char[] c) 
   { 
       int len = c.length; 
       for (int i = 0; i < len; i++) { 
           c[i] ^= i % 5 == 4 ? 60 : i % 5 == 3 ? 21 : i % 5 == 2 ? 28 : i % 5 == 1 ? 90 : i % 5 == 0 ? 9 : 48; 
       } 
       return new String(c).intern(); 
   } 
 

}
