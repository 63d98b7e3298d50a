/*
 * Stream helpers for comparing contents byte by byte, closing readers, writers and streams while
 * swallowing failures, counting lines, and opening a Reader that drops a leading UTF-8 byte order
 * mark. A close failure is passed to LogFacade with the labels[1] prefix, but only when the stream
 * is the file-backed type of its kind. None of these methods closes the streams it is given, apart
 * from closeQuietly.
 */
package com.welrelor.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * General IO utilities.
 */
public class IOUtils
{
   private static String[] labels = new String[] { 
   	decodeString(decodeChars("")),
   	decodeString(decodeChars("")) 
   };
   
   public static boolean contentEquals(InputStream s1, InputStream s2)
      throws IOException
   {
      BufferedInputStream b1 = new BufferedInputStream(s1);
      BufferedInputStream b2 = new BufferedInputStream(s2);
      int byte1;
      // Each turn reads one byte from each stream. The loop stops at the first mismatch or when
      // both streams return -1 together, so streams of different length compare unequal as soon as
      // one of them ends.
      do
      {
         byte1 = b1.read();
         if (byte1 != b2.read())
         {
            return false;
         }
      }
      while (byte1 != -1);
      return true;
   }
   
   /**
    * Silently closes a Reader.
    */
   public static void closeQuietly(Reader stream)
   {
      // Null is accepted and ignored, so a caller can pass a stream that was never opened.
      if (stream == null) return;
      
      try
      {
         stream.close();
      }
      catch (Exception e) 
      {
         // A failure on a reader that is not file-backed is dropped without logging.
         if (! (stream instanceof FileReader)) return;
         LogFacade.log(0, labels[1] + e);
      }
   }
   
   /**
    * Silently closes an InputStream.
    */
   public static void closeQuietly(InputStream stream)
   {
      if (stream == null) return;
      
      try
      {
         stream.close();
      }
      catch (Exception e) 
      {
         if (! (stream instanceof FileInputStream)) return;
         LogFacade.log(0, labels[1] + e);
      }
   }
   
   /**
    * Silently closes an OutputStream.
    */
   public static void closeQuietly(OutputStream stream)
   {
      if (stream == null) return;
      
      try

      {
         stream.close();
      }
      catch (Exception e) 
      {
         if (! (stream instanceof FileOutputStream)) return;
         LogFacade.log(0, labels[1] + e);
      }
   }

   /**
    * Silently closes an Writer.
    */
   public static void closeQuietly(Writer stream)
   {
      if (stream == null) return;
      
      try
      {
         stream.close();
      }
      catch (Exception e) 
      {
         if (! (stream instanceof FileWriter)) return;
         LogFacade.log(0, labels[1] + e);
      }
   }
   
   /**
    * Counts the lines in a TextReader.
    * @param reader the reader.
    * @return number of lines.
    */
   public static int countLines(Reader reader) throws IOException
   {
      // Reads every line to the end and returns the reader's line count. An empty reader gives 0
      // and "a\nb\n" gives 2.
      LineNumberReader lnReader = new LineNumberReader(reader);
      while (lnReader.readLine() != null)
      {   
      }
      
      return lnReader.getLineNumber();
   }
   
   /**
    * Returns a Reader that wraps an InputStream, but without the UTF-8 BOM
    *
    * @param  in       An InputStream
    *
    * @return A Reader wrapping the InputStream, but without the UTF-8 BOM
    * 
    * @throws  IOException  
    *            If the stream cannot be read
    */
   public static Reader openReaderSkippingBom(InputStream in) 
   throws IOException
   {
      // A pushback capacity of 3 is needed so that all three peeked bytes can be returned.
      final PushbackInputStream pb = new PushbackInputStream(in, 3);
      int one = pb.read();
      int two = pb.read();
      int three = pb.read();
      if (one != 0xEF || two != 0xBB || three != 0xBF) 
      {
         // Bytes are pushed back in reverse order, so the first byte is read first again. A -1
         // means the stream held fewer than three bytes, and it is not pushed back.
         if (three != -1) pb.unread(three);
         if (two != -1) pb.unread(two);
         if (one != -1) pb.unread(one);
         // Without a BOM, the reader uses the platform default charset.
         return new InputStreamReader(pb);
      }
      // On a match, the three BOM bytes have already been consumed, so reading goes on from the
      // original stream just after them, using the charset named by labels[0].
      return new InputStreamReader(in, labels[0]);
   }
   private static char[] decodeChars(String s) 
   { 
       char[] c = s.toCharArray(); 
       if (c.length < 2) { 
           c[ 0 ] ^= 2; 
       } 
       return c; 
   } 
   
   private static String decodeString(char[] c) 
   { 
       int len = c.length; 
       for (int i = 0; i < len; i++) { 
           c[i] ^= i % 5 == 4 ? 2 : i % 5 == 3 ? 1 : i % 5 == 2 ? 113 : i % 5 == 1 ? 64 : i % 5 == 0 ? 5 : 96; 
       } 
       return new String(c).intern(); 
   } 
 

}
