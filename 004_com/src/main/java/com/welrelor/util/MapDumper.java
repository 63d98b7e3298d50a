/*
 * Renders a map, possibly nested, as indented text. dump starts appendValue at depth 0, and each
 * nested map recurses one level deeper. The line separator comes from a system property that is
 * read once when the class loads.
 */
package com.welrelor.util;

import java.util.Iterator;
import java.util.Map;

public class MapDumper
{
   private static String lineSeparator;
   
   private static String[] labels = new String[] { 
      decodeString(decodeChars("")),
      decodeString(decodeChars("")),
      decodeString(decodeChars(""))
   };
   
   static
   {
      lineSeparator = System.getProperty(decodeString(decodeChars("")));
   }
   
   /**
    * Appends the indent label to a buffer.
    * @param buff to which we will append
    * @param count of indent labels
    */
   public static void appendIndent(StringBuffer buff, int count)
   {
      for (int i = 0; i < count; ++i)
      {
         buff.append(labels[0]);
      }
   }
   
   public static void appendValue(StringBuffer buff, Object value, int indent)
   {
      // A map value starts a new line, then each entry is written as its indent, its key and its
      // value, in the map's iteration order.
      if (value instanceof Map)
      {
         Map values = (Map)value;
         buff.append(lineSeparator);
         Map.Entry entry;
         for (Iterator iter = values.entrySet().iterator(); iter.hasNext();)
         {
            entry = (Map.Entry)iter.next();
            appendIndent(buff, indent);
            buff.append(entry.getKey());
            appendValue(buff, entry.getValue(), indent + 1);
         }
         return;
      }
      
      // A leaf value gets labels[2], then its text (or labels[1] for null), then a line end. For
      // {a={b=1}} the output is a line end, "a", a line end, one indent, "b", labels[2], "1" and a
      // line end.
      buff.append(labels[2]);
      buff.append(value == null ? labels[1] : value.toString());
      buff.append(lineSeparator);
   }
   
   public static String dump(Map map)
   {
      StringBuffer buff = new StringBuffer();
      appendValue(buff, map, 0);
      return buff.toString();
   }
   private static char[] decodeChars(String s) 
   { 
       char[] c = s.toCharArray(); 
       if (c.length < 2) { 
           c[ 0 ] ^= 54; 
       } 
       return c; 
   } 
   
   private static String decodeString(char[] c) 
   { 
       int len = c.length; 
       for (int i = 0; i < len; i++) { 
           c[i] ^= i % 5 == 4 ? 54 : i % 5 == 3 ? 72 : i % 5 == 2 ? 76 : i % 5 == 1 ? 38 : i % 5 == 0 ? 87 : 77; 
       } 
       return new String(c).intern(); 
   } 
 

}
