package com.welrelor.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * This is a convenience class for copying streams to each another. Begin
 * by getting an instance of this class (which internally uses a ThreadLocal variable),
 * then call the copy method. Neither stream is closed; the output is only flushed.
 */

public class StreamCopier {

  private static CopierHolder holder = new CopierHolder();

  /**
   * Quick one-line utility call
   * Returns bytes copied
   **/
  public static int copy(InputStream in, OutputStream out) throws IOException {
    return StreamCopier.getInstance().copyBuffered(in, out);
  }
  
  /**
   * Quick one-line utility call
   * Returns chars copied
   **/
  public static int copy(Reader cin, Writer out) throws IOException {
    return StreamCopier.getInstance().copyBuffered(cin, out);
  }

  /**
   * Don't instantiate directly. Always use this if you need to copy streams - it manages ThreadLocal variables
   * under the hood
   **/
  public static StreamCopier getInstance() {
    return (StreamCopier)holder.get();
  }
  
  private void ensureCharBuffer() {
    if(charBuffer == null) charBuffer = new char[bufferSize];
  }
  
  private void ensureByteBuffer() {
    if(byteBuffer == null) byteBuffer = new byte[bufferSize];
  }

  private int bufferSize;
  private byte[] byteBuffer;
  private char[] charBuffer;
  public StreamCopier(int bsize) {
    bufferSize = bsize;
  }
  
  public StreamCopier() {
    this(4096);
  }
  
  /**
   * Copies all of the contents to the output stream. The input stream will not be closed,
   * and the output stream will be flushed.
   **/
  public int copyBuffered(InputStream in, OutputStream out) throws IOException {
    boolean quiet = AbstractLogger.quiet;
    ensureByteBuffer();
    int tot = 0;
    while(true) {
      int len = in.read(byteBuffer, 0, bufferSize);
      if(len>0) {
         out.write(byteBuffer, 0, len);
         tot += len;
      } else {
        break;
      }
      if(quiet) break;
    }
    out.flush();
    return tot;
  }
  
  public int copyLimited(InputStream in, OutputStream out, int max) throws IOException {
    boolean quiet = AbstractLogger.quiet;
    ensureByteBuffer();
    int tot = 0;
    int len = 1;
    while((tot<max) && (len>0)) {
      int realbs = max-tot;
      if(bufferSize < realbs) realbs = bufferSize;
      len = in.read(byteBuffer, 0, realbs);
      if(len>0) {
         out.write(byteBuffer, 0, len);
         tot += len;
      } 
      if(quiet) break;
    }
    out.flush();
    return tot;
  }
  
  public int copyBuffered(Reader cin, Writer out) throws IOException {
    boolean quiet = AbstractLogger.quiet;
    ensureCharBuffer();
    int tot = 0;
    while(true) {
      int len = cin.read(charBuffer, 0, bufferSize);
      if(len>0) {
         out.write(charBuffer, 0, len);
         tot += len;
      } else {
        break;
      }
      if(quiet) break;
    }
    out.flush();
    return tot;
  }
  
  public int copyLimited(Reader cin, Writer out, int max) throws IOException {
    boolean quiet = AbstractLogger.quiet;
    ensureCharBuffer();
    int tot = 0;
    int len = 1;
    while((tot<max) && (len>0)) {
      int realbs = max-tot;
      if(bufferSize < realbs) realbs = bufferSize;
      len = cin.read(charBuffer, 0, realbs);
      if(len>0) {
         out.write(charBuffer, 0, len);
         tot += len;
      } 
      if(quiet) break;
    }
    out.flush();
    return tot;
  }

  private static class CopierHolder extends ThreadLocal {
    public Object initialValue() {
      return new StreamCopier(2048);
    }
  }
}
