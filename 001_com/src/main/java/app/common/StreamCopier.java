/*
 * Copies a character or byte stream to its sink through a buffer of the given size, 2048 when
 * omitted. It flushes but never closes either side, so the caller keeps ownership of both streams.
 */
package app.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class StreamCopier {

  public static void copyChars( Reader reader, Writer writer, int bufSize ) throws IOException
  {
    char[] buf = new char[ bufSize ];
    int amt;
    // A read returning 0 also ends the loop, so a bufSize of 0 copies nothing.
    while( ( amt = reader.read( buf, 0, buf.length ) ) > 0 ) {
      writer.write( buf, 0, amt );
    }
    writer.flush();
  }

  public static void copyChars( Reader reader, Writer writer ) throws IOException
  {
    copyChars( reader, writer, 2048 );
  }

  public static void copyBytes( InputStream is, OutputStream os, int bufSize ) throws IOException
  {
    byte[] buf = new byte[ bufSize ];
    int amt;
    while( ( amt = is.read( buf, 0, buf.length ) ) > 0 ) {
      os.write( buf, 0, amt );
    }
    os.flush();
  }

  public static void copyBytes( InputStream is, OutputStream os ) throws IOException
  {
    copyBytes( is, os, 2048 );
  }

}
