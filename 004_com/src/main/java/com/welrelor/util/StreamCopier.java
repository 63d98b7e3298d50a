package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class StreamCopier
{
   /**
    * ThreadLocal instances.
    */
   private static class BufferHolder extends ThreadLocal
   {
      public Object initialValue()
      {
         return new StreamCopier(2048);
      }
   }
   
   /**
    * One copier with its buffers per thread.
    */
   private static BufferHolder buffers = new BufferHolder();
   
   /**
    * Single-buffer byte-array copy.
    */
   private byte[] byteBuffer;

   /**
    * Single-buffer character-array copy.
    */
   private char[] charBuffer;

   /**
    * Size of each buffer.
    */
   private int bufferSize;
   
   /**
    * Copies the data from an input stream to an output stream
    * using a thread-local buffer.
    * @return count of bytes copied.
    */
   public static int copyStream(InputStream in, OutputStream out) throws IOException
   {
      return getThreadInstance().copy(in, out);
   }

   /**
    * Gets the StreamCopier for the current thread.
    */
   public static StreamCopier getThreadInstance()
   {
      return (StreamCopier)buffers.get();
   }
   
   private void ensureCharBuffer()
   {
      if (charBuffer == null)
      {
         charBuffer = new char[bufferSize];
      }
   }
   
   private void ensureByteBuffer()
   {
      if (byteBuffer == null)
      {
         byteBuffer = new byte[bufferSize];
      }
   }
   
   /**
    * External constructor to manually size the stream buffer.
    */
   public StreamCopier(int size)
   {
      bufferSize = size;
   }
   
   /**
    * Default constructor.
    */
   public StreamCopier()
   {
      this(4096);
   }
   
   
   /**
    * Copies data from an input stream to an output stream.
    * @return count of bytes copied.
    * @param in the input stream.
    * @param out the output stream.
    */
   public int copy(InputStream in, OutputStream out) throws IOException
   {
      // Create a buffer of the proper size, 
      // if we haven't already got one.
      
      int total = 0;
      
      ensureByteBuffer();
      
      int copied;
      while ((copied = in.read(byteBuffer, 0, bufferSize)) > 0)
      {
         out.write(byteBuffer, 0, copied);
         total += copied;
      }
      
      out.flush();
      
      return total;
   }
   
   /**
    * Copies data from an input stream to an output stream with limit.
    * @return count of bytes copied.
    * @param in the input stream.
    * @param out the output stream.
    * @param limit the maximum number of bytes to copy.
    */
   public int copy(InputStream in, OutputStream out, int limit) throws IOException
   {
      // Create a buffer of the proper size, 
      // if we haven't already got one.
      ensureByteBuffer();
      
      int total = 0;
      int copied = 1;
      int maxCopy;
      
      while (total < limit && copied > 0)
      {
        maxCopy = limit - total;
        copied = bufferSize > maxCopy ? maxCopy : bufferSize;
        copied = in.read(byteBuffer, 0, copied);
                  
        if (copied > 0)
        {
           out.write(byteBuffer, 0, copied);
           total += copied;
        }
      }
      
      out.flush();
      
      return total;
   }
   
   /** 
    * Copies data from one character stream to another.
    * @param reader the input reader.
    * @param writer the output writer.
    * @return the number of characters copied.
    */
   public int copy(Reader reader, Writer writer) throws IOException
   {
      int total = 0;
      
      ensureCharBuffer();

      int copied;
      while ((copied = reader.read(charBuffer, 0, bufferSize)) > 0)
      {
         writer.write(charBuffer, 0, copied);
         total += copied;
      }
      
      writer.flush();
      
      return total;
   }
   
   /** 
    * Copies data from one character stream to another with 
    * a maximum character count. 
    * @param reader the input reader.
    * @param writer the output writer.
    * @param limit the maximum character count.
    * @return the number of characters copied.
    */
   public int copy(Reader reader, Writer writer, int limit) throws IOException
   {
      int total = 0;
      
      ensureCharBuffer();

      int copied = 1;
      int maxCopy;
      
      while (total < limit && copied > 0)
      {
        maxCopy = limit - total;
        copied = bufferSize > maxCopy ? maxCopy : bufferSize;
        copied = reader.read(charBuffer, 0, copied);
                  
        if (copied > 0)
        {
           writer.write(charBuffer, 0, copied);
           total += copied;
        }
      }
      
      writer.flush();
      
      return total;
   }
}
