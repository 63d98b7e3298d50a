/*
 * Wraps a servlet input stream and counts the bytes it delivers. Each array read is clamped to the
 * bytes left under maxLength, and SizeLimitExceededException is thrown once the count passes the
 * limit, or for single-byte reads once it reaches it. With maxLength 10 after 8 bytes, read(b, 0,
 * 100) asks the source for at most 2 bytes.
 */
package com.web.servlet.multipart;

import com.multipart.SizeLimitExceededException;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * A <tt>ServletInputStream</tt> that only allows a certain number of bytes
 * to be read
 **/

public class BoundedServletInputStream extends javax.servlet.ServletInputStream
{
 private ServletInputStream source;
 /**
  * count grows only by positive results, so -1 at end of stream never changes it.
  */
 private int maxLength, count = 0;

 /**
 * Create a size-limited input stream from an existing
 * <tt>ServletInputStream</tt>
 **/
 public BoundedServletInputStream( ServletInputStream source, int maxLength )
 {
  this.source = source;
  this.maxLength = maxLength;
 }

 @Override
 public int readLine( byte b[], int off, int len ) throws IOException
 {
  int left = maxLength - count;
  if ( left < 0 )
      throw new SizeLimitExceededException( count, maxLength );
  // At exactly the limit left is 0, so the source is asked for zero bytes instead of throwing.
  int s = source.readLine( b, off, Math.min( left, len ) );
  if ( s > 0 ) count += s;
  return s;
 }

 @Override
 public int read() throws IOException
 {
  if ( count >= maxLength )
      throw new SizeLimitExceededException( count, maxLength );
  int s = source.read();
  if ( s != -1 ) count++;
  return s;
 }


 @Override
 public int read( byte b[], int off, int len ) throws IOException
 {
  int left = maxLength - count;
  if ( left < 0 )
      throw new SizeLimitExceededException( count, maxLength );
  int s = source.read( b, off, Math.min( left, len ) );
  if ( s > 0 ) count += s;
  return s;
 }

}
