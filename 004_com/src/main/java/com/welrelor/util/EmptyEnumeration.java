/*
 * A shared singleton Enumeration that never reports an element and returns null from nextElement.
 */
package com.welrelor.util;

import java.util.Enumeration;

/**
 * An empty Enumeration - a singleton.
 */
public class EmptyEnumeration implements Enumeration
{
   private EmptyEnumeration() {}
   
   /**
    * Created once when the class loads, so getInstance always returns this same object.
    */
   private static EmptyEnumeration instance = new EmptyEnumeration();
   
   public static Enumeration getInstance()
   {
      return instance;
   }
   
   public boolean hasMoreElements()
   {
      return false;
   }

   public Object nextElement()
   {
      return null;
   }

}
