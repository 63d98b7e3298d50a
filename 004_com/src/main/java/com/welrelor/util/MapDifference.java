/*
 * Compares two maps once, in the constructor, and sorts their keys into right-only, left-only and
 * differing groups that the getters return.
 */
package com.welrelor.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapDifference
{
   private HashMap rightOnly;
   private HashMap leftOnly;
   private HashMap differing;
   
   public MapDifference(Map leftMap, Map rightMap)
   {
      rightOnly = new HashMap();
      leftOnly = new HashMap();
      differing = new HashMap();
      
      Iterator iter = rightMap.entrySet().iterator();
      Map.Entry entry;
      Object left;
      while (iter.hasNext())
      {
         entry = (Map.Entry)iter.next();
         left = leftMap.get(entry.getKey());
         
         // A key that the left map maps to null counts as right-only here. Example: left {a=1,b=2}
         // and right {b=3,c=4} give rightOnly {c=4}, differing {b=3} holding the right value, and
         // leftOnly {a=1}.
         if (left == null)
         {
            rightOnly.put(entry.getKey(), entry.getValue());
         }
            
         else 
         if (!left.equals(entry.getValue()))
         {
            differing.put(entry.getKey(), entry.getValue());
         }
      }
      
      iter = leftMap.entrySet().iterator();
      Object rightValue;
      while (iter.hasNext())
      {
         entry = (Map.Entry)iter.next();
         rightValue = rightMap.get(entry.getKey());
         if (rightValue == null)
         {
            leftOnly.put(entry.getKey(), entry.getValue());
         }
      }
   }
   
   /**
    * Returns the internal map itself, not a copy.
    */
   public Map getRightOnly()
   {
      return rightOnly;
   }
   
   public Map getDiffering()
   {
      return differing;
   }
   
   public Map getLeftOnly()
   {
      return leftOnly;
   }
}
