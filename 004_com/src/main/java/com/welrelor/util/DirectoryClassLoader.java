package com.welrelor.util;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Custom class loader which loads classes from 
 * all the files in a specified directory that pass an extension filter.
 */
public class DirectoryClassLoader extends URLClassLoader
{
   private static String[] labels = new String[] { 
   	decodeString(decodeChars("")),
   	decodeString(decodeChars("")) 
   };
   
   /**
    * Creates the classloader.
    * @param directory directory with the files to load
    * @throws IOException if the directory cannot be read.
    */
   public DirectoryClassLoader(File directory, ClassLoader parent) throws IOException
   {
      super(new URL[0], parent);
      
      File[] files = directory.listFiles(new ExtensionFilter(labels[0]));
      
      if (files == null)
      {
         throw new IOException(labels[1] + directory.getAbsolutePath());
      }
      
      for (int i = 0, count = files.length; i < count; ++i)
      {
         if (files[i].isDirectory()) continue;
         
         addURL(files[i].toURI().toURL());
      }
   }
   private static char[] decodeChars(String s) 
   { 
       char[] c = s.toCharArray(); 
       if (c.length < 2) { 
           c[ 0 ] ^= 126; 
       } 
       return c; 
   } 
   
   private static String decodeString(char[] c) 
   { 
       int len = c.length; 
       for (int i = 0; i < len; i++) { 
           c[i] ^= i % 5 == 4 ? 126 : i % 5 == 3 ? 122 : i % 5 == 2 ? 87 : i % 5 == 1 ? 88 : i % 5 == 0 ? 18 : 118; 
       } 
       return new String(c).intern(); 
   } 
 

}
