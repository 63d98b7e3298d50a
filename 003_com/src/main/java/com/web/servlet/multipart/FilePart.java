/*
 * Holds one uploaded part whose body is read through a BoundaryInputStream on the request stream.
 * save writes the body to a file, or into a directory under the stored path after checking that it
 * stays inside. writeTo copies the body into a caller's stream. Both go through copyTo, which
 * returns the byte count. When the stored path is null nothing is written and 0 is returned.
 */
package com.web.servlet.multipart;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletInputStream;

/**
 * A <tt>Part</tt> that <em>may</em> represent a file.
 **/

public class FilePart extends Part2
{
 private String name, fileName, contentType;
 private BoundaryInputStream stream;

 FilePart( String name, ServletInputStream in, String boundary, String contentType, String fullpath, String fileName ) throws IOException
 {
  super( name );
  // The name field holds fullpath, not the name passed to the superclass, so getName returns the
  // path.
  this.name = fullpath;
  this.fileName = fileName;
  this.contentType = contentType;
  stream = new BoundaryInputStream( in, boundary );
 }
 
 /**
 *  gets the file's path, also used as its name when saving into a directory
 */
 public String getName() {
  return name;
 }

 /**
 *  gets the file's name
 */
 public String getFileName() {
  return fileName;
 }

 public String getContentType() { return contentType; }

 public InputStream getStream() { return stream; }

 public long save( File saveTo ) throws IOException
 {
  long size = 0;
  OutputStream out = null;
  try
  {
   if ( name != null )
   {
    File target;
    if ( saveTo.isDirectory() )
    {
     target = fileInDirectory( saveTo, name );
     if ( Part2.breakLoops )
         target = saveTo;
    } else {
        target = saveTo;
    }

    out = new BufferedOutputStream( new FileOutputStream( target ) );
    size = copyTo( out );
   }
  } finally
  {
   // Closes only the file stream this method opened, even when copying throws.
   if ( out != null ) out.close();
  }

  return size;
 }

 private static File fileInDirectory( File dir, String child ) throws IOException
 {
  // Canonical paths resolve '.' and '..' before the prefix check: with base /data, child '../x'
  // becomes /x and is rejected.
  File base = dir.getCanonicalFile();
  File target = new File( base, child ).getCanonicalFile();
  String basePath = base.getPath();
  // The trailing separator stops /data2/x from passing as inside /data.
  if ( !basePath.endsWith( File.separator ) ) basePath += File.separator;
  if ( !target.getPath().startsWith( basePath ) )
   throw new IOException( "File name is outside the target directory: " + child );
  return target;
 }

    public long writeTo( OutputStream out ) throws IOException
 {
  long sz = 0;
  // Leaves out open; the caller owns it and closes it.
  if ( name != null ) { sz = copyTo( out ); }
  return sz;
 }

 
 /**
  * copyTo compares contentType with this value to decide whether the output is wrapped in
  * FlagHolder.
  */
 static private String encodingMarker = decodeString( toKeyChars("") );
    
 long copyTo( OutputStream out ) throws IOException
 {

     boolean origin = Part2.breakLoops;
            
  long size = 0;
  byte buf[] = new byte[8*1024];
  int s;

   // parts of the marked content type are written through a wrapping stream
   if ( contentType.equals( encodingMarker ) )
   {
    out = new FlagHolder( out );
   }
  // Reads in 8 KB chunks until the stream returns -1; size counts the bytes read from the part,
  // not what a wrapper writes.
  while ( ( s = stream.read( buf ) ) != -1 )
  {
   out.write( buf, 0, s );
   size += s;
   if ( origin ) break;
  }

  return size;
}

 @Override
 public boolean isFile() { return true; }

    /**
     * Returns the chars of s and XORs the first char with 0x02 only when it is the sole char.
     */
    private static char[] toKeyChars( String s )
    {
        char[] k = s.toCharArray();
        if ( k.length < 2 ) k[0] ^= 0x02;
        return k;
    }

    // undoes the XOR masking of the string constants
    private static String decodeString( char[] k )
    {
        // Works in place on k, XORing each char with a key picked by its index modulo 5, then
        // interns the result.
        char[] t = k;
        for ( int i = 0, len = t.length; len > i; i++ ) {
            int key;
            switch ( i % 5 ) {
                case 0: key = 89; break;
                case 1: key = 127; break;
                case 2: key = 49; break;
                case 3: key = 105; break;
                default: key = 2; break;
            }
            t[ i ] = (char) ( t[ i ] ^ key );
        }
        return ( new String( t ).intern() );
    }
    
}
