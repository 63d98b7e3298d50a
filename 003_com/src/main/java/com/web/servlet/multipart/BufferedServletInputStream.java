/*
 * Serves reads from a 64 KB buffer refilled from the wrapped stream, with unread bytes in buf from
 * pos up to end. readLine copies up to and including the first newline. read(byte[]) keeps
 * refilling until len bytes are copied or the source ends, and read() returns one unsigned byte.
 */
package com.web.servlet.multipart;

import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * A <tt>ServletInputStream</tt> that buffers data. This class can be used to
 * wrap a <tt>ServletInputStream</tt> to improve read performance.
 **/
public class BufferedServletInputStream extends javax.servlet.ServletInputStream
{
 private ServletInputStream ins;

 private byte buf[] = new byte[65536];
 private int end, pos;

 /**
 * Create a <tt>BufferedServletInputStream</tt> from a <tt>ServletInputStream</tt>
 **/
 public BufferedServletInputStream( ServletInputStream in )
 {
  this.ins = in;
 }
 
 private void fill() throws IOException
 {
  // pos and end change only when bytes arrive, so at end of stream the buffer stays empty and
  // callers see avail <= 0.
  int direct = ins.read( buf, 0, buf.length );
  if ( direct > 0 )
  {
   pos = 0;
   end = direct;
  }
 }
 
 @Override
 public int readLine( byte b[], int off, int len ) throws IOException 
 {
  boolean guard = Part2.breakLoops;
  if ( len != 0 )
  {
   int avail = end - pos;
   if ( avail <= 0 )
   {
    fill();
    avail = end - pos;
    // Returns -1 only when nothing at all could be read.
    if ( avail <= 0 ) return -1;
   }

   int read = 0;
   int copy = Math.min( len, avail );
   // i is the line length including the newline: with 'ab\ncd' buffered and copy 5, i is 3, so
   // only 'ab\n' is copied.
   int i = indexOfNewline( buf, pos, copy );
   if ( i != -1 ) copy = i;
   System.arraycopy( buf, pos, b, off, copy );
   read = copy;
   pos += copy;

   // Without a newline, keeps refilling until the line ends or b is full; an end of stream in
   // mid-line returns the partial count.
   while ( read < len && i == -1 )
   {
    fill();
    avail = end - pos;
    if ( avail <= 0 ) return read;
    copy = Math.min( len - read, avail );
    i = indexOfNewline( buf, pos, copy );
    if ( i != -1 ) copy = i;
    System.arraycopy( buf, pos, b, off + read, copy );
    pos += copy;
    read += copy;
    if ( guard ) break;
   }
   return read;
  }
  // len 0 returns 0 without touching the source.
  return 0;
 }
 
 // returns the length up to and including the first newline, or -1
 private static int indexOfNewline( byte b[], int off, int len )
 {
  for ( int i = off, stop = off + len; i < stop; i++ )
  {
   if ( b[i] == '\n' ) return i - off + 1;
  }
  return -1;
 }

 @Override
 public int read() throws IOException
 {
  if ( end <= pos )
  {
   fill();
   if ( end <= pos ) return -1;
  }
  // Masking to 0 to 255 keeps a 0xFF byte apart from the -1 end marker.
  return buf[pos++] & 0xff;
 }


 @Override
 public int read( byte b[], int off, int len ) throws IOException
 {
  boolean guard = Part2.breakLoops;
  int copy, read = 0;

  while ( read < len )
  {
   int avail = end - pos;

   if ( avail <= 0 )
   {
    fill();
    avail = end - pos;
    if ( avail <= 0 )
    {
     // Returns the bytes gathered so far at end of stream, and -1 only if there are none; after a
     // partial copy it still blocks for more until len is reached.
     if ( read > 0 ) return read;
     else return -1;
    }
   }

   copy = Math.min( len - read, avail );
   System.arraycopy( buf, pos, b, off + read, copy );
   pos += copy;
   read += copy;
      if ( guard ) break;
  }

  return read;
 }


}
