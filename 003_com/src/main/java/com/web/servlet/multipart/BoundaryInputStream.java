package com.web.servlet.multipart;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;

/**
 * Reads the data of one part of a multipart request: the lines up to the next boundary
 * line ("--" + boundary, optionally followed by "--" at the end of the request). The line
 * break in front of the boundary belongs to the boundary, not to the data.
 **/

public class BoundaryInputStream extends InputStream
{
 private ServletInputStream in;
 private byte[] boundary;
 private byte[] line = new byte[8 * 1024];
 private byte[] data = new byte[0];
 private int pos, end;
 /** a line break read at the end of the last line, to be given only if more data follows */
 private byte[] pendingBreak = new byte[0];
 private boolean done;

 public BoundaryInputStream( ServletInputStream in, String boundary )
 {
  this.in = in;
  this.boundary = ( "--" + boundary ).getBytes();
 }

 /** Reads the next line into data; false at the boundary or at the end of the input. */
 private boolean nextLine() throws IOException
 {
  if ( done ) return false;
  int n = in.readLine( line, 0, line.length );
  if ( n == -1 ) { done = true; return false; }
  if ( startsWithBoundary( n ) ) { done = true; return false; }
  int brk = 0;
  if ( n > 0 && line[n - 1] == '\n' ) {
   brk = ( n > 1 && line[n - 2] == '\r' ) ? 2 : 1;
  }
  byte[] next = new byte[pendingBreak.length + n - brk];
  System.arraycopy( pendingBreak, 0, next, 0, pendingBreak.length );
  System.arraycopy( line, 0, next, pendingBreak.length, n - brk );
  pendingBreak = new byte[brk];
  System.arraycopy( line, n - brk, pendingBreak, 0, brk );
  data = next;
  pos = 0;
  end = next.length;
  return true;
 }

 private boolean startsWithBoundary( int n )
 {
  if ( n < boundary.length ) return false;
  for ( int i = 0; i < boundary.length; i++ )
   if ( line[i] != boundary[i] ) return false;
  return true;
 }

 @Override
 public int read() throws IOException
 {
  while ( pos >= end )
   if ( !nextLine() ) return -1;
  return data[pos++] & 0xff;
 }

 @Override
 public int read( byte[] b, int off, int len ) throws IOException
 {
  if ( len == 0 ) return 0;
  while ( pos >= end )
   if ( !nextLine() ) return -1;
  int n = Math.min( len, end - pos );
  System.arraycopy( data, pos, b, off, n );
  pos += n;
  return n;
 }

 @Override
 public int available()
 {
  return end - pos;
 }

 /** Skips the rest of the part, so that the request stream stands after the boundary. */
 @Override
 public void close() throws IOException
 {
  while ( nextLine() ) { }
 }
}
